// Stand-in for the agent-communication framework: the upgrade offered to an agent (where to fetch, file names with their checksums).
package com.site24x7.plus.util.dto;

import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import java.util.Map;

import org.json.JSONObject;

public class AgentUpgradeObject {

    private final String url;

    private final Map<String, String> checksums;

    private boolean servletDownload;

    public AgentUpgradeObject(String url, Map<String, String> checksums) throws S247Exception {
        if (url == null || checksums == null || checksums.isEmpty()) {
            throw new S247Exception(S247ErrorCodes.INVALID_PARAM, "Upgrade url and files are required");
        }
        this.url = url;
        this.checksums = checksums;
    }

    public void setServletDownload(boolean servletDownload) {
        this.servletDownload = servletDownload;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("url", url).put("files", new JSONObject(checksums)).put("servletDownload", servletDownload);
    }
}
