// Stand-in for the surrounding monitoring server (WMIClassCache): a monitor's WMI class, namespace, query
// criteria, counter expression and instance template ("$"-prefixed columns joined by "+").
package com.adventnet.me.opmanager.server.hostresource;

public class WMIClassCache {

    private final String className;
    private final String nameSpace;
    private final String criteria;
    private final String expression;
    private final String instance;

    public WMIClassCache(String className, String nameSpace, String criteria, String expression, String instance) {
        this.className = className;
        this.nameSpace = nameSpace;
        this.criteria = criteria;
        this.expression = expression;
        this.instance = instance;
    }

    public String getClassName() {
        return className;
    }

    public String getCriteria() {
        return criteria;
    }

    public String getExpression() {
        return expression;
    }

    public String getInstance() {
        return instance;
    }

    public String getNameSpace() {
        return nameSpace;
    }
}
