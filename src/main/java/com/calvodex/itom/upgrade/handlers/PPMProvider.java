/*
 * Sends a file to a remote probe in frames over a request and reply exchange of serialized
 * PPMObject messages, one provider per probe. process dispatches on the request id: 300 gets a 500
 * reply, 600 carries Properties naming the file and frame size and gets a 700 reply with size and
 * frame count, 800 asks for the frame at an offset and gets a 900 reply with the bytes, and 1000
 * closes the session and gets a 400 reply. filePath and bufferSize, set by the 600 step, are
 * shared state the 800 step depends on, so 600 must come first. A scheduled task closes idle
 * providers once the stored status reaches 1800, and close removes the provider from probeHandlers
 * and lowers the shared download count.
 */
package com.calvodex.itom.upgrade.handlers;

import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class which process the messages for PPM between Central and Managed Servers
 */
public class PPMProvider {
    
    /**
     * Shared by all providers and keyed by probe ID; close removes this provider's entry.
     */
    public static Map probeHandlers = Collections.synchronizedMap(new HashMap());
    private String probeName = null;
    private String filePath = null;
    private String hostName = null;
    private String downloadPath = "";//NO I18N
    private String fileName = "";//NO I18N
    /**
     * Frame size in bytes, 51200 by default, replaced by the frameSize sent in a 600 request.
     */
    private int bufferSize = 50*1024;
    /**
     * Refreshed on every process call and compared by checkAndCloseObject against a one-minute
     * idle limit.
     */
    private long lastContactTime = System.currentTimeMillis();
    private long probeID;
    /**
     * Non-null while the session is open; close sets it to null, which makes later close calls
     * return at once.
     */
    private ScheduledExecutorService executor = null;
    private static final long ONE_MINS = (1*60*1000);
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");//NO I18N
    
    public PPMProvider(String hostName, String probeName, long probeID){
        
        LOGGER.log(Level.INFO,"Initializing the PPMProvider :: {0}", probeName);//NO I18N
        this.hostName = hostName;
        this.probeName = probeName;
        this.probeID = probeID;
        // The idle check runs at once and then every two minutes, so a session idle from time t
        // may pass a check at t plus 0.99 minutes and not close until about t plus 2.99 minutes.
        executor = Executors.newSingleThreadScheduledExecutor();
        Runnable runObj = () -> { checkAndCloseObject();};
        executor.scheduleAtFixedRate(runObj, 0, 2, TimeUnit.MINUTES);
        // The count is shared by all providers, so it changes only under the class lock, matching
        // the decrement in close.
        synchronized (PPMProvider.class) {
            UpgradeManagerUtil.getInstance().ppmDownloadRequestedProbeCount += 1;
        }
    }
    
    /**
     * Method to process the PPM Object from Probe(s) and Create PPM Object as response
     * 
     * @param ppmObject
     */
    public synchronized byte[] process(PPMObject ppmObject){
        
        byte[] rspAsByteArr = null;
        
        try {
            lastContactTime = System.currentTimeMillis();
            if(ppmObject != null){
                switch(ppmObject.getId()){
                    
                    case 300: // file request
                        rspAsByteArr = createFileRequestObject();
                        break;
                        
                    case 600: // file details request
                        // A payload that is not Properties, or an empty one, throws and the outer
                        // catch returns null.
                        Properties p = (Properties)ppmObject.getObject();
                        LOGGER.log(Level.INFO,"Properties :: {0}", p.toString());//NO I18N
                        String fileToDowload = null;
                        boolean isAPMServicePackRequest = false;
                        try {
                            // A missing or non-numeric frameSize only logs, leaving bufferSize at
                            // its previous value.
                            int frameSize = Integer.parseInt(p.getProperty("frameSize"));//NO I18N
                            bufferSize = frameSize;
                            
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception while setting PPM Object buffer size ",e);//No I18N
                        }
                        
                        try {
                            fileToDowload = p.getProperty("fileToDowload");//NO I18N
                            // fileName and downloadPath serve only the getters; the transfer
                            // itself uses filePath, which uploadPatch builds.
                            fileName = fileToDowload;
                        } catch (Exception eof) {
                            LOGGER.log(Level.SEVERE,"Exception while getting the file name ",eof);//No I18N
                        }
                        
                        try {
                            isAPMServicePackRequest = Boolean.parseBoolean(p.getProperty("isApmPluginPPM","false"));//NO I18N
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception while getting the PPM file type ",e);//No I18N
                        }

                        try {
                            // When downloadPath is absent the stored value is the string "false",
                            // not null.
                            downloadPath = p.getProperty("downloadPath","false");//NO I18N
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception while getting the PPM file type ",e);//No I18N
                        }

                        rspAsByteArr = uploadPatch(bufferSize, fileToDowload, isAPMServicePackRequest);
                        break;
                        
                    case 800: // next frame request
                        long filePos = ppmObject.getFilePosition();
                        rspAsByteArr = uploadNextFrame(filePos);
                        break;
                        
                    case 1000: // close session request
                        LOGGER.log(Level.INFO,"Close Request received from Probe :: {0}", probeName);//NO I18N
                        // close runs before the reply is built, so the 400 reply is still returned
                        // after the session is torn down.
                        close();
                        rspAsByteArr = sendCloseSession();
                        break;
                }
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while processing processing data from Probe : " + probeName,e);//No I18N
        }
        
        return rspAsByteArr;
    }
    
    /**
     * Method to create the Close Session Object to Probe(s)
     */
    private byte[] sendCloseSession(){
        
        PPMObject ppmObject = null;
        byte[] toRet = null;
        
        try {
            ppmObject = new PPMObject();
            ppmObject.setId(400);
            toRet = PPMObject.serializeObject(ppmObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while sending close session for Probe : " + probeName,e);//No I18N
        }
        return toRet;
    }
    
    /**
     * call on test connection close or for any exception occurs on Probe Object
     */
    public synchronized void close(){
        
        try {
            if(executor == null){
                return;
            }
            probeHandlers.remove(probeID);
            synchronized (PPMProvider.class) {
                UpgradeManagerUtil.getInstance().ppmDownloadRequestedProbeCount -= 1;
            }
            filePath = null;
            
            // shutdownNow returns tasks still queued and is called again until that list is empty;
            // a task already running is interrupted but not waited for.
            List pendingThreads = executor.shutdownNow();
            while(!pendingThreads.isEmpty()){
                LOGGER.log(Level.INFO,"Waiting to shutdown the timer thread...");//No I18N
                pendingThreads = executor.shutdownNow();
            }
            LOGGER.log(Level.INFO,"shutdown completed for timer thread...");//NO I18N
            executor = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while closing the Probe Object",e);//No I18N
        }
    }
    
    private byte[] createFileRequestObject() throws Exception{
        byte[] toRet = null;
        PPMObject ppmObject = new PPMObject();
        try {
            ppmObject.setId(500);
        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE,"Exception while creating file request object to Probe : " + probeName,excp);//No I18N
        }
        toRet = PPMObject.serializeObject(ppmObject);
        return toRet;
    }
    
    /**
     * Method to create the Send File Object to the remote host
     * @param frameSize
     * @param fileToDowload
     * @param isAPMServicePackRequest
     */
    private byte[] uploadPatch(int frameSize, String fileToDowload, boolean isAPMServicePackRequest){
        
        LOGGER.log(Level.INFO,"Sending the patch frameSize [ {0} ] fileToDowload [ {1} ] isAPMServicePackRequest [ {2} ]",new Object[]{frameSize, fileToDowload, isAPMServicePackRequest});//NO I18N
        byte[] patchData = null;
        
        try {
            File file = null;
            if(fileToDowload == null){
                LOGGER.log(Level.SEVERE,"File name is Null");//NO I18N
            } else{
                if(isAPMServicePackRequest) {
                    filePath = AppManagerUpgradeUtil.Constants.APM_PPM_DIR + File.separator + fileToDowload;
                    File apmPPMDir = new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR);
                    file = new File(filePath);
                    // Comparing canonical paths resolves .. segments and links, so a name such as
                    // ../x that leaves the directory is refused and filePath is cleared before the
                    // throw.
                    if (!file.getCanonicalPath().startsWith(apmPPMDir.getCanonicalPath()+ File.separator)) {
                        filePath = null;
                        throw new Exception("Request denied due to an invalid file path for downloading the APM Plugin service pack.");
                    }
                } else {
                    filePath = UpgradeManagerConstants.UM_DIR + File.separator + fileToDowload;
                    File ppmDir = new File(UpgradeManagerConstants.UM_DIR);
                    file = new File(filePath);
                    if (!file.getCanonicalPath().startsWith(ppmDir.getCanonicalPath()+ File.separator)) {
                        filePath = null;
                        throw new Exception("Request denied due to an invalid file path for downloading the ITOM service pack.");
                    }
                }
                PPMObject ppmObject = new PPMObject();
                ppmObject.setId(700);
                Properties p = new Properties();
                
                // A missing file still gets a 700 reply carrying only fileStatus, and filePath
                // stays set.
                if(!file.exists()){
                    LOGGER.log(Level.SEVERE,"File not found");//NO I18N
                    p.setProperty("fileStatus","FILE NOT FOUND");//NO I18N
                } else{
                    long fileSize = file.length();
                    if(frameSize < bufferSize){
                        bufferSize = frameSize;
                    }
                    // The division is on longs, so the round sees an already truncated quotient; a
                    // 120000-byte file with 51200-byte frames gives 2, and since 2*51200 is
                    // 102400, short of 120000, 3 frames are reported.
                    long tempLong = Math.round((double)(fileSize / bufferSize));
                    long numOfFrames = tempLong;
                    if(fileSize > (tempLong * bufferSize)){
                        numOfFrames = numOfFrames + 1;//number of frames to send
                    }
                    
                    p.setProperty("fileStatus","FILE FOUND");//NO I18N
                    p.setProperty("fileSize",String.valueOf(fileSize));//NO I18N
                    p.setProperty("numOfFrames",String.valueOf(numOfFrames));//NO I18N
                    p.setProperty("bufferSize",String.valueOf(bufferSize));
                    p.setProperty("fileName", fileToDowload);//No I18N
                    
                }
                // The Properties go in as a nested serialized payload that getObject unpacks.
                ppmObject.setBytes(p);
                
                patchData = PPMObject.serializeObject(ppmObject);
                ppmObject = null;
            }
        } catch (Exception excp) {
            
            LOGGER.log(Level.SEVERE,"Exception while creating file object for the PPM to Probe : " + probeName,excp);//No I18N
        }
        return patchData;
    }
    
    /**
     * Method to the send the frame (byte[]) to the Remote Host from the 'FileStream'
     * @param filePos
     */
    private byte[] uploadNextFrame(long filePos){
        
        byte[] nextFrameData = null;
        long remLength;
        int length = 0;
        byte datas[] = null;
        RandomAccessFile raf = null;
        
        try {
            // filePath is null until a 600 request passes the path check, and again after close or
            // a rejected path.
            if (filePath == null) {
                LOGGER.log(Level.SEVERE, "PPMProvider.uploadNextFrame() :: Request denied due to a null file path");//No I18N
                return null;
            }
            String file = new File(filePath).getCanonicalPath();
            String opmSPFilePath = new File(UpgradeManagerConstants.UM_DIR).getCanonicalPath();
            String apmSPFilePath = new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR).getCanonicalPath();
            // The path is checked again against both allowed directories because an 800 request
            // carries only an offset and relies on the filePath kept from the 600 step.
            if (!(file.startsWith(opmSPFilePath+ File.separator) || file.startsWith(apmSPFilePath+ File.separator))) {
                LOGGER.log(Level.SEVERE, "PPMProvider.uploadNextFrame() :: Request denied due to an invalid file path");//No I18N
                filePath = null;
                return null;
            }
            raf = new RandomAccessFile(filePath,"r");
            raf.seek(filePos);
        } catch(Exception fnfe){
            LOGGER.log(Level.SEVERE,"Exception while reading the file ",fnfe);//No I18N
            return null;
        }
        
        try {
            // Each frame is bufferSize bytes except the last; with a 120000-byte file and
            // 51200-byte frames, offset 102400 gives a 17600-byte final frame, and an offset past
            // the end gives a negative size that throws and returns null.
            remLength = raf.length() - filePos;//remaining bytes from the file position
            if(remLength > bufferSize){
                length = bufferSize;
                datas = new byte[length];
                
            }else{
                length = (int)remLength;
                datas = new byte[length];
            }
            
            raf.read(datas);
            PPMObject ppmObject = new PPMObject();
            ppmObject.setData(datas);
            ppmObject.setId(900);
            nextFrameData = PPMObject.serializeObject(ppmObject);
            datas = null;
        }catch (Exception excp) {
            
            LOGGER.log(Level.SEVERE,"Exception while sending PPM Object (File as bytes) to Probe : " + probeName,excp);//No I18N
        } finally {
            try {
                raf.close();
            } catch (Exception e) { }
        }
        return nextFrameData;
    }
    
    /**
     * Method to check the Probe last contact time and close the session
     * if it didn't contact the Central for a minute and its download is completed
     */
    private void checkAndCloseObject(){
        
        // Closes only when the last request is over a minute old and the stored PRIMARY status for
        // this probe is 1800 or more; an idle session below that status keeps being checked every
        // two minutes.
        if(System.currentTimeMillis() > lastContactTime + ONE_MINS){
            LOGGER.log(Level.INFO,"Closing the Probe - {0} session since it didn't contact the central for 1 minute",probeName);//NO I18N
            try {
                Properties props = UpgradeManagerUtil.getInstance().getUMDetailsForID(probeID, "PRIMARY");//NO I18N
                if(props != null && props.containsKey("STATUS") && Integer.parseInt(String.valueOf(props.get("STATUS"))) >= 1800) {//NO I18N
                    LOGGER.log(Level.INFO, "Going to close the session as the status is greater than DOWNLOAD_COMPLETED");
                    // This runs on the executor's own thread, so the shutdownNow in close
                    // interrupts this same thread.
                    close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while closing the Object", e);
            }
        }
    }

    /**
     * Returns the value from the last 600 request, or an empty string before one arrives.
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    public String getDownloadFileName() {
        return fileName;
    }
}
