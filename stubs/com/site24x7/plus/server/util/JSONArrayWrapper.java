// Stand-in for the agent-communication framework: its JSON array type.
package com.site24x7.plus.server.util;

import org.json.JSONArray;

public class JSONArrayWrapper extends JSONArray {

    public void add(Object value) {
        put(value);
    }
}
