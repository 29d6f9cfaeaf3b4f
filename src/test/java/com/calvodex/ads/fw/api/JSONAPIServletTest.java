/*
 * Starts a test server, writes an API mapping into its home that routes /users/{id} and
 * /users/{id}/reset to the nested handler's methods, then calls the server over HTTP and checks
 * status codes and echoed bodies. The tests expect path parameters under "data" in the request
 * passed to the handler, 200 for a body from GET or POST, 204 for DELETE and for an unmapped path,
 * 422 when the handler returns an "errors" array, and X-HTTP-Method-Override to pick the mapped
 * method.
 */
package com.calvodex.ads.fw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JSONAPIServletTest
{
    private static TestServer server;

    /**
     * Handler named in the test's mapping: echoes the request it gets.
     */
    public static class UserAPI
    {
        public JSONObject echo(JSONObject request)
        {
            return new JSONObject().put("got", request);
        }

        public JSONObject fail(JSONObject request)
        {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("detail", "bad")));
        }
    }

    @BeforeAll
    public static void start() throws Exception
    {
        server = new TestServer();
        String handler = UserAPI.class.getName();
        // Each path maps HTTP method names to a class and method; the reset path is given as an
        // array of such objects, and the POST test expects that form to route as well.
        JSONObject mapping = new JSONObject()
                .put("/users/{id}", new JSONObject()
                        .put("GET", new JSONObject().put("CLASS", handler).put("METHOD", "echo"))
                        .put("DELETE", new JSONObject().put("CLASS", handler).put("METHOD", "echo"))
                        .put("PUT", new JSONObject().put("CLASS", handler).put("METHOD", "fail")))
                .put("/users/{id}/reset", new JSONArray().put(new JSONObject().put("POST", new JSONObject().put("CLASS", handler).put("METHOD", "echo"))));
        // The mapping is written into the home of the server already created above.
        Files.write(new File(server.home, "conf/api-mapping.json").toPath(), mapping.toString().getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    public static void stop()
    {
        server.stop();
    }

    /**
     * Returns the status code and body as a two-element array.
     */
    private static Object[] call(String method, String path, String override) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/api" + path).openConnection();
        connection.setRequestMethod(method);
        if (override != null)
        {
            connection.setRequestProperty("X-HTTP-Method-Override", override);
        }
        int code = connection.getResponseCode();
        // Codes of 400 and above carry their body on the error stream, not the input stream.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // A response with no stream, as a 204 may have, gives an empty body.
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {code, body};
    }

    @Test
    public void mappedPathsReachTheirHandler() throws Exception
    {
        Object[] got = call("GET", "/users/42", null);
        assertEquals(200, got[0]);
        assertEquals("42", new JSONObject((String) got[1]).getJSONObject("got").getJSONObject("data").getString("id"));
        // DELETE maps to the same echo method as GET, yet 204 rather than 200 is expected.
        assertEquals(204, call("DELETE", "/users/42", null)[0]);
        assertEquals(422, call("PUT", "/users/42", null)[0]);
        // An unmapped path is expected to give 204, not a not-found code.
        assertEquals(204, call("GET", "/nothing/here", null)[0]);
    }

    @Test
    public void pathsAreNormalisedAndMethodOverridden() throws Exception
    {
        // The {id} segment before a fixed trailing segment is still passed as "7".
        Object[] action = call("POST", "/users/7/reset", null);
        assertEquals(200, action[0]);
        assertEquals("7", new JSONObject((String) action[1]).getJSONObject("got").getJSONObject("data").getString("id"));
        // A non-numeric segment such as "abc" is passed through as the id too.
        Object[] text = call("GET", "/users/abc", null);
        assertEquals("abc", new JSONObject((String) text[1]).getJSONObject("got").getJSONObject("data").getString("id"));
        // The POST carries an override to PUT, so the fail handler is expected to answer, giving
        // 422.
        assertEquals(422, call("POST", "/users/9", "PUT")[0]);
    }
}
