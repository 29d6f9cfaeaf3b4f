/*
 * Hands each call to the shared AgentWMIProvider object and returns its result unchanged, keeping
 * no state of its own.
 */
package com.calvodex.opmanager.agent;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The expression helpers of AgentWMIProvider, for callers outside it.
 */
public class WMIDataHandler
{
	public ArrayList getStringExpressionAsArrayList(String instance)
	{
		return AgentWMIProvider.getInstance().getStringExpressionAsArrayList(instance);
	}

	public ArrayList getVariables(Vector expressionPostFix)
	{
		return AgentWMIProvider.getInstance().getVariables(expressionPostFix);
	}

	public void mergeVariablesAlone(ArrayList variableColumns, ArrayList instanceExpr)
	{
		AgentWMIProvider.getInstance().mergeVariablesAlone(variableColumns, instanceExpr);
	}
}
