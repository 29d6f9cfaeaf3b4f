// Stands in for the surrounding server's data-dictionary parser: reads the table definitions of a data-dictionary XML file.
package com.adventnet.db.persistence.metadata.parser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

/**
 * File shape: {@code <data-dictionary name><table name template?><column name type size? nullable? default?/>
 * <primary-key name columns/><foreign-key name reference columns reference-columns on-delete?/>
 * <unique-key name columns/><index name columns/></table></data-dictionary>}; lists are comma separated.
 */
public class DataDictionaryParser
{
    public static DataDictionary getDataDictionary(URL url) throws Exception
    {
        Document doc;
        try (InputStream in = url.openStream())
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = doc.getDocumentElement();
        DataDictionary dd = new DataDictionary(root.getAttribute("name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++)
        {
            dd.addTableDefinition(parseTable((Element) tables.item(i)));
        }
        return dd;
    }

    private static TableDefinition parseTable(Element table)
    {
        String tableName = table.getAttribute("name");
        TableDefinition td = new TableDefinition(tableName);
        td.setTemplate(Boolean.parseBoolean(table.getAttribute("template")));
        for (Element e : children(table, "column"))
        {
            String size = e.getAttribute("size");
            String defaultValue = e.getAttribute("default");
            td.addColumnDefinition(new ColumnDefinition(e.getAttribute("name"), e.getAttribute("type"), size.isEmpty() ? -1 : Integer.parseInt(size),
                    !"false".equalsIgnoreCase(e.getAttribute("nullable")), defaultValue.isEmpty() ? null : defaultValue));
        }
        for (Element e : children(table, "primary-key"))
        {
            td.setPrimaryKey(new PrimaryKeyDefinition(e.getAttribute("name"), tableName, list(e.getAttribute("columns"))));
        }
        for (Element e : children(table, "foreign-key"))
        {
            String onDelete = e.getAttribute("on-delete");
            td.addForeignKey(new ForeignKeyDefinition(e.getAttribute("name"), tableName, e.getAttribute("reference"), list(e.getAttribute("columns")),
                    list(e.getAttribute("reference-columns")), onDelete.isEmpty() ? null : "ON DELETE " + onDelete.toUpperCase()));
        }
        for (Element e : children(table, "unique-key"))
        {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(e.getAttribute("name"));
            for (String column : list(e.getAttribute("columns")))
            {
                uk.addColumn(column);
            }
            td.addUniqueKey(uk);
        }
        for (Element e : children(table, "index"))
        {
            td.addIndex(new IndexDefinition(e.getAttribute("name"), list(e.getAttribute("columns"))));
        }
        return td;
    }

    private static List<Element> children(Element parent, String tag)
    {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static List<String> list(String value)
    {
        List<String> items = new ArrayList<>();
        for (String item : Arrays.asList(value.split(",")))
        {
            if (!item.trim().isEmpty())
            {
                items.add(item.trim());
            }
        }
        return items;
    }
}
