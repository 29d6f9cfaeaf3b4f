// Stand-in for the surrounding monitoring server (XLUtil): sends a file as the reply, as an attachment.
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.servlet.http.HttpServletResponse;

public class XLUtil {

    public static void saveFile(String filePath, String fileName, HttpServletResponse response, String contentType, String module) throws IOException {
        File file = new File(filePath);
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
        response.getOutputStream().flush();
    }
}
