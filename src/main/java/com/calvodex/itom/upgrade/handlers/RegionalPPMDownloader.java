package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the PPM file and validates it.
 */
public class RegionalPPMDownloader implements Runnable{
	
	private String patchFilePath = null;
	private String fileName = null;
	private String directory = null; //patch directory
	private String serverType        = null;
	private long downloadedFrame  = 0;
	private long filePos          = 0,fileSize = 0;
	private int lastRequest       = -1;
	private int retryCount        = 0;
	private int downloadAttempt   = 0;
	private int maxRetryCount     = 5;
	private int bufferSize        = 50*1024;
	private boolean isApmPluginPPM    = false;
	private boolean isSecondaryDownload = false;	
	private static Logger logger     = null;
	private String probeName  = null;

	public RegionalPPMDownloader(Properties initProp) throws Exception{
		this.fileName = (String)initProp.get("fileName");
		this.directory = (String)initProp.get("directory"); //patch upload directory
		this.probeName = (String)initProp.get("probeName");
		this.isApmPluginPPM = (Boolean)initProp.get("isApmPluginPPM");
		if(initProp.get("isSecondaryDownload") != null) {
			this.isSecondaryDownload = (Boolean)initProp.get("isSecondaryDownload");
		}
		setLogger("itom.upgrade.manager");
		try{
			this.bufferSize = 50*1024; //default buffer size to be 50KB
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception occured in intializing buffer size", e);
			this.bufferSize = 8*1024; // 8 KB
		}
		
		// Secondary downloads use a larger buffer of about 5MB
		if(this.isSecondaryDownload) {
			this.bufferSize = 5 * 1000 * 1024;
			this.serverType = (String)initProp.get("serverType");
			logger.log(Level.INFO, "setConnected set");
			RegionalPPMDownloadManager.getInstance().setConnected(true);
		}
	}

	public final void setLogger(String loggerName) throws Exception{
		logger = Logger.getLogger(loggerName);
	}

	/**
	 * Logic to perform to download the PPM.
	 */
	public void run()
	{
		try
		{
			logger.log(Level.INFO, "File Download Class Started in Probe Server for the file {0}", this.fileName);
			if (doHandShake())
			{	
				logger.log(Level.INFO, "Handshake Completed with the Central server");
				startDownload(); //starting service pack, patch download 
			}
		} 
		catch (Exception e) 
		{ 
			logger.log(Level.INFO , "Exception occured during download", e);
		}
		/*	If the queue is stopped in between, running this method will start the download of the next queue item.
		*	So, avoid calling it.
		*/
		if( RegionalPPMDownloadManager.getInstance().isPPMDownloadStopped.get()==false){
			logger.log(Level.INFO , "Going to perform final operations");
			performFinalOperations(); 
		}
		logger.info("Completed the thread tasks");
	}
	
	/**
	 * Performs download start operation.
	 * @throws Exception
	 */
	private void startDownload() throws Exception{
		PPMObject ppmObject = null;
		byte[] sendData = null;
		PPMObject receivedPPMObject = null;
		ppmObject = new PPMObject();
		ppmObject.setId(300);
		sendData  = PPMObject.serializeObject(ppmObject);
		receivedPPMObject = sendDataToCentral(sendData);
		if(receivedPPMObject == null) {
			throw new Exception("Unable to open connection with server");
		}
		int reqId = receivedPPMObject.getId();
		if(reqId != 500) {
			throw new Exception("Request send by the central is wrong : requestID "+ reqId);
		}
		Properties props = this.getFileTransferProps();
		init(props);
		ProcessAndSendData(receivedPPMObject);
	}//end of startDownload();
	
	
	/**
	 * receive data from central using http post and process the corresponding data.
	 * @param receivedPPMObject
	 * @throws Exception
	 */
	private void ProcessAndSendData(PPMObject receivedPPMObject) throws Exception{
		while(true){ 
			if(!RegionalPPMDownloadManager.getInstance().getConnected()){
				return;
			}
			byte[] sendData = process(receivedPPMObject);
			if(sendData != null) {
				receivedPPMObject = sendDataToCentral(sendData);
			} else {
				break;
			}
		}//end of while
		logger.log(Level.INFO, "No response from Central so closing the session");
	}//end of ProcessAndSendData
	
	/**
	 * Returns the properties needed for high level file transfer thread
	 * @return
	 */
	private Properties getFileTransferProps() {
		Properties toRet = new Properties();
		toRet.put("BufferSize", this.bufferSize);
		toRet.put("MaxRetryCount", this.maxRetryCount);
		return toRet;
	}
	
	/**
	 * Connects to the central using http post and returns the deserialized object after the http post call is done.
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	private PPMObject sendDataToCentral(byte[] data) throws Exception{
		Properties requestProp = new Properties();		
		requestProp.put("requestType", "1"); //patch only
		HttpURLConnection connection = this.getHTTPConnection(requestProp);
		if(connection == null){
			throw new Exception("Unable to connect to Smart Update Manager Server. The URLConnection is null");
		}
		try {
			send(connection.getOutputStream(),data); 
			return PPMObject.deSerializeObject(connection.getInputStream());
		} finally {
			try {
				connection.disconnect();
			} catch (Exception e) {
				//do nothing
			}
		}
	}
	
	/**
	 * Function returns HttpURLConnection to central 
	 * @return
	 */
	private HttpURLConnection  getHTTPConnection(Properties requestProp)
	{
		try
		{					
			logger.log(Level.INFO,"getHTTPConnection() :: isSecondaryDownload :: {0} : fileName :: {1} : serverType :: {2} ", new Object[] {isSecondaryDownload,fileName,serverType});
			if(isSecondaryDownload) {
				String relativeFilePath = "UpgradeManager"+File.separator+fileName.trim();
				if(this.isApmPluginPPM){
					relativeFilePath = "AppManager"+File.separator+"UpgradeManager"+File.separator+fileName.trim();
				}
				return UpgradeManagerUtil.getInstance().getHTTPURLConnection(relativeFilePath,serverType);
			}
			else {
				requestProp.put("fileName", this.fileName);
				return RegionalUpgradeManagerUtil.getInstance().getConnection("/servlet/UpgradeManagerServlet", requestProp);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while trying to getConnection to transfer PPM. ", ex);
			return null;
		}
	}//end of getHTTPConnection

	/**
	 * Send the serialized data to central.
	 * @param os
	 * @param serializedData
	 * @throws Exception
	 */
	private void send(OutputStream os,byte[] serializedData) throws Exception
	{
		DataOutputStream dos        = null;
		ByteArrayOutputStream bos   = null;
		try
		{
			bos=new ByteArrayOutputStream(); 
			dos=new DataOutputStream(bos); 
			dos.writeInt(serializedData.length);
			dos.write(serializedData,0,serializedData.length); 
			dos.flush(); 
			byte[] data=bos.toByteArray();
			os.write(data,0,data.length);
			os.flush();
		}
		catch(Exception e){
			throw e;
		}
		finally{
			try{
				if(dos!=null)
					dos.close();
			}
			catch(Exception e){
			}
			try{
				if(bos!=null)
					bos.close();
			}
			catch(Exception e){
			}
		}
	}//end of send

	/**
	 * Perform final operations if the download is either success or failure.
	 */
	private void performFinalOperations()
	{
		boolean isValidationSuccess = false;
		RegionalPPMDownloadManager.getInstance().shutdownDownloadThread();
		if(isSecondaryDownload) {
			RegionalPPMDownloadManager.getInstance().setConnected(false);  
			logger.log(Level.INFO, "RegionalPPMDownloader.performFinalOperations :: isSecondaryDownload is true. Skipping validation for secondary download");
			return;	
		}
		if(this.isApmPluginPPM && AppManagerUpgradeUtil.getInstance().doPatchDownloadPreProcess(this.fileName)){
			isValidationSuccess=true;
		}else if(!this.isApmPluginPPM){
			logger.log(Level.INFO, "Performing the final operation and sending the status as download completed :: [ {0} ]", EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1, this.directory + File.separator + this.fileName));
			if(UpgradeManagerUtil.getInstance().verifyPatchIntegrity(this.directory + File.separator + this.fileName, false) == UpgradeManagerUtil.PatchIntegrityResult.SUCCESS && UpgradeManagerUtil.getInstance().validatePPM().isEmpty())
			{
				isValidationSuccess=true;
				logger.log(Level.INFO, "RegionalPPMDownloader.performFinalOperations :: Integrity verification successful for the downloaded service pack [ {0} ].", this.fileName);
			}
			else
			{
				logger.log(Level.SEVERE, "RegionalPPMDownloader.performFinalOperations :: Signature or validation check failed for the downloaded service pack [ {0} ]. Marking download as failed.", this.fileName);
			}
		}
		logger.log(Level.INFO, "RegionalPPMDownloader.performFinalOperations :: isValidationSuccess [ {0} ]", isValidationSuccess);
		if(isValidationSuccess){
			RegionalPPMDownloadManager.getInstance().setConnected(false);  
			//process the pending queue item only for a primary download.
			logger.log(Level.INFO, "performFinalOperations() :: isSecondaryDownload :: {0}",isSecondaryDownload);
			if(!isSecondaryDownload) {
				RegionalPPMDownloadManager.getInstance().processNextQueueItem();
			}
		}else{
			//If validation fails, update the download status.
			logger.log(Level.INFO, "performFinalOperations() :: isSecondaryDownload :: {0} ITOMDeltaAgentConstants.isEmergencyPatchAvailable :: {1}",new Object[] {isSecondaryDownload,ITOMDeltaAgentConstants.isEmergencyPatchAvailable});
			if(isSecondaryDownload && ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
				UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), 2000, "", null);
			}
			else {
				UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), 600, "", null);
			}
		}
	}
	
	/**
	 * Applies the buffer size and retry count from the given properties.
	 **/
	public void init(Properties props) {
		int size = 0;
		try{
			size =(Integer) props.get("BufferSize");
			this.maxRetryCount = (Integer)props.get("MaxRetryCount");
		}
		catch(NumberFormatException e){
			//do nothing
		}
		if(size > 0){
			bufferSize = size;
		}
		else{
			logger.log(Level.INFO, "The buffer size value is 0. Using default buffer size 51200 bytes");
		}
	}//end of init

	/**
	 * process request from the central.
	 */
	public synchronized byte[] process(PPMObject ppmObject){
		PPMObject returnPpmObject = ppmObject;
		try {
			if(returnPpmObject == null && this.lastRequest == 800){
				long dFrame = downloadedFrame + 1;
				if(this.retryCount <= this.maxRetryCount && this.filePos != this.fileSize){ //i.e filepos is waiting for the last buffer
					logger.log(Level.INFO ,  "Unable to download frame {0} of Service Pack from server. Retrying"  , dFrame);
					this.retryCount = this.retryCount + 1; 
					return downloadNextFrame(null);
				}
				logger.log(Level.INFO , "Unable to download frame {0} of Service Pack from server. Retry also failed",this.downloadedFrame);
				return null;
			}
			int requestId = returnPpmObject.getId();
			switch(requestId)
			{
				case 500 :  
					return requestForDownLoad(fileName);
				case 700 :   
					Properties p = (Properties) returnPpmObject.getObject();
					String fileStatus = p.getProperty("fileStatus");
					if("FILE NOT FOUND".equals(fileStatus)){
						logger.log(Level.INFO , "Service Pack file not found in server - File not found in Server");
						return null;
					}
					logger.log(Level.INFO , "File properties :: {0}" , p.toString());
					long filesize = Long.parseLong(p.getProperty("fileSize"));
					Long.parseLong(p.getProperty("numOfFrames"));
					return startDownLoad(filesize);
				case 900 : 
					retryCount = 0;
					return downloadNextFrame(returnPpmObject.getData());
				case 400 :     
					return null;
			}//end of switch
		} catch (Exception excp) {
			excp.printStackTrace();
		}
		return null;
	}//end of process
	
	private byte[] downloadNextFrame(byte[] contents) throws Exception{
		PPMObject ppmObject     = new PPMObject();
		byte[] nextFrameData    = null;
		RandomAccessFile raf    = null;
	
		//copy the downloaded data to a local file.
		if(contents != null)
		{
			int fileLen = contents.length;
			raf = new RandomAccessFile(patchFilePath,"rw");
			try {
				raf.seek(filePos);
				raf.write(contents);
				this.filePos = this.filePos + fileLen;
			} finally {
				raf.close();
			}
			this.downloadedFrame = this.downloadedFrame + 1;
		}
		if(this.filePos < this.fileSize){
			ppmObject.setId(800);
			ppmObject.setFilePosition(this.filePos);//setting the file position in bytes
		}
		else{
			boolean isOpmPPMValid=true;
			if(isApmPluginPPM){
				 if(!AppManagerUpgradeUtil.getInstance().doPatchDownloadPreProcess(this.fileName)){
					 File f = new File(patchFilePath);
					 f.delete();
					 downloadAttempt++;
					 return requestForDownLoad(fileName);
				 }
				 logger.log(Level.INFO, "Applications Manager plugin service pack is validated successfully");
			}else{
				logger.log(Level.INFO, "The patch verifier result on download completion is [ {0} ]", EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1, this.patchFilePath));
				isOpmPPMValid = UpgradeManagerUtil.getInstance().verifyPatchIntegrity(patchFilePath, false) == UpgradeManagerUtil.PatchIntegrityResult.SUCCESS && UpgradeManagerUtil.getInstance().validatePPM().isEmpty();
				if(!isOpmPPMValid && downloadAttempt<2){
					File f = new File(patchFilePath);
					f.delete();
					downloadAttempt++;
					return requestForDownLoad(fileName);
				}
			} 
			ppmObject.setId(1000);
			lastRequest = 1000;
		}//end of else-download file completely
		nextFrameData = PPMObject.serializeObject(ppmObject);
		return nextFrameData;
	}//end of downloadNextFrame
	
	/**
	 * Builds the request to download the given file.
	 * @param  fileName
	 * @throws Exception
	 */
	private byte[]  requestForDownLoad(String fileName) throws Exception{
		PPMObject ppmObject    = new PPMObject();
		byte[] dataToSend      = null;
		ppmObject.setId(600);
		//request to download the file
		Properties p = new Properties();
		p.setProperty("fileToDowload", fileName);
		p.setProperty("frameSize", String.valueOf(bufferSize));
		p.setProperty("isApmPluginPPM", String.valueOf(this.isApmPluginPPM));
		p.setProperty("downloadPath",  new File(this.isApmPluginPPM ? AppManagerUpgradeUtil.Constants.APM_PPM_DIR : UpgradeManagerConstants.UM_DIR).getCanonicalPath());
		ppmObject.setBytes(p);
		lastRequest = 600;
		logger.log(Level.INFO, "Requesting to download service pack [ {0} ]", p);
		dataToSend = PPMObject.serializeObject(ppmObject);
		return dataToSend;
	}//end of request for downlaod
	
	/**
	 * Start downloading the file to the probe server 
	 * @param  fileSize size of the file in bytes
	 * @throws Exception
	 */
	private byte[]  startDownLoad(long fileSize) throws Exception{
		this.fileSize          = fileSize;
		this.filePos           = 0; //in total
		File dir               = new File(directory);
		boolean mkdir 	  	   = true;
		//ensure that the directory for putting the service pack is available
		if(!dir.exists()){ 
			mkdir = dir.mkdirs();
			if(!mkdir){ //when the patch directory can't be created
				throw new Exception("Unable to create the Patch directory");
			}
		}
		if(!mkdir){ //checking with file exist for the directory in case if it is already created by some other thread in between. 
			if(!dir.exists())	{
				throw new Exception("Unable to create the Patch directory");
			}
		}
			
		this.patchFilePath     = dir.getAbsolutePath() + File.separator + this.fileName;
		//request to start the file transfer
		File file = new File(patchFilePath);
		long fLength = 0L;
		if(file.exists()){
			logger.log(Level.INFO,"File already present :: {0}", file.getAbsolutePath()) ;
			fLength = file.length(); //already downloaded file length 
			this.filePos = fLength;
		}
		else{
			logger.log(Level.INFO, "Creating new file {0}",file.getAbsolutePath());
			file.createNewFile();
		}
		logger.log(Level.INFO, "File position :: {0}", this.filePos);
		StringBuffer stb = new StringBuffer();
		stb.append("File Name           :  ").append(this.fileName).append("\n");
		stb.append("File Size           :  ").append(this.fileSize).append(" bytes\n");
		logger.log(Level.INFO, "Downloading File Details :: \n{0}", stb.toString());
		
		PPMObject ppmObject = new PPMObject();
		ppmObject.setId(800);
		ppmObject.setFilePosition(this.filePos); //0 unless a partial file is already present
		lastRequest = 800;
		return PPMObject.serializeObject(ppmObject);
	}//end of startDownLoad
	
	/**
	 * Establishes the connection with the central server and completes the high level handshake
	 * @return
	 * @throws Exception
	 */
	private boolean doHandShake() throws Exception{
		Properties requestProp = new Properties();		
		requestProp.put("requestType", "1"); //patch only
		HttpURLConnection urlc = this.getHTTPConnection(requestProp);
		try {
			PPMObject ppmObject = new PPMObject();
			//request to start the handshake
			ppmObject.setId(100);
			send(urlc.getOutputStream(), PPMObject.serializeObject(ppmObject));
			PPMObject receivedppmObject = PPMObject.deSerializeObject(urlc.getInputStream());
			if(receivedppmObject == null || receivedppmObject.getId() != 200){
				logger.log(Level.INFO, "Recieved a faulty response from Central server so stoping the download");
				throw new Exception("Unable to connect to Central Server ");
			}
			logger.log(Level.INFO, "Successfully connected to Central Server");
		} catch (Exception ioe) {
			throw new Exception(ioe.getMessage());
		} finally{
			try{
				if(urlc!=null) {
					urlc.disconnect();	
				}
			}
			catch(Exception e){
				//do nothing
			}
		}
		return true;
	}

}//end of RegionalPPMDownloader
