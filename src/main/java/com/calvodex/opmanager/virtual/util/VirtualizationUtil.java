package com.calvodex.opmanager.virtual.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;

/**
 * Virtual-host settings of devices.
 */
public class VirtualizationUtil
{
	/** The virtual types whose devices are not monitored through an agent: the server parameter VIRTUAL_AGENT_EXCLUDE_TYPES, comma separated. */
	public static List<String> getVirtualAgentExcludeTypes()
	{
		String types = NmsUtil.getParameter("VIRTUAL_AGENT_EXCLUDE_TYPES");
		return types == null ? new ArrayList<>() : Arrays.asList(types.split("\\s*,\\s*"));
	}

	/** Writes the device's type and category. */
	public static void applyMOType(String moName, String type, String vendor, String category) throws Exception
	{
		try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE OpManagerObject SET TYPE = ?, CATEGORY = ? WHERE NAME = ?"))
		{
			ps.setString(1, type);
			ps.setString(2, category);
			ps.setString(3, moName);
			ps.executeUpdate();
		}
	}
}
