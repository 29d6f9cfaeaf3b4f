package com.calvodex.opmanager.server.monitor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monitor templates: the definitions a device's monitors are made from, read from
 * conf/monitor_templates.json under the server home (one object a template, its keys the template's
 * properties, "interval" in minutes).
 */
public class MonitorHandler
{
	private static final MonitorHandler INSTANCE = new MonitorHandler();

	public static MonitorHandler getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The templates of the given graph names, one Properties each, in the order of the templates
	 * file; a name with no template is left out.
	 */
	public List<Properties> getGraphDetails(String[] graphNames)
	{
		List<String> names = Arrays.asList(graphNames);
		List<Properties> graphs = new ArrayList<>();
		JSONArray templates;
		try
		{
			templates = new JSONArray(new String(Files.readAllBytes(new File(System.getProperty("server.home"), "conf" + File.separator + "monitor_templates.json").toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		for (int i = 0; i < templates.length(); i++)
		{
			JSONObject template = templates.getJSONObject(i);
			if (names.contains(template.optString("GRAPHNAME")))
			{
				Properties graph = new Properties();
				template.keySet().forEach(key -> graph.setProperty(key, template.get(key).toString()));
				graphs.add(graph);
			}
		}
		return graphs;
	}
}
