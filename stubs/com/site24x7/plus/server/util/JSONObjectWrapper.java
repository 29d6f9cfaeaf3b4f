// Stand-in for the agent-communication framework: its JSON object type.
package com.site24x7.plus.server.util;

import org.json.JSONObject;

public class JSONObjectWrapper extends JSONObject {
}
