/*
 * Supplies the agent request framework with the ITOM handler object for each request type, and
 * with a shared java.util.logging logger that writes to rotating files. Each handler getter builds
 * a new handler object on every call. Every constructor call runs initializeLogger, but only the
 * first call finds the static logger null and sets it up. Once set up, the logger, the two static
 * date formats and the formatter are shared by all instances.
 */
package com.calvodex.itom.agent.factory;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.agent.servletImpl.ITOMAgentChecksumValidatorImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentChildDiscoveryImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentConfigurationServletImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentDataAgentHandlerImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentDownloadFileServletImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentFileCollectorImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentInventoryReceiverImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentMonConfigurationServletImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentMonitoringStatusCheckImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentPluginDataCollectorImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentPluginServletImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentRegisterAgentImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentRequestValidatorImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentScriptResultHandlerImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentStatusUpdateImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentWMSResponseServletImpl;
import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.api.handler.ServerAgentRequestInterface;
import com.site24x7.plus.client.api.impl.AgentRequestFactoryCommonImpl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Factory handed to the agent request framework. Logging goes through the static logger, so every
 * instance writes to the same files.
 */
public class ITOMAgentRequestFactoryImpl extends AgentRequestFactoryCommonImpl
{
	/**
	 * Shared by all instances. It stays null until the first constructor runs, so getLogger
	 * returns null before any instance exists.
	 */
	public static Logger logger = null;
	/**
	 * Static, so every CustomFormatter uses this one date pattern for the date part of each line.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
	private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
	/**
	 * super() runs before the logger is set up, so code in the parent constructor that calls
	 * getLogger could still see null on the very first construction.
	 */
	public ITOMAgentRequestFactoryImpl()
	{
		super();
		initializeLogger();
	}

	/**
	 * Returns the static logger that initializeLogger set, not a logger belonging to this
	 * instance.
	 */
	@Override
	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * This getter and the ones below return a new handler instance on each call, so no handler
	 * state carries over between calls.
	 */
	@Override
	public ServerAgentRequestInterface getRegisterAgentImpl()
	{
		return new ITOMAgentRegisterAgentImpl();
	}

	@Override
	public AgentRequestValidator getValidatorImpl()
	{
		return new ITOMAgentRequestValidatorImpl();
	}

	@Override
	public ServerAgentRequestInterface getFileCollectorImpl()
	{
		return new ITOMAgentFileCollectorImpl();
	}

	@Override
	public ServerAgentRequestInterface getStatusUpdateImpl()
	{
		return new ITOMAgentStatusUpdateImpl();
	}

	@Override
	public ServerAgentRequestInterface getConfigurationServletImpl()
	{
		return new ITOMAgentConfigurationServletImpl();
	}

	@Override
	public ServerAgentRequestInterface getChildDiscoveryServletImpl()
	{
		return new ITOMAgentChildDiscoveryImpl();
	}

	@Override
	public ServerAgentRequestInterface getInventoryReceiverImpl()
	{
		return new ITOMAgentInventoryReceiverImpl();
	}

	@Override
	public ServerAgentRequestInterface getStatusActionCheckImpl()
	{
		return new ITOMAgentMonitoringStatusCheckImpl();
	}

	@Override
	public ServerAgentRequestInterface getAgentConfigurationServletImpl()
	{
		return new ITOMAgentMonConfigurationServletImpl();
	}

	@Override
	public ServerAgentRequestInterface getWMSResponseServletImpl()
	{
		return new ITOMAgentWMSResponseServletImpl();
	}

	@Override
	public ServerAgentRequestInterface getChecksumValidatorImpl()
	{
		return new ITOMAgentChecksumValidatorImpl();
	}

	@Override
	public ServerAgentRequestInterface getDownloadFileServletImpl()
	{
		return new ITOMAgentDownloadFileServletImpl();
	}

	@Override
	public ServerAgentRequestInterface getPluginServletImpl()
	{
		return new ITOMAgentPluginServletImpl();
	}

	@Override
	public ServerAgentRequestInterface getPluginDataCollectorImpl()
	{
		return new ITOMAgentPluginDataCollectorImpl();
	}

	@Override
	public ServerAgentRequestInterface getScriptResultHandlerImpl()
	{
		return new ITOMAgentScriptResultHandlerImpl();
	}
	
	@Override
	public ServerAgentRequestInterface getDataAgentHandlerServletImpl()
	{
	    return new ITOMAgentDataAgentHandlerImpl();
	}
	
	/**
	 * Sets up the logger only when the static field is null, which is only on the first
	 * construction.
	 */
	private void initializeLogger()
    {
		if(logger == null)
		{
			// Logger.getLogger returns the named logger held by LogManager, so any other code
			// asking for "Server" gets this same logger and the file handler added below.
			logger = Logger.getLogger("Server");
			// 10 * 1024 * 1024 = 10,485,760 bytes, the size at which FileHandler moves on to the
			// next file.
			int maxFileSize = 10 * 1024 * 1024; // 10 MB
			int fileCount = 10;
			
			try
			{
					// FileHandler replaces %g with the generation number, so with fileCount 10 the
					// files run from ..._0.txt to ..._9.txt, and the oldest is dropped when the
					// files rotate.
					String logFilePattern = FileConstants.LOGS_DIR+
							"opm"+File.separator+"MEInfra_Agent_Wrapper_%g.txt";
					// The final true means append, so an existing ..._0.txt is written onto rather
					// than truncated when the handler opens.
					FileHandler fileHandler = new FileHandler(logFilePattern,maxFileSize,fileCount,true);
					// The handler drops records below INFO even if the logger itself passes them
					// on.
					fileHandler.setLevel(Level.INFO);
					fileHandler.setFormatter(new CustomFormatter());
					logger.addHandler(fileHandler);
			} 
			catch (Exception e)
			{
				// The static logger was set before the try, so a failure here leaves it non-null
				// with no file handler, and later constructors do not try again.
				logger.log(Level.SEVERE, "Error creating FileHandler", e);
			}
		}
    }
    
    /**
     * Builds each line as [HH:mm:ss:SSS]|[MM-dd-yyyy]|[thread]|[logger name]|[level]: message,
     * with any stack trace appended after the message.
     */
    private static class CustomFormatter extends SimpleFormatter {
        @Override
        public String format(LogRecord record) {
            // The time and date are read when format runs, and the thread name is the thread
            // calling format, not values stored in the LogRecord.
            StringBuilder builder = new StringBuilder();
    
            // Append custom format: <loggedTime>, <loggedDate>, <threadName>, <loggerName>, <level>, <Details/Exceptions>
            builder.append("[").append(getFormattedTime()).append("]|[").append(getFormattedDate()).append("]|");
            builder.append("[").append(Thread.currentThread().getName()).append("]|");
            builder.append("[").append(record.getLoggerName()).append("]|");
            builder.append("[").append(record.getLevel()).append("]: ");
            // getMessage returns the raw message text, so placeholders such as {0} are written as
            // they are, without parameter substitution.
            builder.append(record.getMessage());
    
            // Include exception details if present
            if (record.getThrown() != null) {
                // The stack trace is printed into a StringWriter so the whole trace, including
                // causes, can be appended as text after " - ".
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                builder.append(" - ").append(sw.toString());
            }
    
            // Each record ends with the platform line separator, so one record starts on a new
            // line, while a stack trace spans several lines.
            builder.append(System.getProperty("line.separator"));
            return builder.toString();
        }
    
        private String getFormattedDate() {
            return simpleDateFormat.format(new Date());
        }
    
        private String getFormattedTime() {
            return simpleTimeFormat.format(new Date());
        }
    }

}
