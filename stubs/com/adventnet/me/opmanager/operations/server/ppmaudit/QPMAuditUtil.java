// Stand-in for the surrounding server's QPM audit: each audit is a text file under logs/QPMAudit/, one line per phase.
package com.adventnet.me.opmanager.operations.server.ppmaudit;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QPMAuditUtil {

    private static final QPMAuditUtil INSTANCE = new QPMAuditUtil();
    private static final Logger LOGGER = Logger.getLogger(QPMAuditUtil.class.getName());

    public static QPMAuditUtil getInstance() {
        return INSTANCE;
    }

    private Path auditDir() {
        return new File(PureUtils.rootDir, "logs" + File.separator + "QPMAudit").toPath();
    }

    public boolean auditFileExists(String auditFile) {
        return auditFile != null && !auditFile.isEmpty() && Files.exists(auditDir().resolve(auditFile));
    }

    /** Starts an audit for the patch; returns its file name. */
    public String startAudit(String ppmName, String description) {
        String auditFile = ppmName + "_" + System.currentTimeMillis() + ".audit";
        addQPMAudit(auditFile, "START", description);
        return auditFile;
    }

    public void addQPMAudit(String auditFile, String phase, String description) {
        if (auditFile == null || auditFile.isEmpty()) {
            return;
        }
        try {
            Files.createDirectories(auditDir());
            Files.writeString(auditDir().resolve(auditFile), System.currentTimeMillis() + "\t" + phase + "\t" + description + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "QPM audit not written", e);
        }
    }

    public String buildClassListMessage(String title, List<String> classes) {
        return title + " : " + classes;
    }

    public void dumpAudit(long patchId, String auditFile, String status, String description) {
        addQPMAudit(auditFile, "END", patchId + " " + status + " " + description);
    }
}
