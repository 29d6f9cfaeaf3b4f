// Stand-in for the server's XML helper: parses a file into a DOM document.
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlUtil {

    public static Document parseXML(String fileName) throws Exception {
        return parseXML(new File(fileName));
    }

    public static Document parseXML(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}
