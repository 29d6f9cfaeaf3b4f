/*
 * Static helpers for JSON servlets. On the way in they turn a request into a path and a
 * JSONObject. On the way out they build resource and error objects and write a JSONObject as the
 * UTF-8 response body.
 */
package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class JSONAPIUtil
{
    private static Logger logger = Logger.getLogger("ClientLogger");

    /**
     * The path below the servlet's mapping, such as "/users/42" for "/api/users/42".
     */
    public static String getURLPath(HttpServletRequest request)
    {
        String path = request.getPathInfo();
        // getPathInfo gives null when the request matches the servlet mapping with nothing after
        // it, so "/" stands in and callers never get null.
        return path == null ? "/" : path;
    }

    /**
     * The JSON body, when there is one, with each request parameter added as a string.
     */
    public static JSONObject getRequest(HttpServletRequest request) throws IOException
    {
        // Reads and consumes the whole body, joining its lines with "\n" and trimming. Call this
        // before anything else reads the body.
        String body = request.getReader().lines().collect(Collectors.joining("\n")).trim();
        // A body that does not start with "{" is ignored rather than parsed, whether it is empty,
        // an array or form data. A body starting with "{" that is not valid JSON makes the
        // JSONObject constructor throw.
        JSONObject requestObj = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet())
        {
            // Only the first value of a repeated parameter is kept, and it overwrites a body key
            // of the same name. For example, body {"a":1} with ?a=2&a=3 yields "a":"2".
            requestObj.put(param.getKey(), param.getValue()[0]);
        }
        return requestObj;
    }

    public static JSONObject getResourceObject(String type, String id)
    {
        JSONObject resource = new JSONObject();
        resource.put("id", id);
        // With a null type the object carries only "id".
        if (type != null)
        {
            resource.put("type", type);
        }
        return resource;
    }

    public static JSONObject getBaseErrorObject(String message)
    {
        JSONObject error = new JSONObject();
        // JSONObject.NULL keeps the "detail" key present as JSON null, where putting a plain null
        // would leave the key out.
        error.put("detail", message == null ? JSONObject.NULL : message);
        return error;
    }

    public static void setResponseJSON(HttpServletResponse response, JSONObject json)
    {
        try
        {
            // The content type, with its charset, must be set before getWriter is called, or the
            // writer does not encode in UTF-8.
            response.setContentType("application/json; charset=UTF-8");
            response.getWriter().write(json.toString());
        }
        catch (IOException e)
        {
            // A write failure is only logged, so the caller cannot tell that the response went
            // unwritten.
            logger.log(Level.SEVERE, "Exception while writing the response", e);
        }
    }
}
