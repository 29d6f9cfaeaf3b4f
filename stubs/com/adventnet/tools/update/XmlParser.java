// Stand-in for the updater's inf.xml parser. The real layout of inf.xml is not in this project; this one reads
// <Patch PatchVersion=".." HotSwapHandler=".."> with <HotSwapHandlerDependent>entry</HotSwapHandlerDependent> and
// <Context Name="BE|CENTRAL|PROBE"> holding <PreInstall Class=".."> / <PostInstall Class=".."> steps whose
// <Property Name=".." Value=".."/> children are the step's properties.
package com.adventnet.tools.update;

import java.io.File;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

    private final XmlData xmlData = new XmlData();

    public XmlParser(String infPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new File(infPath)).getDocumentElement();
        xmlData.patchVersion = root.getAttribute("PatchVersion");
        xmlData.hotSwapHandler = root.getAttribute("HotSwapHandler").isEmpty() ? null : root.getAttribute("HotSwapHandler");
        NodeList dependents = root.getElementsByTagName("HotSwapHandlerDependent");
        for (int i = 0; i < dependents.getLength(); i++) {
            xmlData.hotSwapHandlerDependents.add(dependents.item(i).getTextContent().trim());
        }
        NodeList contexts = root.getElementsByTagName("Context");
        for (int i = 0; i < contexts.getLength(); i++) {
            Element context = (Element) contexts.item(i);
            UpdateData data = new UpdateData();
            for (Node step = context.getFirstChild(); step != null; step = step.getNextSibling()) {
                if (step instanceof Element) {
                    String name = step.getNodeName();
                    List<Object> steps = "PreInstall".equals(name) ? data.preInstall : "PostInstall".equals(name) ? data.postInstall : null;
                    if (steps != null) {
                        Properties props = new Properties();
                        NodeList properties = ((Element) step).getElementsByTagName("Property");
                        for (int j = 0; j < properties.getLength(); j++) {
                            Element property = (Element) properties.item(j);
                            props.setProperty(property.getAttribute("Name"), property.getAttribute("Value"));
                        }
                        steps.add(((Element) step).getAttribute("Class"));
                        steps.add(null);
                        steps.add(null);
                        steps.add(props);
                    }
                }
            }
            xmlData.contextTable.put(context.getAttribute("Name"), data);
        }
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}
