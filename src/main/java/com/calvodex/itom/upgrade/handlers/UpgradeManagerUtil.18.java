package com.calvodex.itom.upgrade.handlers;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.fos.FOSConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.PdfEventHelper;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * Shared by all instances and null until set, so callers must treat null and empty the same.
     */
    private static List<Properties> failoverProperties = null;
    
    /**
     * Runs the update once and, on any exception, once more with a newly fetched connection. If
     * the second attempt also fails, the exception is rethrown. The count returned comes from
     * whichever attempt succeeded.
     */
    private int executeUpdateWithRetry(String query, Object... params) throws Exception {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.executeUpdateWithRetry() :: Executing update with retry :: Query [ {0} ]", query);
        int updateCount = 0;
        try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            setParameters(preparedStatement, params);
            updateCount = NmsUtil.relapi.executeUpdate(preparedStatement);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.executeUpdateWithRetry() :: Exception while executing update, retrying with a new connection ", e);
            try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                setParameters(preparedStatement, params);
                updateCount = NmsUtil.relapi.executeUpdate(preparedStatement);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.executeUpdateWithRetry() :: Exception while retrying update execution ", ex);
                throw ex;
            }
        }
        return updateCount;
    }

    public void updateLastServingProbesDetails(Properties props) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Going to update the last serving probe details with properties [ {0} ]", props);
        try {
            if(props == null) {
                LOGGER.log(Level.WARNING, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Properties is either null or empty. Hence, skipping update.");
                return;
            }
            // A missing count means zero entries, so an empty Properties updates nothing. A
            // non-numeric count throws and is only logged.
            String countStr = props.getProperty("LAST_SERVING_PROBE_COUNT", "0");
            int count = Integer.parseInt(countStr);
            String sql = "UPDATE FailOverDetails SET STATUS = ? WHERE ID = ? AND HOSTNAME = ?";
            for (int i = 0; i < count; i++) {
                String hostname = props.getProperty("LAST_SERVING_PROBE_" + i + "_HOSTNAME", "");
                String lastServingStatus = props.getProperty("LAST_SERVING_PROBE_" + i + "_STATUS", "");
                // Every entry uses the same top-level ProbeID. A missing or non-numeric ProbeID
                // throws here, which ends the loop in the outer catch, and only entries already
                // written stay updated.
                long probeId = Long.parseLong(props.getProperty("ProbeID", ""));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Updating STATUS to [{0}] for PROBEID [{1}] and HOSTNAME [{2}]", 
                    new Object[]{lastServingStatus, probeId, hostname});
                executeUpdateWithRetry(sql, new Object[]{lastServingStatus, probeId, hostname});
                // This is reached only after the update returns without throwing, so the cache
                // never gets ahead of a failed write.
                updateLastProbeServingDetailsCache(probeId, hostname, lastServingStatus);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Exception occurred while updating last serving probe details ", e);
        }
    }

    /**
     * Returns false to block the upgrade. Only DOWN nodes can block. Under selective upgrade,
     * unselected nodes are ignored, and a node may be skipped only when both the global and the
     * per-node skip flags are set. Any exception also blocks.
     */
    public boolean preValidateCommunication() {
        boolean status = true;
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Going to check the communication status before starting the upgrade");
            this.performUpgradeManagerDBSync();
            // Reads the shared static list after the sync call, so this check sees whatever that
            // sync left there.
            List<Properties> currentUMDetails = failoverProperties;
            if(currentUMDetails == null || currentUMDetails.isEmpty()) {
                // With no known servers there is nothing to block on.
                return true;
            }
            boolean canSkip = canSkipProbeUpgrade();
            boolean isSelective = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());
            for( Properties properties : currentUMDetails) {
                String serverStatus = getString(properties.get("SERVERSTATUS"));
                if(!"DOWN".equalsIgnoreCase(serverStatus)) {
                    continue;
                }
                if(isSelective && !isSelectedForUpgrade(getLong(properties.get("ID")))) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Ignoring down node not selected for upgrade [ {0} ]", properties);
                    continue;
                }
                // A missing flag becomes the string "null", which parses as false, so the node is
                // treated as not skippable.
                boolean isSkipEnabledForNode = Boolean.parseBoolean(String.valueOf(properties.get("UPGRADESKIPENABLED")));
                if(canSkip && isSkipEnabledForNode) {
                    continue;
                }    
                status = false;
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Blocking upgrade due to non-skippable down node [ {0} ]", properties);
                break;
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.preValidateCommunication() :: Exception while validating the communication status :: ", e);
            status = false;
        } 
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Communication validation status [ {0} ]", status);
        return status;
    }

    public void syncCurrentUMDetails(Long contextID) {
        try {
            // The master status is fetched once and shared by every probe's message.
            List<String> ppmStatus = getMasterStatus();
            for( Properties serverProps : getCurrentUMDetails() ) {
                Properties probeStatus = new Properties();
                probeStatus.put("SERVERMODE", serverProps.getProperty("SERVERMODE", ""));
                probeStatus.put("ppmStatus", ppmStatus);
                // A missing PROBEID parses "null" and throws, which stops the remaining probes in
                // the outer catch.
                long probeId = Long.parseLong(String.valueOf(serverProps.get("PROBEID")));
                // A null contextID sends status for every probe; otherwise only the matching probe
                // is sent.
                if(contextID != null && probeId != contextID) {
                    continue;
                }
                this.sendStatusToUI(serverProps, probeStatus, probeId);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncCurrentUMDetails() :: Exception occurred while syncing current UM details :: ", e);
        }
    }

    private void resetFileSyncStatusForRetry() {
        try {
            File fileSyncFailurePropFile = new File(PureUtils.rootDir + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE);
            if (fileSyncFailurePropFile.exists()) {
                Properties fileSyncProps = new Properties();
                try (FileInputStream fis = new FileInputStream(fileSyncFailurePropFile)) {
                    fileSyncProps.load(fis);
                }
                // Only the value 100 is rewritten to 1. Any other value, a missing key (read as 0)
                // or a missing file leaves the file untouched.
                int currentStatus = Integer.parseInt(fileSyncProps.getProperty("fos.filesync.reSyncStatus", "0"));
                if(currentStatus == 100) {
                    fileSyncProps.setProperty("fos.filesync.reSyncStatus", String.valueOf(1));
                    // Rewrites the whole file with the loaded keys plus the changed one.
                    // Properties.store does not keep comments that were in the original file.
                    try (FileOutputStream fos = new FileOutputStream(fileSyncFailurePropFile)) {
                        fileSyncProps.store(fos, "Reset status to RETRY_MIRRORING for resync retry");
                    }
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.resetFileSyncStatusForRetry() :: Status reset from RESYNC_FAILED to YET_TO_START");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.resetFileSyncStatusForRetry() :: Exception occurred while resetting file sync status for retry ", e);
        }
    }

    public String exportUMDetailsAsPDF() {
        String fileName = null;
        try {
            List<Properties> currentUMDetails = getCurrentUMDetails();
            if(currentUMDetails == null || currentUMDetails.isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: Server details are not available to export the report. Hence, skipping the export.");
                return null;
            }
            // PROBEID is compared as text, so "10" sorts before "9". This sorts the list returned
            // by getCurrentUMDetails in place.
            currentUMDetails.sort(Comparator
                .comparing( (Properties properties ) -> 
                     String.valueOf(properties.get("PROBEID"))
                )
                .thenComparing(
                    (Properties properties) -> 
                        String.valueOf(properties.get("SERVERSTATUS"))
                )
            );
            String reportName = "UMDetails_" + System.currentTimeMillis() + ".pdf";
            fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + reportName;
            // The path is checked before anything is written, and a failed check returns null with
            // no file created.
            if (!ReportUtil.getInstance().checkLFI(fileName, "Temp Reports")) {
                LOGGER.log(Level.WARNING, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: File path doesn't match with directory path");
                return null;
            }
            List<String> masterStatus = getMasterStatus();
            // When any probe upload failed, the last column shows Description instead of the
            // plugin build number, in both the header and the rows.
            boolean showDescription = masterStatus.contains("any_probe_upload_failed");
            PDFUtil pdfUtil = new PDFUtil();
            Document pdfDoc = new Document(PageSize.A3, 10, 10, 40, 20);
            PdfWriter writer = PdfWriter.getInstance(pdfDoc, new FileOutputStream(fileName));
            writer.setPageEvent(new PdfEventHelper(pdfDoc, pdfUtil.getPDFFont(), pdfUtil.getPDFHeaderFont(), pdfUtil.getHeaderFontStyle(), "Upgrade Manager Report"));
            pdfDoc.open();
            BaseFont bFont = pdfUtil.getPDFFont();
            BaseFont boldBFont = pdfUtil.getPDFHeaderFont();
            int boldStyle = pdfUtil.getHeaderFontStyle();
            float tableWidth = 90f;
            Color cellBorder = new Color(218, 222, 224);
            Font subGridHeaderFont = new Font(boldBFont, 8.5f, boldStyle, new Color(49, 46, 46));
            Font subGridValueFont = new Font(bFont, 8.5f, Font.NORMAL, new Color(49, 46, 46));
            Font remarkValueFont = new Font(bFont, 8f, Font.ITALIC, new Color(80, 80, 90));
            Color subGridHeaderBg = new Color(224, 228, 235);
            Color rowEvenBg = new Color(248, 249, 250);
            Color rowOddBg = new Color(238, 241, 245);
            // Relative widths 17+20+9+9+11+14+20 add up to 100 across the seven header columns.
            PdfPTable overviewTable = createPDFTable(7, new int[]{17, 20, 9, 9, 11, 14, 20}, tableWidth, 10f, 15f);
            String[] overviewHeaders = {"Name", "Server", "Server Type", "Version", "Database Type", "Last Upgraded Time", showDescription ? "Description" : "Application Manager Plugin"};
            for (String hdr : overviewHeaders) {
                // Border 2 is Rectangle.BOTTOM, so header cells draw only a bottom rule.
                overviewTable.addCell(createPDFCell(hdr, subGridHeaderFont, subGridHeaderBg, cellBorder, 6f, 0.8f, 2, 1, Element.ALIGN_LEFT));
            }
            // The header row repeats on every page the table spans.
            overviewTable.setHeaderRows(1);

            int rowIndex = 0;
            for (Properties serverProps : currentUMDetails) {
                String probeName = String.valueOf(serverProps.getOrDefault("PROBEDISPLAYNAME", serverProps.getOrDefault("PROBENAME", "-")));
                String serverMode = String.valueOf(serverProps.getOrDefault("SERVERMODE", "-"));
                String serverStatus = String.valueOf(serverProps.getOrDefault("SERVERSTATUS", "-"));
                String hostUrl = String.valueOf(serverProps.getOrDefault("HOSTURL", "-"));
                int status = getInt(serverProps.get("STATUS"));
                String description = String.valueOf(serverProps.getOrDefault("DESCRIPTION", "-"));
                String remarks = String.valueOf(serverProps.getOrDefault("REMARKS", ""));
                String probeId = String.valueOf(serverProps.getOrDefault("PROBEID", "-1"));
                String buildVersion = String.valueOf(serverProps.getOrDefault("BUILD_VERSION", "-"));
                String dbType = String.valueOf(serverProps.getOrDefault("DBTYPE", "-"));
                String lastUpgradeTime = getFormattedLastUpgradeTime(String.valueOf(serverProps.getOrDefault("LASTUPGRADETIME", "-")));
                String pluginBuildNumber = String.valueOf(serverProps.getOrDefault("PLUGINBUILDNUMBER", "-"));
                Color rowBg = (rowIndex % 2 == 0) ? rowEvenBg : rowOddBg;
                rowIndex++;
                String[] rowValues = {probeName, hostUrl, serverStatus, buildVersion, dbType, lastUpgradeTime, showDescription ? description : pluginBuildNumber};
                for (String val : rowValues) {
                    overviewTable.addCell(createPDFCell(val, subGridValueFont, rowBg, null, 5.5f, 0, Rectangle.NO_BORDER, 1, -1));
                }
                List<Properties> failureDetails = decodeRemarksForReport(remarks, status, probeId, serverMode);
                if (failureDetails != null && !failureDetails.isEmpty()) {
                    // The row counter also advances for each failure block, so a block takes the
                    // next stripe colour and the following server row alternates against it. For
                    // example, server row 0 is even, its failures use index 1 (odd), and the next
                    // server row is index 2 (even).
                    rowBg = (rowIndex % 2 == 0) ? rowEvenBg : rowOddBg;
                    // Columns 1 and 5 are empty spacers that indent the three data columns inside
                    // the full-width row.
                    PdfPTable nested = createPDFTable(5, new int[]{3, 14, 43, 37, 3}, 100f, 0f, 0f);
                    nested.addCell(createPDFCell("", subGridHeaderFont, subGridHeaderBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                    for (String hdr : new String[]{"Error Code", "Error Message", "Solution"}) {
                        nested.addCell(createPDFCell(hdr, subGridHeaderFont, subGridHeaderBg, cellBorder, 5f, 0.8f, 2, 1, Element.ALIGN_LEFT));
                    }
                    nested.addCell(createPDFCell("", subGridHeaderFont, subGridHeaderBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                    for (Properties prop : failureDetails) {
                        String errorCode = prop.getProperty("ErrorCode", "");
                        String errorMessage = prop.getProperty("ErrorMessage", "");
                        String solution = prop.getProperty("Solution", "");
                        nested.addCell(createPDFCell("", remarkValueFont, rowBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                        for (String val : new String[]{errorCode, errorMessage, solution}) {
                            nested.addCell(createPDFCell(val, remarkValueFont, rowBg, rowBg, 4.5f, 0.4f, Rectangle.NO_BORDER, 1, -1));
                        }
                        nested.addCell(createPDFCell("", remarkValueFont, rowBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                    }
                    PdfPCell wrapCell = new PdfPCell(nested);
                    // Spans all overview columns so the failure block sits under its server row as
                    // one full-width row.
                    wrapCell.setColspan(overviewHeaders.length);
                    wrapCell.setPadding(0);
                    wrapCell.setBorder(Rectangle.NO_BORDER);
                    wrapCell.setBackgroundColor(rowBg);
                    overviewTable.addCell(wrapCell);
                    rowIndex++;
                }
            }
            pdfDoc.add(overviewTable);
            pdfDoc.close();
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: Consolidated PDF generated successfully at [ {0} ]", fileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: Exception while generating consolidated UM details report :: ", e);
            // Any failure after the name was built still returns null, so callers cannot get back
            // a path for a report that failed.
            fileName = null;
        }
        return fileName;
    }

    /**
     * Never returns null. The result is empty for blank or "null" remarks and for unlisted
     * statuses. On a decode failure it keeps whatever entries were added before the exception.
     * Statuses 700/750/775/800 and 3110 carry a Base64 serialized Properties under different list
     * keys, while 3800 carries a JSON array.
     */
    private List<Properties> decodeRemarksForReport(String remarks, int status, String probeId, String serverMode) {
        List<Properties> failureDetails = new ArrayList<>();
        try {
            if (remarks == null || remarks.isEmpty() || "null".equalsIgnoreCase(remarks)) {
                return failureDetails;
            }
            if (status == 700 || status == 750 || status == 800 || status == 775) {
                // The stored remarks have '+' replaced by '.', so it is restored before decoding;
                // without this, Base64 decoding rejects the '.' characters.
                String decoded = remarks.replaceAll("\\.", "+");
                byte[] data = Base64.getDecoder().decode(decoded);
                try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                    List<Properties> remarksList = (List<Properties>) ((Properties) ois.readObject()).get("healthCheckFailureList");
                    if (remarksList != null) {
                        for (Properties prop : remarksList) {
                            Properties entry = new Properties();
                            entry.put("ErrorCode", prop.getProperty("ErrorCode", ""));
                            entry.put("ErrorMessage", prop.getProperty("ErrorMessage", ""));
                            entry.put("Solution", prop.getProperty("Solution", ""));
                            failureDetails.add(entry);
                        }
                    }
                }
            } else if (status == 3110) {
                String decoded = remarks.replaceAll("\\.", "+");
                byte[] data = Base64.getDecoder().decode(decoded);
                try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                    List<Properties> remarksList = (List<Properties>) ((Properties) ois.readObject()).get("preCheckFailureList");
                    if (remarksList != null) {
                        for (Properties prop : remarksList) {
                            Properties entry = new Properties();
                            entry.put("ErrorCode", prop.getProperty("ErrorCode", ""));
                            entry.put("ErrorMessage", prop.getProperty("ErrorMessage", ""));
                            entry.put("Solution", prop.getProperty("Solution", ""));
                            failureDetails.add(entry);
                        }
                    }
                }
            } else if (status == 3800) {
                // JSON entries carry separate placeholder strings that getParsedString merges into
                // the message and the solution.
                JSONArray jsonArray = new JSONArray(remarks);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Properties entry = new Properties();
                    entry.put("ErrorCode", obj.optString("ErrorCode", ""));
                    entry.put("ErrorMessage", getParsedString(obj.optString("ErrorMessage", ""), obj.optString("ErrorPlaceHolders", "")));
                    entry.put("Solution", getParsedString(obj.optString("Solution", ""), obj.optString("SolutionPlaceHolders", "")));
                    failureDetails.add(entry);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.decodeRemarksForReport() :: Exception decoding remarks for probeId [ {0} ] serverMode [ {1} ]", new Object[]{probeId, serverMode});
        }
        return failureDetails;
    }

    /**
     * Column widths are relative. A width array whose length differs from numColumns makes
     * setWidths throw; that is logged, and the table keeps equal widths. A null or empty array
     * also leaves widths equal.
     */
    private static PdfPTable createPDFTable(int numColumns, int[] columnWidths, float widthPercentage, float spacingBefore, float spacingAfter) {
        PdfPTable table = new PdfPTable(numColumns);
        table.setWidthPercentage(widthPercentage);
        if (columnWidths != null && columnWidths.length > 0) {
            try {
                table.setWidths(columnWidths);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.createPDFTable() :: Exception while setting column widths", e);
            }
        }
        table.setSpacingBefore(spacingBefore);
        table.setSpacingAfter(spacingAfter);
        return table;
    }

    /**
     * A null bg or borderColor keeps the library default. Colspan 1 or less is not applied, and a
     * negative alignment keeps the default alignment.
     */
    private static PdfPCell createPDFCell(String text, Font font, Color bg, Color borderColor, float padding, float borderWidth, int border, int colspan, int horizontalAlignment) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        if (bg != null) {
            cell.setBackgroundColor(bg);
        }
        cell.setPadding(padding);
        if (borderColor != null) {
            cell.setBorderColor(borderColor);
        }
        cell.setBorderWidth(borderWidth);
        cell.setBorder(border);
        if (colspan > 1) {
            cell.setColspan(colspan);
        }
        if (horizontalAlignment >= 0) {
            cell.setHorizontalAlignment(horizontalAlignment);
        }
        return cell;
    }

    public void forwardFileSyncNotificationToCentral(int reSyncStatus, String standby) {
        try{
            Properties notiProperties = new Properties();
            notiProperties.setProperty("RE_SYNC_STATUS", String.valueOf(reSyncStatus));
            // Properties rejects a null value, so a null standby throws here and nothing is sent.
            notiProperties.setProperty("STANDBY_IP", standby);
            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = DataObjectUtil.getDataObject(notiProperties, true);
            dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            ITOMEEDataTransfer.getInstance().sendData("HA_RESYNC_STATUS_UPDATE", dObj, 614, null, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.forwardFileSyncNotificationToCentral() :: Exception while forwarding file sync notification to central",e);
        }
    }
}
