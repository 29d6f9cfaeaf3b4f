// Stand-in for the surrounding monitoring server (AuditUtil).
package com.adventnet.me.opmanager.server.audit;

import java.util.Properties;

public class AuditUtil {

    private static final AuditUtil INSTANCE = new AuditUtil();

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    public void auditEntry(Properties auditProps) {}
}
