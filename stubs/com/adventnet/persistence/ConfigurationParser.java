// Stand-in for the persistence framework's reader of conf/Persistence/persistence-configurations.xml:
// the values of its <configuration name="..." value="..."/> elements.
package com.adventnet.persistence;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final NodeList configurations;

    public ConfigurationParser(String xmlPath) throws Exception {
        configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName("configuration");
    }

    public String getConfigurationValue(String name) {
        for (int i = 0; i < configurations.getLength(); i++) {
            Element configuration = (Element) configurations.item(i);
            if (configuration.getAttribute("name").equals(name)) {
                return configuration.getAttribute("value");
            }
        }
        return null;
    }
}
