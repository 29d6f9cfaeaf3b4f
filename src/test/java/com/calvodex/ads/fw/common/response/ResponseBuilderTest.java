/*
 * Checks ResponseBuilder's status fields and its handling of large numbers against a copy of the
 * server home with stringify_large_numerics switched on. The test points server.home at the copy
 * and runs build. It restores the shipped value in a finally block, so later tests read the real
 * configuration again even when an assertion fails.
 */
package com.calvodex.ads.fw.common.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ResponseBuilderTest
{
    @Test
    public void statusMessageAndLargeNumbers() throws Exception
    {
        String shipped = System.getProperty("server.home");
        File home = TestServer.copyHome();
        // APPEND keeps the copied factory settings and adds the one flag; writing without it would
        // leave the flag as the file's only content.
        Files.writeString(new File(home, "conf/object_factory.conf").toPath(), "ads.response.stringify_large_numerics=true\n", StandardOpenOption.APPEND);
        System.setProperty("server.home", home.getPath());
        try
        {
            build();
        }
        finally
        {
            System.setProperty("server.home", shipped);
        }
    }

    private void build() throws Exception
    {
        ResponseBuilder builder = new ResponseBuilder();
        assertTrue(builder.isSuccess());
        // Before resolveStatusMsg, STATUS_MSG holds the message key, and resolving with a locale
        // swaps in the English text.
        assertEquals("ads.common.status.success", builder.getResponseJson().getString("STATUS_MSG"));
        builder.resolveStatusMsg(Locale.ENGLISH);
        assertEquals("Success", builder.getResponseJson().getString("STATUS_MSG"));

        builder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        // A null custom message leaves the generic unknown-error text for code 7427 in place.
        builder.setCustomStatusMsg(null);
        assertEquals("An unknown error occurred", builder.getResponseJson().getString("STATUS_MSG"));

        // 9007199254740993 is 2^53 + 1, past the range where a double keeps every integer, so the
        // flag sends it as a string while 42 stays a number.
        builder.setResponse(new JSONObject().put("id", 9007199254740993L).put("small", 42L));
        JSONObject sent = new JSONObject(builder.getResponse()).getJSONObject("response");
        assertEquals("9007199254740993", sent.get("id"));
        assertEquals(42, sent.get("small"));
        assertEquals(7427, builder.getResponseJson().getInt("STATUS_CODE"));
    }
}
