/*
 * Runs a one-off database health check in restart mode, unless ppm-applied.txt exists under
 * server.home. In both cases it then deletes the restart properties file if present. The
 * IS_SHC_RESTART flag in that file chooses between a PPM run and a STANDALONE starter given the
 * SCHEDULER type. isRestartAction is true only around doDBHealthCheck, and DBALogger reads it to
 * force console output.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBARestartExecutor
{
    private static Logger logger;
    private static DBARestartExecutor dbaRestartExecutorInstance = null;
    /**
     * Each construction reassigns the static logger to the shared "dbanalyzer" logger.
     */
    public DBARestartExecutor()
    {
        logger = Logger.getLogger("dbanalyzer");
    }

    public static synchronized DBARestartExecutor getInstance()
    {
        if (dbaRestartExecutorInstance == null)
            dbaRestartExecutorInstance = new DBARestartExecutor();
        return dbaRestartExecutorInstance;
    }

    public void checkAndPerformRestartAction()
    {
        String ppmAppliedFilePath = System.getProperty("server.home")+File.separator+"ppm-applied.txt";
        // An existing ppm-applied.txt marks the first start after upgrade; the restart action is skipped then
        if(!new File(ppmAppliedFilePath).exists())
        {
            Properties initializeProps=new Properties();
            DBAStarter starter;
            // For a non-SHC restart, the starter is built with STANDALONE while the properties
            // carry SCHEDULER.
            if(isSHCRestart())
            {
                starter= new DBAStarter(DBAType.PPM);
                initializeProps.put("DBAType", DBAType.PPM);
            }
            else
            {
                starter= new DBAStarter(DBAType.STANDALONE);
                initializeProps.put("DBAType", DBAType.SCHEDULER);
            }
            System.setProperty("isRestartAction","true");
            logger.log(Level.CONFIG,"!!!!************** DBAnalyzer restart action invoked **************!!!!");
            starter.doDBHealthCheck(initializeProps);
            System.clearProperty("isRestartAction");
            logger.log(Level.CONFIG,"!!!!************** DBAnalyzer restart action ended **************!!!!");
        }
        else
        {
            logger.log(Level.INFO,"First start after upgrade hence deleting the old restart property file without action.");
        }
        deleteRestartProps();
    }

    private boolean isSHCRestart()
    {
        Properties restartProp = new Properties();
        // A missing or unreadable file is logged as SEVERE and treated as not SHC. A missing key,
        // or any value other than "true", also gives false.
        try(final FileReader fileReader= new FileReader(FileConstants.RESTART_DBAACTION_PROPS);)
        {
            restartProp.load(fileReader);
            return Boolean.parseBoolean(restartProp.getProperty("IS_SHC_RESTART","false"));
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while parsing RESTART_DBAACTION_PROPS. ",ex);
        }
        return false;
    }

    private void deleteRestartProps()
    {
        if(new File(FileConstants.RESTART_DBAACTION_PROPS).exists())
        {
            if (new File(FileConstants.RESTART_DBAACTION_PROPS).delete())
            {
                logger.log(Level.INFO,"RESTART_DBAACTION_PROPS deleted successfully.");
            }
            else
            {
                logger.log(Level.SEVERE,"RESTART_DBAACTION_PROPS was NOT deleted. Trying to delete on exit.");
                // deleteOnExit removes the file only when the JVM shuts down normally.
                new File(FileConstants.RESTART_DBAACTION_PROPS).deleteOnExit();
            }
        }
    }
}
