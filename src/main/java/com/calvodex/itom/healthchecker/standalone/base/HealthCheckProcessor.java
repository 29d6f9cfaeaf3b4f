package com.calvodex.itom.healthchecker.standalone.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the health checks of a patch against this server: the product's bin/serverhealthchecker.sh on the patch,
 * waited for here. When a check fails, the failure is published in the system properties that the QPM validation
 * reads: qpm.validation.failure.code/.message/.params/.reason and qpm.validation.failures (records of code,
 * template and params separated by 0x02, params by 0x01, records by 0x03).
 */
public class HealthCheckProcessor {

    private static final Logger logger = Logger.getLogger("HealthCheckService");
    private static final HealthCheckProcessor healthCheckProcessor = new HealthCheckProcessor();
    private static final String FAILURE_CODE = "SHC_1001";

    public static HealthCheckProcessor getInstance() {
        return healthCheckProcessor;
    }

    public boolean executePatch(String patchPath, boolean isQPM) {
        List<String> output = new ArrayList<>();
        int exitCode;
        try {
            List<String> command = new ArrayList<>();
            command.add("sh");
            command.add(new File(HealthCheckConstants.SERVER_HOME, "bin" + File.separator + "serverhealthchecker.sh").getAbsolutePath());
            command.add("-p");
            command.add(new File(patchPath).getAbsolutePath());
            command.add("-D");
            command.add("is.qpm.health.check=" + isQPM);
            command.add("-D");
            command.add("server.health.check.analyzer.name=" + System.getProperty("server.health.check.analyzer.name", ""));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    logger.log(Level.INFO, "HealthCheckProcessor.executePatch() :: {0}", line);
                    if (!line.startsWith("status_update:")) {
                        output.add(line);
                    }
                }
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckProcessor.executePatch() :: the health check could not run", e);
            output.add(String.valueOf(e.getMessage()));
            exitCode = -1;
        }
        if (exitCode == 0) {
            return true;
        }
        String reason = output.isEmpty() ? "The health check failed with exit code " + exitCode : output.get(output.size() - 1);
        System.setProperty("qpm.validation.failure.code", FAILURE_CODE);
        System.setProperty("qpm.validation.failure.message", "{0}");
        System.setProperty("qpm.validation.failure.params", reason);
        System.setProperty("qpm.validation.failure.reason", reason);
        System.setProperty("qpm.validation.failures", FAILURE_CODE + (char) 0x02 + "{0}" + (char) 0x02 + reason);
        return false;
    }
}
