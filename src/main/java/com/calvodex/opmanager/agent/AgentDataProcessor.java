/*
 * Tracks and drives processing of agent data files that arrive as zip archives and are extracted
 * into text files under the root agent data directory. A single instance, built through
 * getInstance, creates the received and extracted directories and starts a reporter thread that,
 * after each 30-minute sleep, appends queue statistics to a rate file and resets the global
 * counters. processLeftOverFiles re-queues files left on disk: text files in extracted/data on
 * their own thread, stray zips in extracted moved back to the received or dump directory, then
 * everything in received handed to AgentDetailsUtil. Two concurrent maps keep per-agent counts of
 * queued zip and text files, separate from the global volatile counters.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentDataProcessor
{
	/**
	 * Created lazily by getInstance; the constructor starts a thread, so only one instance should
	 * ever exist.
	 */
	private static AgentDataProcessor processor = null;
	
	
	/**
	 * Global zip counters written elsewhere and read and reset by ProcessRateFinder; pending files
	 * are derived as queued minus processed minus failed.
	 */
	public static volatile int filesInQueue_zip = 0;
	public static volatile int processedFileCount_zip = 0;
	public static volatile int processingFailedCount_zip = 0;
	/**
	 * Agent key to number of queued zip files; an entry is created on first increment and dropped
	 * only by removeAgentCounters.
	 */
	private static final ConcurrentHashMap<String, AtomicInteger> FILES_IN_QUEUE_MAP_ZIP = new ConcurrentHashMap<String, AtomicInteger>();
	
	public static volatile int filesInQueue_txt = 0;
	public static volatile int processedFileCount_txt = 0;
	public static volatile int processingFailedCount_txt = 0;
	private static final ConcurrentHashMap<String, AtomicInteger> FILES_IN_QUEUE_MAP_TXT = new ConcurrentHashMap<String, AtomicInteger>();
	
	/**
	 * When true, leftover zips go to AGENT_ZIPDUMP_PATH if it exists, and a separate thread queues
	 * that directory's files with the dump flag set.
	 */
	public static boolean isHugeDataProcessorEnabled = false;
	
	/**
	 * Trimming means a whitespace-only key such as "  " counts as empty, so every counter method
	 * ignores it.
	 */
	private static boolean isNullOrEmpty(String agentKey)
	{
		return(agentKey==null || agentKey.trim().isEmpty());
	}

	/**
	 * putIfAbsent returns null when this thread's new counter was stored, so the follow-up get
	 * fetches it; otherwise it returns the counter another thread stored first. Either way, two
	 * threads making the first increment for key "7" both hit one counter, which ends at 2.
	 */
	private static void incrementAgentDataFileCount(
	    final ConcurrentHashMap<String, AtomicInteger> map,
	    String agentKey)
	{
		try
		{
			if(isNullOrEmpty(agentKey))
			{
				return;
			}
	
			AtomicInteger counter = map.get(agentKey);
	
			if(counter == null)
			{
				counter = map.putIfAbsent(agentKey, new AtomicInteger(0));
	
				if(counter == null)
				{
					counter = map.get(agentKey);
				}
			}
	
			// Null only if removeAgentCounters removed the key between putIfAbsent and get; the
			// increment is then dropped.
			if(counter != null)
			{
				counter.incrementAndGet();
			}
	
		}
		catch(Exception e)
		{
			AgentLogger.printErr(1,
			        "[AgentDataProcessor]:: Exception while incrementing agent level counter for agentKey "
			        + agentKey,
			        e);
		}
	}

	/**
	 * Returns 0 both for a blank key and for an agent never counted.
	 */
	private static int getAgentDataFileCount(
	    final ConcurrentHashMap<String, AtomicInteger> map,
	    String agentKey)
	{
		if(isNullOrEmpty(agentKey))
		{
			return 0;
		}
	
		AtomicInteger counter = map.get(agentKey);
		return counter == null ? 0 : counter.get();
	}

	/**
	 * Never creates an entry, so a decrement for an unknown key does nothing; the value is not
	 * clamped and can go below zero.
	 */
	private static void decrementAgentDataFileCount(
	    final ConcurrentHashMap<String, AtomicInteger> map,
	    String agentKey)
	{
		try
		{
			if(isNullOrEmpty(agentKey))
			{
				return;
			}
	
			AtomicInteger counter = map.get(agentKey);
	
			if(counter != null)
			{
				counter.decrementAndGet();
			}
	
		}
		catch(Exception e)
		{
			AgentLogger.printErr(1,
			        "[AgentDataProcessor]:: Exception while decrementing agent level counter for agentKey "
			        + agentKey,
			        e);
		}
	}

	public static void incrementAgentZipFilesInQueue(String agentKey)
	{
		incrementAgentDataFileCount(FILES_IN_QUEUE_MAP_ZIP, agentKey);
	}

	public static void incrementAgentTxtFilesInQueue(String agentKey)
	{
		incrementAgentDataFileCount(FILES_IN_QUEUE_MAP_TXT, agentKey);
	}

	public static void decrementAgentZipFilesInQueue(String agentKey)
	{
		decrementAgentDataFileCount(FILES_IN_QUEUE_MAP_ZIP, agentKey);
	}

	public static void decrementAgentTxtFilesInQueue(String agentKey)
	{
		decrementAgentDataFileCount(FILES_IN_QUEUE_MAP_TXT, agentKey);
	}
	
	public static int getAgentZipFilesInQueue(String agentKey)
	{
		return getAgentDataFileCount(FILES_IN_QUEUE_MAP_ZIP, agentKey);
	}

	public static int getAgentTxtFilesInQueue(String agentKey)
	{
		return getAgentDataFileCount(FILES_IN_QUEUE_MAP_TXT, agentKey);
	}

	/**
	 * Clears both maps for the agent; a later increment starts the count again from 0.
	 */
	public static void removeAgentCounters(String agentKey)
	{
		if(isNullOrEmpty(agentKey))
		{
			return;
		}
	
		FILES_IN_QUEUE_MAP_ZIP.remove(agentKey);
		FILES_IN_QUEUE_MAP_TXT.remove(agentKey);
	}
	
	/**
	 * The method lock already serialises callers, so the constructor runs at most once.
	 */
	public static synchronized AgentDataProcessor getInstance()
	{
		if(processor == null)
		{
			synchronized(AgentDataProcessor.class)
			{
				processor = processor == null ? new AgentDataProcessor() : processor;
			}
		}
		return processor;
	}
	
	/**
	 * Directories exist before any processing is triggered; every construction starts another
	 * AGENT_DATARATE_REPORTER thread.
	 */
	private AgentDataProcessor()
	{
		createUnixFileDirectories();
		createDataProcessingDirectories();
		ITOMThread rateThd = new ITOMThread(new ProcessRateFinder(), "AGENT_DATARATE_REPORTER");
		rateThd.start();
		
	}
	
	/**
	 * mkdirs results are not checked; exceptions are only printed.
	 */
	private void createUnixFileDirectories()
	{
		try
		{
			File installerARMDir = new File(AgentConstants.AGENT_UNIX_INSTALLER_ARM_PATH);
			if (!installerARMDir.exists())
				installerARMDir.mkdirs();
			File upgraderARMDir = new File(AgentConstants.AGENT_UNIX_UPGRADER_ARM_PATH);
			if (!upgraderARMDir.exists())
				upgraderARMDir.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * received holds incoming zips, extracted/data holds text files; mkdirs also creates the
	 * intermediate extracted folder.
	 */
	private void createDataProcessingDirectories()
	{
		try
		{
			String srcFile = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"received";
			File inputFile = new File(srcFile);
			if(!inputFile.exists())
			{
				inputFile.mkdirs();
			}
			
			String destFile = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"extracted"+File.separator+"data";
			File outputFile = new File(destFile);
			if(!outputFile.exists())
			{
				outputFile.mkdirs();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The text thread starts first and runs alongside this one, while stray zips are moved
	 * synchronously, so any moved into received are listed and queued below. If the dump directory
	 * is used instead, the dump thread queues them.
	 */
	public void processLeftOverFiles()
	{
		try
		{
			processLeftOverTxtFiles();
			processLeftOverZipFiles();
			File tmpDir = new File(PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"received" );
			if (!tmpDir.exists())
			{
				AgentLogger.printLog(1,"[processLeftOverFiles]:: Agent received directory does not exists., hence skipping zip file Process!!!");
				createDataProcessingDirectories();
				return;
			}
			// If listFiles returns null, the length check throws and the outer handler skips
			// queuing.
			File[] fileListExt = tmpDir.listFiles();
			if(fileListExt.length > 0)
			{
				AgentDetailsUtil agentUtil = AgentDetailsUtil.getInstance();
				for(int j=0;j<fileListExt.length;j++)
				{
					try
					{
						File fName = fileListExt[j];
						OpManagerLogger.printLog(4,"[processLeftOverFiles]::File - "+fName.getName()+" is added");
						// false marks normal received files; the dump thread passes true.
						agentUtil.addZipFilesInThreadQueue(fName.getCanonicalPath(), false);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs on its own thread so the caller does not wait for queuing; a missing directory is
	 * created and nothing is queued.
	 */
	private void processLeftOverTxtFiles()
	{
		try
		{
			ITOMThread threadTxt = new ITOMThread("AGENT_LEFTOVER_TXTFILE_PROCESSOR"){
				public void run()
				{
					Thread.currentThread().setName("AGENT_LEFTOVER_TXTFILE_PROCESSOR :: "+new Date());
					File tmpDir = new File(PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"extracted"+File.separator+"data" );
					if (!tmpDir.exists())
					{
						tmpDir.mkdirs();
						AgentLogger.printLog(1,"[processLeftOverTxtFiles]:: Extracted-Data folder does not exists., hence skipping Txt file Process!!!");
						return;
					}
					File[] fileList = tmpDir.listFiles();
					if(fileList.length > 0)
					{
						AgentDetailsUtil agentUtil = AgentDetailsUtil.getInstance();
						for(int j=0;j<fileList.length;j++)
						{
							try
							{
								File fName = fileList[j];
								OpManagerLogger.printLog(1,"[processLeftOverTxtFiles]:: Txt File - "+fName.getName()+" is added");
								agentUtil.addTxtFilesInThreadQueue(fName.getCanonicalPath());
							}
							catch(Exception fx)
							{
								fx.printStackTrace();
							}
						}
					}
					else
					{
						AgentLogger.printLog(1,"[processLeftOverTxtFiles]:: Extracted-Data folder Empty., hence skipping Txt file Process!!!");
					}
				}
			};
			threadTxt.start();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void processLeftOverZipFiles()
	{
		try
		{
			String outputDirName = null;
			
			// Holds the data subfolder plus any zips left mid-extraction.
			File extractDir = new File(PureUtils.rootDir +"agent"+File.separator+"data"+File.separator+"extracted");
			if(isHugeDataProcessorEnabled && new File(AgentConstants.AGENT_ZIPDUMP_PATH).exists())
			{
				outputDirName = AgentConstants.AGENT_ZIPDUMP_PATH;
			}
			else
			{
				outputDirName = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"received";
			}
			
			if(extractDir.exists())
			{
				File[] fileListExt = extractDir.listFiles();
				// The data subfolder alone is one entry, so anything is moved only when there are
				// two or more; for example data plus one zip gives 2 and the loop runs.
				if(fileListExt.length > 1)
				{
					for(int j=0;j<fileListExt.length;j++)
					{
						try
						{
							
							File fName = fileListExt[j];
							String fileToLoad = fName.getName();
							OpManagerLogger.printLog(4,"[processLeftOverZipFiles]:: agentzip Extraction file movement process "+fileToLoad+" is added");
							if(fileToLoad.equals("data"))
							{
								continue;
							}
							else if(fileToLoad.endsWith(".zip"))
							{
								// The agent key is the second underscore-separated token, e.g.
								// "agentdata_12_1.zip" gives "12"; a name without an underscore
								// throws here, is caught per file, and stays in place.
								String agentKey = fileToLoad.split("_")[1];
								if(agentKey != null && APIUtil.getInstance().isNumber(agentKey))
								{
									String outputFileName = outputDirName+File.separator+fileToLoad;
									// The renameTo result is not checked, so a failed move leaves
									// the zip in extracted.
									fName.renameTo(new File(outputFileName));
								}
								else
								{
									AgentLogger.printLog(1,"[processLeftOverZipFiles]:: unknown file found "+fileToLoad+" and hence skipping file Process!!!");
									// Zips whose key is not numeric are deleted rather than moved.
									fName.delete();
								}
							}
							else
							{
								AgentLogger.printLog(1,"[processLeftOverZipFiles]:: unknown file found "+fileToLoad+" and hence skipping file Process!!!");
								fName.delete();
							}
							
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			else
			{
				extractDir.mkdirs();
				AgentLogger.printLog(1,"[processLeftOverZipFiles]:: Extracted folder does not exists., hence skipping file Movement Process!!!");
			}
			
			if(isHugeDataProcessorEnabled)
			{
				// Queues dump files on a separate thread, so the caller returns once the moves are
				// done.
				ITOMThread threadZip = new ITOMThread("AGENT_LEFTOVER_ZIPFILE_PROCESSOR"){
					public void run()
					{
						Thread.currentThread().setName("AGENT_LEFTOVER_ZIPFILE_PROCESSOR :: "+new Date());
						File tmpDir = new File(AgentConstants.AGENT_ZIPDUMP_PATH);
						if (!tmpDir.exists())
						{
							AgentLogger.printLog(1,"[processLeftOverZipFilesHuge]:: HugeDump Directory does not exists., hence skipping zip file Process!!!");
							return;
						}
						File[] fileListExt = tmpDir.listFiles();
						if(fileListExt.length > 0)
						{
							AgentDetailsUtil agentUtil = AgentDetailsUtil.getInstance();
							for(int j=0;j<fileListExt.length;j++)
							{
								try
								{
									File fName = fileListExt[j];
									OpManagerLogger.printLog(4,"[processLeftOverZipFilesHuge]::File - "+fName.getName()+" is added");
									// true marks files from the dump directory.
									agentUtil.addZipFilesInThreadQueue(fName.getCanonicalPath(), true);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
							// Called only after every dump file has been handed to the queue, and
							// only when the dump held files.
							agentUtil.clearFileDumperThdsZipHuge();
							agentUtil.clearFileDumperThdsTxtHuge();
						}
						else
						{
							// An empty dump directory is removed; it was just listed as empty, so
							// delete can succeed.
							tmpDir.delete();
						}
					}
				};
				threadZip.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void shutdown()
	{
		try
		{
			
			OpManagerLogger.printLog(4, "AgentDataProcessor shutdown");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reporter loop; it never exits, and each pass sleeps, rotates the file if needed, appends
	 * counts, then resets the counters.
	 */
	static class ProcessRateFinder implements Runnable
	{
		

		@Override
		public void run()
		{
			// Once the file exceeds 10 MB it is renamed to _1, replacing the previous _1, so at
			// most two rate files exist.
			File file = new File(PureUtils.rootDir+"agent"+File.separator+"DataFileProcessingRate_0.txt");
			while(true)
			{
				try
				{
					// Sleeps before the first report, so nothing is written until 30 minutes after
					// start; an interrupt is logged and the loop carries on.
					Thread.sleep(30*60*1000);
				}
				catch(Exception e)
				{
					OpManagerLogger.printErr(4, "Ignore this error", e);
				}

				FileOutputStream fos = null;
				try
				{
					AgentDetailsUtil.getInstance().printAgentVsThreadMap();
					if(file.exists() && file.length()> 10*1024*1024)
					{
						AgentLogger.printLog(1,"DataFileProcessing :: DataRate file size greater than 10 MB, since rotating the file.");
						File fileTemp = new File(PureUtils.rootDir+"agent"+File.separator+"DataFileProcessingRate_1.txt");
						if(fileTemp.exists())
						{
							fileTemp.delete();
						}
						file.renameTo(fileTemp);
					}
					fos = new FileOutputStream(file,true);
					fos.write(("\n------------------- Date&Time:: "+new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())+" ----------------------------------------------------------------\n").getBytes());
					
					
					// Example: 50 queued, 40 processed, 3 failed gives 7 pending.
					int PendingZipFilesInQueue = (AgentDataProcessor.filesInQueue_zip - AgentDataProcessor.processedFileCount_zip - AgentDataProcessor.processingFailedCount_zip);
					int PendingTxtFilesInQueue = (AgentDataProcessor.filesInQueue_txt - AgentDataProcessor.processedFileCount_txt - AgentDataProcessor.processingFailedCount_txt);
					
					fos.write(("TotalZipFilesInQueue::"+AgentDataProcessor.filesInQueue_zip+"  ExtractionProcessed::"+AgentDataProcessor.processedFileCount_zip+"  PendingZipFilesInQueue::"+PendingZipFilesInQueue+"  ExtractionFailedCount::"+AgentDataProcessor.processingFailedCount_zip).getBytes());
					// The processed count is printed twice, under TxtFilesProcessed and
					// Txtsuccesscount.
					fos.write(("\nTotalTxtFilesInQueue::"+AgentDataProcessor.filesInQueue_txt+"  TxtFilesProcessed::"+AgentDataProcessor.processedFileCount_txt+"  PendingTxtFilesInQueue::"+PendingTxtFilesInQueue+"  Txtsuccesscount::"+AgentDataProcessor.processedFileCount_txt+"  Txtfailedcount::"+AgentDataProcessor.processingFailedCount_txt).getBytes());
					fos.close();
					// Carries the backlog into the next interval: with 7 pending, queued becomes 7
					// and processed and failed become 0; a negative difference becomes 0.
					AgentDataProcessor.filesInQueue_zip = (PendingZipFilesInQueue > 0 ? PendingZipFilesInQueue : 0);
					AgentDataProcessor.processedFileCount_zip = 0;
					AgentDataProcessor.processingFailedCount_zip = 0;
					AgentDataProcessor.filesInQueue_txt = (PendingTxtFilesInQueue > 0 ? PendingTxtFilesInQueue : 0);
					AgentDataProcessor.processedFileCount_txt = 0;
					AgentDataProcessor.processingFailedCount_txt = 0;
				}       
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						// fos was already closed on the success path; this second close covers a
						// failed write.
						if(fos != null)
						{
							fos.close();
						}
					}
					catch(Exception e1)
					{
						OpManagerLogger.printErr(4, "Ignore this error", e1);
					}
				}
			}
			
		}
		
	}
}
