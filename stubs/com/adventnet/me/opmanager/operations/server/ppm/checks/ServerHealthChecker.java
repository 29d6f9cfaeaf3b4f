// Stand-in for the product's server health checker, the program bin/serverhealthchecker.sh runs in a JVM of its own
// (the real one runs the service pack's health-check plug-ins). Its checks: the service pack is a zip archive, and
// the product home has room for it twice. Progress goes to standard output as "status_update:" lines of keys, whose
// English texts it brings in its analyzer folder's html/UpdateManagerResources_en_US.properties; failures are
// recorded through UpgradeSHCCommonUtil, which writes the failure list file the upgrade manager reads.
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipFile;

public class ServerHealthChecker
{
    public static void main(String[] args)
    {
        String ppm = "";
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if ("-p".equals(args[i]))
            {
                ppm = args[i + 1];
            }
            else if ("-D".equals(args[i]) && args[i + 1].contains("="))
            {
                String[] pair = args[i + 1].split("=", 2);
                System.setProperty(pair[0], pair[1]);
            }
        }
        String home = System.getProperty("server.home");
        File patchDir = new File(home, "Patch" + File.separator + "ServerHealthCheck" + File.separator + System.getProperty("server.health.check.analyzer.name", "serverhealth"));
        File resources = new File(patchDir, "html" + File.separator + "UpdateManagerResources_en_US.properties");
        resources.getParentFile().mkdirs();
        Properties texts = new Properties();
        texts.setProperty("webclient.upgrade.manager.health.check.started", "Health check started");
        texts.setProperty("webclient.upgrade.manager.health.check.archive", "Checking the archive");
        texts.setProperty("webclient.upgrade.manager.health.check.completed", "Health check completed");
        try (OutputStream out = new FileOutputStream(resources))
        {
            texts.store(out, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.setProperty("standalone.healthcheck.patch", patchDir.getAbsolutePath());
        System.setProperty("server.health.check.failure.file.name", "serverhealthcheckfailure.err");
        System.setProperty("server.health.check.restart.file.name", "serverhealthcheckrestart.err");

        UpgradeSHCCommonUtil util = UpgradeSHCCommonUtil.getInstance();
        System.out.println("status_update:webclient.upgrade.manager.health.check.started::::10");
        File pack = new File(ppm);
        try (ZipFile zip = new ZipFile(pack))
        {
            System.out.println("status_update:webclient.upgrade.manager.health.check.archive::::50");
        }
        catch (Exception e)
        {
            util.setHealthCheckFailure(failure("SHC_1001", "The service pack " + pack.getName() + " is not a zip archive", "Upload the service pack again"));
        }
        long free = new File(home).getUsableSpace();
        if (free < pack.length() * 2)
        {
            util.setHealthCheckFailure(failure("SHC_1002", "Not enough free space in " + home + ": " + free + " bytes, " + pack.length() * 2 + " needed", "Free disk space and retry"));
        }
        util.auditPreCheckFailures();
        System.out.println("status_update:webclient.upgrade.manager.health.check.completed::::100");
    }

    private static Properties failure(String code, String message, String solution)
    {
        Properties failure = new Properties();
        failure.setProperty("ErrorCode", code);
        failure.setProperty("ErrorMessage", message);
        failure.setProperty("Solution", solution);
        return failure;
    }
}
