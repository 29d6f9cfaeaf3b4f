/*
 * Runs the checker script as a child process, logs its merged output and decides the outcome: exit
 * code 0 with no failure file is the only path that returns true. Otherwise the failures come from
 * the deserialized failure file or, when that yields none, from one SHC_1001 entry built from the
 * last output line or the exit code. The first failure and the record string of all failures are
 * then written into JVM-wide system properties before false is returned, so each failing call
 * overwrites the previous values and a successful call leaves them unchanged.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the health checks of a patch against this server: the product's bin/serverhealthchecker.sh on the patch,
 * as an upgrade's health check runs it, waited for here. The checks fail when the checker cannot run or records
 * its failure list (Patch/ServerHealthCheck/<analyzer>/serverhealthcheckfailure.err). The failures are then
 * published in the system properties that the QPM validation reads: qpm.validation.failure.code/.message/.params/.reason
 * and qpm.validation.failures (records of code, template and params separated by 0x02, params by 0x01, records by 0x03).
 */
public class HealthCheckProcessor {

    private static final Logger logger = Logger.getLogger("HealthCheckService");
    private static final HealthCheckProcessor healthCheckProcessor = new HealthCheckProcessor();
    /**
     * Code used for the synthetic failure and for any failure entry without an ErrorCode.
     */
    private static final String FAILURE_CODE = "SHC_1001";

    public static HealthCheckProcessor getInstance() {
        return healthCheckProcessor;
    }

    public boolean executePatch(String patchPath, boolean isQPM) {
        // With no analyzer name the failure file is looked for directly under
        // Patch/ServerHealthCheck.
        String analyzerName = System.getProperty("server.health.check.analyzer.name", "");
        List<String> output = new ArrayList<>();
        int exitCode;
        try {
            List<String> command = new ArrayList<>();
            command.add("sh");
            // If server.home is unset, SERVER_HOME is null and the script path resolves against
            // the working directory.
            command.add(new File(HealthCheckConstants.SERVER_HOME, "bin" + File.separator + "serverhealthchecker.sh").getAbsolutePath());
            command.add("-p");
            command.add(new File(patchPath).getAbsolutePath());
            command.add("-D");
            command.add("is.qpm.health.check=" + isQPM);
            command.add("-D");
            command.add("is.upgrade.health.check=true");
            command.add("-D");
            command.add("server.health.check.analyzer.name=" + analyzerName);
            // Standard error is merged into standard output, so one reader drains everything and
            // the child cannot block on a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    logger.log(Level.INFO, "HealthCheckProcessor.executePatch() :: {0}", line);
                    // Progress lines are logged but kept out of output, so the failure reason
                    // comes from the last other line.
                    if (!line.startsWith("status_update:")) {
                        output.add(line);
                    }
                }
            }
            // Waiting only after the stream reaches end of file avoids blocking while output is
            // still pending.
            exitCode = process.waitFor();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckProcessor.executePatch() :: the health check could not run", e);
            output.add(String.valueOf(e.getMessage()));
            // A start or I/O failure is treated like a non-zero exit, with the exception message
            // as the last output line.
            exitCode = -1;
        }
        List<Properties> failures = new ArrayList<>();
        // The failure file is read only after a clean exit; a non-zero exit always ends in the
        // synthetic failure.
        if (exitCode == 0) {
            File failureFile = new File(HealthCheckConstants.SERVER_HOME, "Patch" + File.separator + "ServerHealthCheck" + File.separator + analyzerName + File.separator + "serverhealthcheckfailure.err");
            if (!failureFile.isFile()) {
                return true;
            }
            try (ITOMObjectInputStream in = new ITOMObjectInputStream(new FileInputStream(failureFile))) {
                in.setClassName(List.class.getName());
                // If the file cannot be read, the list stays empty and the synthetic failure below
                // takes over.
                failures = (List<Properties>) in.readObject();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HealthCheckProcessor.executePatch() :: the failure list could not be read", e);
            }
        }
        if (failures.isEmpty()) {
            // Output ending in "Disk check failed" gives that line as the reason; empty output
            // with exit code 3 gives "The health check failed with exit code 3".
            String reason = output.isEmpty() ? "The health check failed with exit code " + exitCode : output.get(output.size() - 1);
            Properties failure = new Properties();
            failure.setProperty("ErrorCode", FAILURE_CODE);
            failure.setProperty("ErrorMessage", reason);
            failures.add(failure);
        }
        StringBuilder records = new StringBuilder();
        for (Properties failure : failures) {
            // Two failures A/msgA and B/msgB give "A 0x02 {0} 0x02 msgA 0x03 B 0x02 {0} 0x02 msgB"
            // without the spaces: the template is always "{0}" and the message is its one
            // parameter.
            records.append(records.length() == 0 ? "" : String.valueOf((char) 0x03)).append(failure.getProperty("ErrorCode", FAILURE_CODE))
                    .append((char) 0x02).append("{0}").append((char) 0x02).append(failure.getProperty("ErrorMessage", ""));
        }
        String reason = failures.get(0).getProperty("ErrorMessage", "");
        System.setProperty("qpm.validation.failure.code", failures.get(0).getProperty("ErrorCode", FAILURE_CODE));
        // With template "{0}" and the reason as its parameter, the formatted message equals the
        // reason of the first failure.
        System.setProperty("qpm.validation.failure.message", "{0}");
        System.setProperty("qpm.validation.failure.params", reason);
        System.setProperty("qpm.validation.failure.reason", reason);
        System.setProperty("qpm.validation.failures", records.toString());
        return false;
    }
}
