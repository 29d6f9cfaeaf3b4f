package com.calvodex.ads.fw.common.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class RestAPIUtil
{
    /**
     * The URL-to-handler mapping of conf/api-mapping.json under the server home: each key is a
     * path below the API servlet with {id} for a resource id, each value an entry
     * {"CLASS": ..., "METHOD": ...}, an object of such entries per HTTP method, or an array of
     * single-method objects.
     */
    public static JSONObject getServletAPIClass() throws Exception
    {
        File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "api-mapping.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
