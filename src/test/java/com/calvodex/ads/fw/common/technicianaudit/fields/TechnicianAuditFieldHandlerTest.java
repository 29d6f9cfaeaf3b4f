/*
 * Checks that TechnicianAuditFieldHandler falls back to the framework's field catalog and default
 * selection, and stores a per-user selection. Before all tests, the conf directory of the current
 * server.home is copied into a temporary home whose object_factory.conf names only
 * ProductAuditAdapter. server.home points there until restoreHome puts the old value back. The
 * adapter returns no defaults of its own and leaves each field unchanged, so the lists and titles
 * asserted come from the handler.
 */
package com.calvodex.ads.fw.common.technicianaudit.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.technicianaudit.adapter.TechnicianAuditAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TechnicianAuditFieldHandlerTest {

    /** The product's adapter: it keeps the framework's field lists. */
    public static class ProductAuditAdapter implements TechnicianAuditAdapter {
        public void indexAuditLog(HttpServletRequest request, JSONObject auditJSON) { }
        public ExportDataList getExportDataList(JSONObject searchParams) { return null; }
        public boolean handlePreAudit() { return true; }
        public void handlePostAudit() { }
        /**
         * Returning the field unchanged keeps the handler's own titles and flags, such as "User
         * Name", in the output.
         */
        public JSONObject modifyFieldStructure(JSONObject field) { return field; }
        public String getDefaultSelectedFields() { return null; }
        public String[] getDefaultAvailableFields() { return new String[0]; }
        public void loadAdditionalConfig(JSONObject auditJSON) { }
    }

    private static String serverHome;

    @BeforeAll
    public static void productNamesItsAdapter(@org.junit.jupiter.api.io.TempDir Path home) throws Exception {
        serverHome = System.getProperty("server.home");
        Path conf = Files.createDirectories(home.resolve("conf"));
        try (var files = Files.list(Paths.get(serverHome, "conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, conf.resolve(file.getFileName()));
            }
        }
        // writeString without options replaces the copied object_factory.conf, so this line
        // becomes the file's whole content.
        Files.writeString(conf.resolve("object_factory.conf"), "TECHNICIAN_AUDIT_IMPL_CLASS=" + ProductAuditAdapter.class.getName() + "\n");
        System.setProperty("server.home", home.toString());
    }

    @AfterAll
    public static void restoreHome() {
        System.setProperty("server.home", serverHome);
    }

    /**
     * Joins the field property of each entry with commas, e.g. entries for message and time give
     * "message,time", so lists compare directly with the handler's comma-separated constants.
     */
    private static String fieldNames(JSONArray fields) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            names.append(i == 0 ? "" : ",").append(fields.getJSONObject(i).getString("field"));
        }
        return names.toString();
    }

    @Test
    public void firstReadWritesDefaultsThenSetFieldsChangesThem() throws Exception {
        // nanoTime gives an id unlikely to have a stored selection, so the first getFields returns
        // the defaults.
        long userId = System.nanoTime();
        JSONObject fields = TechnicianAuditFieldHandler.getFields(userId);
        JSONArray available = fields.getJSONArray("AVAILABLE_FIELDS");
        assertEquals(TechnicianAuditFieldHandler.ALL_FIELDS, fieldNames(available));
        assertEquals("User Name", available.getJSONObject(0).getString("title"));
        assertEquals(false, available.getJSONObject(8).getBoolean("isFixable"));
        assertEquals(TechnicianAuditFieldHandler.DEFAULT_SELECTED_FIELDS, fieldNames(fields.getJSONArray("SELECTED_FIELDS")));

        // The selection keeps the order given, not the catalog order, and each stored entry gains
        // its catalog id and title.
        TechnicianAuditFieldHandler.setFields(userId, new JSONArray("[{\"field\":\"message\"},{\"field\":\"time\"}]"));
        JSONArray selected = TechnicianAuditFieldHandler.getFields(userId).getJSONArray("SELECTED_FIELDS");
        assertEquals("message,time", fieldNames(selected));
        assertEquals(8, selected.getJSONObject(0).getInt("id"));
        assertEquals("Time", selected.getJSONObject(1).getString("title"));
    }
}
