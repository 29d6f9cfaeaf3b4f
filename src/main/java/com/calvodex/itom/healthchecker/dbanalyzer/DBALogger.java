/*
 * Creates java.util.logging loggers that write FINE and higher records to a size-rotated file,
 * with a header of time, date, source, level and thread id. For the STANDALONE, BACKUP and
 * DBMIGRATION types, or whenever the isRestartAction system property is true, getLogger also
 * attaches a console handler that prints only CONFIG records, without a header. getInstance
 * provides one shared instance, and getLogger synchronizes on it.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DBALogger
{

    private static DBALogger dbaLogInstance=null;
    protected  static synchronized DBALogger getInstance() { if(dbaLogInstance == null) dbaLogInstance = new DBALogger(); return dbaLogInstance; }

    private class ConsoleLogFilter implements Filter
    {

        @Override
        public boolean isLoggable(LogRecord log)
        {

            // Only an exact CONFIG level passes. INFO, WARNING and SEVERE never reach the console,
            // even though they are more severe.
            if(log.getLevel() == Level.CONFIG ) return true;

            return false;
        }
    }

    private class ConsoleFormatter extends Formatter
    {

        @Override
        public String format(LogRecord rec)
        {


            StringBuffer message = new StringBuffer();
            String formattedMsg = formatMessage(rec);
            // Boolean.getBoolean is true only when the property equals "true", ignoring case.
            // Outside a restart action, everything up to and including the tag is cut: "x
            // [DBA_STARTUP_UI]  Ready" becomes "Ready", because the tag's index plus its
            // 16-character length points just past it and trim drops the spaces.
            if(!Boolean.getBoolean("isRestartAction") && formattedMsg.contains(" [DBA_STARTUP_UI] ".trim())) {
                formattedMsg = formattedMsg.substring((formattedMsg.indexOf(" [DBA_STARTUP_UI] ".trim()) + " [DBA_STARTUP_UI] ".trim().length())).trim();
            }
            message.append(formattedMsg);
            if (rec.getThrown() != null)
            {
                // The stack trace is appended directly after the message text, with no separator.
                try (StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw))
                {
                    rec.getThrown().printStackTrace(pw);
                    message.append(sw.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            message.append(System.getProperty("line.separator"));
            return message.toString();

        }

    }

    private class FileFormatter extends Formatter {

        @Override
        public String format(LogRecord rec) {			
            StringBuffer message = new StringBuffer();
            // Time and date come from a new Date taken at formatting, not from the record, giving
            // [HH:mm:ss:SSS]|[MM-dd-yyyy]|[Class.method]|[LEVEL]|[threadId] : message.
            message.append("[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]"
                            + "|[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date())+ "]"
                            + "|[" + rec.getSourceClassName() +"." + rec.getSourceMethodName() + "]"
                            + "|[" + rec.getLevel().toString() + "]"
                            + "|[" + rec.getThreadID() + "] : ");
            message.append(formatMessage(rec));

            if (rec.getThrown() != null) {
                try (StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw))
                {
                    rec.getThrown().printStackTrace(pw);
                    message.append(sw.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }			

            message.append(System.getProperty("line.separator"));			
            return message.toString();
        }
    }

    protected synchronized Logger getLogger(String loggerName, String fileName, boolean append, DBAConstants.DBAType dbaType)
    {
        Logger logger=null;
        try
        {
            logger = Logger.getLogger(loggerName);
            logger.setUseParentHandlers(false); // Prevents the parent logger from taking the responsibility of logging

            //ConsoleHandler
            if(isCmdLineLogRequired(dbaType))
            {
                ConsoleHandler consoleHandler = new ConsoleHandler();
                // The handler admits FINE and above, so the CONFIG filter alone limits what the
                // console shows.
                consoleHandler.setLevel(Level.FINE);
                consoleHandler.setFormatter(new ConsoleFormatter());
                consoleHandler.setFilter(new ConsoleLogFilter());
                logger.addHandler(consoleHandler);
            }

            //FileHandler
            FileHandler fileHandler = new FileHandler(fileName, 10000000, 10, append);
            fileHandler.setLevel(Level.FINE);
            fileHandler.setFormatter(new FileFormatter());
            // The logger level must be FINE as well, or FINE records would be dropped before
            // reaching any handler.
            logger.setLevel(Level.FINE);
            logger.addHandler(fileHandler);

        }
        catch(Exception e)
        {
            e.printStackTrace();

        }

        return logger;
    }

    /**
     * The set is rebuilt on every call. A restart action forces true whatever the type, and a null
     * type gives false.
     */
    private boolean isCmdLineLogRequired(DBAConstants.DBAType dbaType)
    {

        if(Boolean.getBoolean("isRestartAction")) return true;

        Set<DBAConstants.DBAType> cmdLineLogRequiredTypes = new HashSet<>();
        cmdLineLogRequiredTypes.add(DBAConstants.DBAType.STANDALONE);
        cmdLineLogRequiredTypes.add(DBAConstants.DBAType.BACKUP);
        cmdLineLogRequiredTypes.add(DBAConstants.DBAType.DBMIGRATION);
        if(cmdLineLogRequiredTypes.contains(dbaType))
        {
            return true;
        }
        return false;
    }


}
