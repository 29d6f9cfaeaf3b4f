package com.calvodex.itom.postgres.migrate.historical;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an external command for the historical migration and waits for it to end, however long it takes. The
 * result holds "exitCode" (an Integer) and "output" (a String: standard output and error as they came).
 */
public class PGHistoricalMigrateExecutor {
	private static final Logger logger = Logger.getLogger("pghistoricalmigrate");
	private static PGHistoricalMigrateExecutor pgHistoricalMigrateExecutor;
	
	public synchronized static PGHistoricalMigrateExecutor getInstance() {
		if (pgHistoricalMigrateExecutor == null) {
			pgHistoricalMigrateExecutor = new PGHistoricalMigrateExecutor();
		}
		return pgHistoricalMigrateExecutor;
	}
	
	public Properties executeCommand(List<String> commandList, boolean logStream) throws IOException, InterruptedException {
		return executeCommand(commandList, null, null, 60000, logStream, null, null);
	}
	
	public Properties executeCommand(List<String> commandList, String workDir, boolean logStream) throws IOException, InterruptedException {
		return executeCommand(commandList, workDir, null, 60000, logStream, null, null);
	}
	
	public Properties executeCommand(List<String> commandList, String workDir, Map<String, String> envMap, boolean logStream) throws IOException, InterruptedException {
		return executeCommand(commandList, workDir, envMap, 60000, logStream, null, null);
	}
	
	/**
	 * envMap is added to the inherited environment. While the command runs, a line is logged every
	 * logInterval ms. With logStream each output line is logged, at SEVERE when it holds one of errMsgList and
	 * none of ignoreMsgList. A command that cannot be started throws IOException.
	 */
	public Properties executeCommand(List<String> commandList, String workDir, Map<String, String> envMap, long logInterval, boolean logStream, List<String> errMsgList, List<String> ignoreMsgList) throws IOException, InterruptedException {
		ProcessBuilder processBuilder = new ProcessBuilder(commandList);
		processBuilder.redirectErrorStream(true);
		if (workDir != null) {
			processBuilder.directory(new File(workDir));
		}
		if (envMap != null) {
			processBuilder.environment().putAll(envMap);
		}
		Process process = processBuilder.start();
		StringBuilder output = new StringBuilder();
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null) {
					output.append(line).append(System.lineSeparator());
					if (logStream) {
						logger.log(isError(line, errMsgList, ignoreMsgList) ? Level.SEVERE : Level.INFO, "executeCommand() :: {0}", line);
					}
				}
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, "executeCommand() :: Exception occured while reading the output of the command ", e);
			}
		});
		reader.start();
		try {
			while (!process.waitFor(logInterval, TimeUnit.MILLISECONDS)) {
				logger.log(Level.INFO, "executeCommand() :: Still running :: {0}", commandList);
			}
			reader.join();
		}
		catch (InterruptedException e) {
			process.destroy();
			throw e;
		}
		Properties result = new Properties();
		result.put("exitCode", process.exitValue());
		result.put("output", output.toString());
		logger.log(Level.INFO, "executeCommand() :: exitCode :: {0}", process.exitValue());
		return result;
	}
	
	private boolean isError(String line, List<String> errMsgList, List<String> ignoreMsgList) {
		String lower = line.toLowerCase(Locale.ENGLISH);
		if (errMsgList == null || (ignoreMsgList != null && ignoreMsgList.stream().anyMatch(lower::contains))) {
			return false;
		}
		return errMsgList.stream().anyMatch(lower::contains);
	}
}
