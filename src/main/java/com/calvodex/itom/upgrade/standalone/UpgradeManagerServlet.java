/*
 * Receives POSTs from probes on a central or reporting server, checks the probeName, probeID and
 * authKey headers against ProbeAuthenticationHandler, then dispatches on the requestType header.
 * Type 1 carries a serialized PPMObject: id 100 registers a fresh PPMProvider for the probe in the
 * shared static PPMProvider.probeHandlers map, and later ids are handed to that registered
 * provider, so a probe must send id 100 before any other type 1 message. Type 3 answers upgrade
 * retry checks. Type 2 goes to handleStatusRequest, which either stores an uploaded zip log or
 * records a Properties status object through UpgradeManagerUtil. Type 1 and type 3 replies are
 * framed as a four-byte length followed by that many bytes.
 */
package com.calvodex.itom.upgrade.standalone;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.upgrade.handlers.AppManagerUpgradeUtil;
import com.calvodex.itom.upgrade.handlers.PPMObject;
import com.calvodex.itom.upgrade.handlers.PPMProvider;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only doPost does any work; the status handling is a private helper reached through requestType
 * 2.
 */
public class UpgradeManagerServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * Every GET is answered with 401 whatever the request holds, so probes can use this endpoint
     * only through POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The role check runs before any header is read, so a server that is neither role 1 nor a
        // reporting server rejects the request with 401 without attempting authentication.
        if(NmsUtil.getServerRole() == 1 || NFAEEUtil.getInstance().isReportingServer()) {
            response.setContentType("text/plain");

            // Only these three headers are required here. A non-numeric probeID makes
            // Long.parseLong throw outside the try block below, so that exception propagates to
            // the container.
            if(request.getHeader("probeName") != null && request.getHeader("probeID") != null && request.getHeader("authKey") != null) {
                String probeName = request.getHeader("probeName");
                long probeID = Long.parseLong(request.getHeader("probeID"));
                String authKey = request.getHeader("authKey");
                String requestType = request.getHeader("requestType");

                // Authentication uses only the probe ID and auth key; probeName is logged but
                // plays no part in the check.
                boolean isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(probeID, authKey);

                if(!isValidRequest) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
                    LOGGER.log(Level.SEVERE, "An unauthenticated access by region :: {0} host Name :: {1}", new Object[]{probeName, request.getRemoteHost()});
                } else {
                    // The name arrives URL-encoded and is decoded only after authentication, so
                    // the rejection log above records the raw header value.
                    if(probeName != null) {
                        probeName = URLDecoder.decode(probeName, "UTF-8");
                    }


                    DataOutputStream dos = null;
                    try {
                        // Type 1 reads one PPMObject from the body and replies with a
                        // length-prefixed byte array built either here or by the probe's provider.
                        if(requestType.equals("1")) {
                            LOGGER.log(Level.INFO,"Received PPM download request from probe :: [ {0} ] :: probeID :: [ {1} ]", new Object[]{probeName, probeID});

                            PPMObject ppmObject = PPMObject.deSerializeObject(request.getInputStream());
                            int requestId = ppmObject.getId();
                            byte[] responseData = null;

                            // Id 100 opens a session. Any provider already stored under this probe
                            // ID is closed before the new one replaces it, so the map keeps one
                            // provider per probe. The reply is a PPMObject with id 200.
                            if(requestId == 100) {
                                PPMProvider reqHandler = new PPMProvider(request.getRemoteHost(), probeName, probeID);
                                if(PPMProvider.probeHandlers.containsKey(probeID)) {
                                    PPMProvider probeObj = (PPMProvider) PPMProvider.probeHandlers.get(probeID);
                                    probeObj.close();
                                }
                                PPMProvider.probeHandlers.put(probeID, reqHandler);
                                response.setStatus(HttpServletResponse.SC_OK);

                                PPMObject sendPPMObject = new PPMObject();
                                sendPPMObject.setId(200);
                                responseData = PPMObject.serializeObject(sendPPMObject);
                            } else {
                                // Any other id goes to the provider stored by an earlier id 100
                                // message from the same probe ID, and that provider builds the
                                // reply bytes.
                                PPMProvider centralPPMHandler = (PPMProvider) PPMProvider.probeHandlers.get(probeID);
                                responseData = centralPPMHandler.process(ppmObject);
                            }
                            // A null reply is sent as length 0 with no payload, so the probe can
                            // always read the length prefix. For example, a 37-byte serialized
                            // object goes out as the int 37 in four big-endian bytes, followed by
                            // the 37 bytes.
                            int length = 0;

                            if(responseData != null) {
                                length = responseData.length;
                            } else {
                                responseData = new byte[0];
                            }

                            dos = new DataOutputStream(response.getOutputStream());
                            dos.writeInt(length);
                            dos.flush();
                            dos.write(responseData);
                            dos.flush();
                        } else if(requestType.equals("2")) {
                            // The status path writes no length-prefixed reply; its response is
                            // only the status code or an error.
                            handleStatusRequest(request, response);
                        } else if(requestType.equals("3")) {
                            PPMObject ppmObject = PPMObject.deSerializeObject(request.getInputStream());
                            int requestId = ppmObject.getId();
                            byte[] responseData = null;

                            // Only id 1100 can produce a reply, and only when UpgradeManagerUtil
                            // reports that a retry applies to this probe. Otherwise responseData
                            // stays null and the probe receives just a zero length.
                            if(requestId == 1100) {
                                LOGGER.log(Level.INFO,"Received upgrade retry request from probe :: [ {0} ] :: probeID :: [ {1} ]", new Object[]{probeName, probeID});

                                if(UpgradeManagerUtil.getInstance().checkForProbeUpgradeRetry(probeID)) {
                                    response.setStatus(HttpServletResponse.SC_OK);

                                    PPMObject sendPPMObject = new PPMObject();
                                    sendPPMObject.setId(1200);
                                    responseData = PPMObject.serializeObject(sendPPMObject);
                                }
                            }
                            // Uses the same framing as type 1, so a probe can parse both reply
                            // kinds the same way.
                            int length = 0;

                            if(responseData != null) {
                                length = responseData.length;
                            } else {
                                responseData = new byte[0];
                            }

                            dos = new DataOutputStream(response.getOutputStream());
                            dos.writeInt(length);
                            dos.flush();
                            dos.write(responseData);
                            dos.flush();
                        }
                    } catch(Exception e) {
                        // Failures in any branch are only logged here and no error status is set,
                        // so anything already written stays as the response.
                        LOGGER.log(Level.SEVERE, "Exception occurred while processing the request from probe :: ", e);
                    } finally {
                        try {
                            // dos is still null for type 2, or when a branch failed before the
                            // stream was opened, so the close is skipped in those cases.
                            if(dos != null) {
                                dos.close();
                            }
                        } catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while closing the DataOutputStream :: ", e);
                        }
                    }
                }
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Parameters missing");
                LOGGER.log(Level.SEVERE, "Parameters missing for Incoming request from host Name :: {0}", new Object[]{request.getRemoteHost()});
            }
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
            LOGGER.log(Level.SEVERE, "Unauthorised product access for Incoming request from host Name :: {0}", request.getRemoteHost());
        }
    }

    /**
     * Handles a type 2 body in one of two forms, chosen by content type and filename. The first is
     * a zip upload saved to disk; the second is a serialized Properties status object recorded in
     * the upgrade details.
     */
    private void handleStatusRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");

        String contentType = request.getContentType();
        String probeName = request.getHeader("probeName");
        String fileName = request.getHeader("filename");

        if(probeName != null) {
            probeName = URLDecoder.decode(probeName, "UTF-8");
        }

        // A missing or blank filename sends the body to the Properties branch even when the
        // content type is application/zip.
        if("application/zip".equals(contentType) && fileName != null && !fileName.trim().equals("")) {
            // The build number comes from UpgradeManagerUtil's PPM build properties, defaulting to
            // an empty string when the key is absent.
            String buildNo = UpgradeManagerUtil.getInstance().getPPMBuildNo().getProperty("BUILD_NUMBER", "");

            String failedProbeLog = UpgradeManagerConstants.PROBE_UMLOG_DIR + buildNo + File.separator + probeName;
            String zipFileName = failedProbeLog + File.separator + fileName;
            // Both paths are made canonical, so any .. segments or links in probeName or fileName
            // are resolved before the prefix test. Appending the separator to the directory stops
            // a sibling directory whose name merely begins with the same text from matching.
            String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
            String canonicalDestinationDirPath = new File(UpgradeManagerConstants.UM_LOGS_DIR).getCanonicalPath();

            if(canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                File dir = new File(failedProbeLog);
                // The result of mkdirs is not checked. If the folder cannot be created, the
                // FileOutputStream below throws and the catch logs the failure.
                dir.mkdirs();

                try(
                        InputStream in = request.getInputStream();
                        FileOutputStream fos = new FileOutputStream(zipFileName)
                        ) {
                    // Copies the body in 10,000-byte chunks. Writing only the i bytes actually
                    // read keeps a short final read from adding stale bytes from the previous
                    // chunk.
                    byte[] bytes = new byte[10000];
                    int i;

                    while((i = in.read(bytes)) != -1) {
                        fos.write(bytes, 0 , i);
                    }
                    fos.flush();
                } catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while saving the upgrade failure log of [ {0} ]", probeName);
                    LOGGER.log(Level.SEVERE, "Exception :: ", e);
                } finally {
                    // Old log folders are cleaned up after every upload attempt, whether it
                    // succeeded or not.
                    UpgradeManagerUtil.getInstance().cleanupOldProbeUMLogFolders();
                }
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
                LOGGER.log(Level.SEVERE, "The file name is vulnerable for Incoming request from probe :: {0} :: fileName :: {1}", new Object[]{probeName, fileName});
            }
        } else {
            ITOMObjectInputStream ois = null;
            try {
                ois = new ITOMObjectInputStream(request.getInputStream());
                // The stream is given these five class names through setClassName, which happens
                // before readObject is called.
                String[] classNames = new String[5];
                classNames[0] = Properties.class.getName();
                classNames[1] = Integer.class.getName();
                classNames[2] = Number.class.getName();
                classNames[3] = Timestamp.class.getName();
                classNames[4] = Long.class.getName();
                ois.setClassName(classNames);

                Object object = ois.readObject();
                // A body that is not a Properties object fails the cast and lands in the catch,
                // which sends 500 if the response is not yet committed.
                Properties statusProp = (Properties) object;

                // A missing STATUS is recorded as 500, and a non-numeric one throws
                // NumberFormatException into the catch. Missing DESCRIPTION and REMARKS become
                // empty strings, and a missing SERVERMODE becomes PRIMARY.
                int status = statusProp.getProperty("STATUS") == null ? 500 : Integer.parseInt(statusProp.getProperty("STATUS"));
                String desc = statusProp.getProperty("DESCRIPTION") == null ? "" : statusProp.getProperty("DESCRIPTION");
                String remarks = statusProp.getProperty("REMARKS") == null ? "" : statusProp.getProperty("REMARKS");
                String serverMode = statusProp.getProperty("SERVERMODE") == null ? "PRIMARY" : statusProp.getProperty("SERVERMODE", "PRIMARY");
                String buildNumber = statusProp.getProperty("BUILD_NUMBER");
                String buildVersion = statusProp.getProperty("BUILD_VERSION");
                String apmPluginBuildNumber = statusProp.getProperty("PLUGINBUILDNUMBER");

                // A non-empty LAST_SERVING_PROBE_COUNT makes this a serving-probes update, so no
                // upgrade status or build details are written for it.
                if(!statusProp.getProperty("LAST_SERVING_PROBE_COUNT", "").isEmpty()) {
                    LOGGER.log(Level.INFO, "Received last serving probes details update request from probe :: [ {0} ] :: serverMode :: [ {1} ] :: status details :: [ {2} ]", new Object[] {probeName, serverMode, statusProp});

                    UpgradeManagerUtil.getInstance().updateLastServingProbesDetails(statusProp);
                } else {
                    LOGGER.log(Level.INFO, "Received upgrade status update request from probe :: [ {0} ] :: serverMode :: [ {1} ] :: status details :: [ {2} ]", new Object[] {probeName, serverMode, statusProp});

                    if(ITOMDeltaAgentUtil.isPrevUpgradeEmergency()) {
                        // The probeID header is parsed again only when the previous upgrade was an
                        // emergency; doPost has already parsed the same header as a long.
                        long probeID = Long.parseLong(request.getHeader("probeID"));
                        ITOMDeltaAgentUtil.updateEmergencyPatchAuditFromProbeStatus(probeID, status);
                    }

                    UpgradeManagerUtil.getInstance().updateUMDetails(probeName, serverMode, status, desc, remarks);

                    // Build details are written only when both the number and the version are
                    // non-blank, and both are trimmed first. For example, " 1234 " with " 12.5" is
                    // stored as "1234" and "12.5".
                    if(buildNumber != null && !buildNumber.trim().isEmpty() && buildVersion != null && !buildVersion.trim().isEmpty()) {
                        UpgradeManagerUtil.getInstance().updateBuildDetailsInDB(probeName, serverMode, buildNumber.trim(), buildVersion.trim());
                    }

                    // The plugin build number is checked and stored on its own, whether or not the
                    // main build details were written.
                    if(apmPluginBuildNumber != null && !apmPluginBuildNumber.trim().isEmpty()) {
                        AppManagerUpgradeUtil.getInstance().updateBuildDetailsInDB(probeName, serverMode, apmPluginBuildNumber.trim());
                    }
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while reading the status update request from probe :: ", e);
                // sendError would throw IllegalStateException on a committed response, so it is
                // skipped in that case.
                if(!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while processing the status update.");
                }
            } finally {
                try {
                    if(ois != null) {
                        ois.close();
                    }
                } catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while closing the ITOMObjectInputStream :: ", e);
                }
            }
        }
    }
}
