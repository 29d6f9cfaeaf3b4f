/*
 * Manages the secure-uninstall setting for agents, kept in the MonAgentSecurityDetails row whose
 * MODULE is AGENT_UNINSTALL. updateAgentAccessProtection is the entry point: it adds, updates or
 * disables that row, emails the active password to recipients parsed from the row's MAILTOSEND
 * value, then refreshes shared state and asks every agent to reload its server config. The shared
 * state is the MonAgentAPCache entry, AgentRequestHandler.agentSettingsCache and
 * AgentConstants.isAgentAccessProtectionEnabled. getAgentUID serves the key from that cache and
 * falls back to the table on a miss. Each outcome of an update writes an audit entry through
 * logAudit.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static-only helper, with a private constructor so it is never instantiated.
 */
public final class AgentSecurityUtil {

    @SuppressWarnings("removal")
    private AgentSecurityUtil() {
    }

    /**
     * Returns true only when the row exists and its IS_ENABLED value is true; a missing row and a
     * swallowed read error both come back as null here, so both report false.
     */
    public static boolean loadAgentAccessProtectionStatus() {
        // loads the current status of agent secure uninstall setting from db
        Object isEnabled = AgentSecurityUtil.getDataFromAgentSecurityTable("IS_ENABLED", "AGENT_UNINSTALL");
        return isEnabled != null && (boolean) isEnabled;
    }

    /**
     * Returns the localized result text and reports success through retVal. Callers should pass
     * retVal holding false, because the mail, cache and agent-notify steps run only when it reads
     * true, and no branch resets it first. The two empty-password exits return early after writing
     * their own audit entry, so they skip the shared steps at the end.
     */
    @SuppressWarnings("removal")
    public static String updateAgentAccessProtection(String password, final boolean isSecureUninstall, AtomicBoolean retVal) {

        String retMsg = null;
        UpdateQuery passwordinfoUpdate;
        Criteria updateCriteria;
        try {
            if (isSecureUninstall) {
                // An empty password is treated the same as a missing one
                boolean isPasswordNull = password == null || "".equals(password);

                // SUPER_ADMIN is kept only when no row exists yet; otherwise it is replaced by the
                // row's MAILTOSEND value.
                String mailType = "SUPER_ADMIN";
                Iterator<Row> passwordItr;
                DataObject passwordDO = getAgentAccessProtectionData();
                // Stays empty unless a row is found. It is read again when no password was passed,
                // so the stored key is what gets mailed and cached.
                String passwordInDB = "";
                if (passwordDO != null && !passwordDO.isEmpty()) {
                    passwordItr = passwordDO.getRows("MonAgentSecurityDetails");
                    if (passwordItr.hasNext()) {
                        final Row passwordRow = passwordItr.next();
                        passwordInDB = passwordRow.getString("KEY");
                        mailType = passwordRow.getString("MAILTOSEND");
                        // Trace: the row is enabled with KEY "abc". Passing "abc" fails this test
                        // and takes the final else, with no write. Passing "xyz" rewrites KEY and
                        // LASTREGENERATEDTIME. Passing null with a stored key also takes the final
                        // else.
                        if (!isPasswordNull && (!passwordRow.getBoolean("IS_ENABLED") || passwordInDB == null || !passwordInDB.equals(password))) {
                            // Pwd specified to be enabled && (pwd currently not enabled || pwd in DB is
                            // different from the specified pwd). Update As Password
                            passwordinfoUpdate = new UpdateQueryImpl("MonAgentSecurityDetails");
                            passwordinfoUpdate.setUpdateColumn("IS_ENABLED", true);
                            passwordinfoUpdate.setUpdateColumn("KEY", password);
                            passwordinfoUpdate.setUpdateColumn("LASTREGENERATEDTIME", System.currentTimeMillis());
                            updateCriteria = new Criteria(new Column("MonAgentSecurityDetails", "MODULE"),
                                    "AGENT_UNINSTALL", 0);
                            passwordinfoUpdate.setCriteria(updateCriteria);
                            DataAccess.update(passwordinfoUpdate);
                            retMsg="webclient.audit.agent.uid.update";
                            AgentLogger.printLog(1, "[AgentAccessProtection] :: Password for Secure Uninstall is updated for OpManager Windows Agents!!");
                        } else if (isPasswordNull && (passwordInDB == null || "".equals(passwordInDB))) {
                            // Row is present without a pwd and pwd specified is null. Report error
                            retMsg = NmsUtil.GetString("webclient.audit.agent.uid.add.password.empty");
                            logAudit("webclient.audit.agent.uid.add.update", retMsg);
                            AgentLogger.printErr(1, "[AgentAccessProtection] :: Cannot enable Password protected Secure Uninstall for OpManager Windows Agents as the provided password is empty!!");
                            return retMsg;
                        } else {
                            // No pwd specified, or pwd is already enabled AND pwd in DB is same
                            // as the specified pwd. Skip the pwd update step and enable secure uninstall.
                            retMsg = "webclient.audit.agent.uid.update.password.same";
                            AgentLogger.printLog(1, "[AgentAccessProtection] :: Password for Secure Uninstall is same as the existing one for OpManager Windows Agents, hence not updated!!");
                        }
                        // Set for both the update and the unchanged branches, so either one mails
                        // the password and refreshes the caches.
                        retVal.set(true);
                    }
                } else {
                    if (isPasswordNull) {
                        // No row is present and pwd specified is null. Report error
                        retMsg = NmsUtil.GetString("webclient.audit.agent.uid.add.password.empty");
                        logAudit("webclient.audit.agent.uid.add.update", retMsg);
                        AgentLogger.printErr(1, "[AgentAccessProtection] :: Cannot enable Password protected Secure Uninstall for OpManager Windows Agents as the provided password is empty!!");
                        return retMsg;
                    } else {
                        // No row is present & pwd specified is there. Add row.
                        DataObject addPasswordInfo = DataAccess.constructDataObject();
                        Row addPasswordRow = new Row("MonAgentSecurityDetails");
                        addPasswordRow.set("KEY", password);
                        addPasswordRow.set("IS_ENABLED", true);
                        addPasswordRow.set("MODULE", "AGENT_UNINSTALL");
                        addPasswordRow.set("MAILTOSEND", "SUPER_ADMIN");
                        addPasswordRow.set("LASTREGENERATEDTIME", System.currentTimeMillis());
                        addPasswordInfo.addRow(addPasswordRow);
                        DataAccess.add(addPasswordInfo);
                        retMsg = "webclient.audit.agent.uid.add";
                        retVal.set(true);
                        AgentLogger.printLog(1, "[AgentAccessProtection] :: Password protected Secure Uninstall enabled for OpManager Windows Agents!!");
                    }
                }
                // Send the password to the configured recipients
                if (retVal.get()) {
                	// With no password given, the stored key is put in its place, so the mail, and
                	// the cache update further on, use the password already in force.
                	if(isPasswordNull) {
                		password = passwordInDB;
                	}
                    sendMail(mailType, password);
                    AgentLogger.printLog(1, "[AgentAccessProtection] :: Password protected Secure Uninstall enabled for OpManager Windows Agents!!");
                }
                passwordInDB=null;
            } else {
                // secure uninstall is disabled. Call update query in DB. Pwd is also reset
                passwordinfoUpdate = new UpdateQueryImpl("MonAgentSecurityDetails");
                passwordinfoUpdate.setUpdateColumn("IS_ENABLED", false);
                passwordinfoUpdate.setUpdateColumn("KEY", "");
                updateCriteria = new Criteria(new Column("MonAgentSecurityDetails", "MODULE"), "AGENT_UNINSTALL", 0);
                passwordinfoUpdate.setCriteria(updateCriteria);
                DataAccess.update(passwordinfoUpdate);
                retVal.set(true);
                AgentLogger.printLog(1, "[AgentAccessProtection] :: Password protected Secure Uninstall disabled for OpManager Windows Agents!!");
                retMsg = "webclient.audit.agent.uid.disabled";
            }
            // Successfully added to DB. Update cache, update agent settings in agents
            if (retVal.get()) {
                updateAgentAPPropsInCache(isSecureUninstall, password);
                Properties requestDetails = new Properties();
                requestDetails.setProperty("REQUEST_TYPE", "SERVER_CONFIG_UPDATE");
                AgentUtil.sendRequestToAllAgents(requestDetails, 1);
            }

        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentAccessProtection] :: Error while updating the Agent Access Protection settings!!", e);
            retVal.set(false);
            retMsg = "jsp.xmlhttp.AjaxResponse.ErrorWhileProcessing";
        }
        // Both the audit entry and the return value resolve retMsg as a resource key. The
        // early-return paths store text that is already resolved.
        logAudit("webclient.audit.agent.uid.add.update", NmsUtil.GetString(retMsg));
        return NmsUtil.GetString(retMsg);
    }

    /**
     * The cache holds the AES-encrypted key. On a miss, a non-empty key from the table is
     * encrypted and cached. The returned value is that cached string passed through
     * getAESEncryptStr once more. The result is null when no row exists or on any error.
     */
    public static String getAgentUID() {
        try {
            String agentUid = (String) ITOMCacheUtil.getInstance().get("MonAgentAPCache", "AGENT_UID");
            if (agentUid == null) {
                agentUid = (String) AgentSecurityUtil.getDataFromAgentSecurityTable("KEY", "AGENT_UNINSTALL");
                if (agentUid != null && !"".equals(agentUid)) {
                    agentUid = AgentUtil.getAESEncryptStr(agentUid);
                    ITOMCacheUtil.getInstance().put("MonAgentAPCache", "AGENT_UID", agentUid);
                }
            }
            return agentUid != null ? AgentUtil.getAESEncryptStr(agentUid) : null;
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentAccessProtection] :: Error while fetching the Agent UID for Secure Uninstall!!", e);
            return null;
        }
    }

    /**
     * Rejects a null or empty mail type or password before any lookup. Exceptions are logged and
     * not rethrown, so a mail failure never changes the result of an update.
     */
    private static void sendMail(String mailType, String password) {
        try {
            if (mailType == null || "".equals(mailType) || password == null || "".equals(password)) {
                AgentLogger.printErr(4, "[AgentAccessProtection] :: Send Mail Skipped, as the configured mail|Password is invalid/empty for the Mentioned user");
                return;
            }
            String[] mailsToSend = getMailIdsToSend(mailType);
            if (mailsToSend != null && mailsToSend.length > 0) {
                sendPasswordAsEmail(password, mailsToSend);
                AgentLogger.printLog(1, "[AgentAccessProtection] :: Send Mail initiated to the configured mailIDs");
            } else {
                AgentLogger.printLog(1, "[AgentAccessProtection] :: Send Mail Skipped, as the configured mail is invalid/empty for the Mentioned user");
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentAccessProtection] :: Error while sending email notification for Agent Access Protection settings update!!", e);
        }
    }

    /**
     * Treats mailType as a comma list of the tokens ALL_ADMINS and SUPER_ADMIN plus literal
     * addresses. Trace for "ALL_ADMINS,SUPER_ADMIN,ops": the admin emails are added and both
     * tokens are stripped, leaving "ops", which has no comma and is added as is. The HashSet drops
     * duplicates. On an exception, whatever was collected so far is returned.
     */
    private static String[] getMailIdsToSend(String mailType) {
        Set<String> mailSet = new HashSet<>();
        try {
            if (mailType.contains("ALL_ADMINS")) {
                mailSet.addAll(UserUtil.getInstance().getOPMAllAdminUsersEmail());
                mailType = AgentSecurityUtil.removeNamespaceFromMailType(mailType, "ALL_ADMINS");
                // When ALL_ADMINS is present, SUPER_ADMIN is also stripped, so the separate
                // super-admin contact lookup below is skipped.
                mailType = AgentSecurityUtil.removeNamespaceFromMailType(mailType, "SUPER_ADMIN");
            }
            if (mailType.contains("SUPER_ADMIN")) {
                Properties userProps;
                long superAdminUserId = ITOMAAAUtil.getSuperAdminUserId();
                userProps = UserContactInfoUtil.getInstance().getLoginContactDetails(superAdminUserId);
                mailSet.add(userProps.getProperty("eId"));
                mailType = AgentSecurityUtil.removeNamespaceFromMailType(mailType, "SUPER_ADMIN");
            }
            if (mailType.contains(",")) {
                // The split can yield empty tokens for input like "a,,b". sendPasswordAsEmail
                // filters them out.
                mailSet.addAll((Arrays.<String> asList(mailType.split(","))));
            } else {
                if (!"".equals(mailType)) {
                    mailSet.add(mailType);
                }
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentAccessProtection] :: Error while fetching the mailIDs to send email notification for Agent Access Protection settings update!!", e);
        }
        return mailSet.toArray(new String[0]);
    }

    /**
     * Removes the token together with its trailing comma when one follows it, and every
     * occurrence, since String.replace is used. Trace: "SUPER_ADMIN,ops" gives "ops", while
     * "ops,SUPER_ADMIN" gives "ops,". The later split then drops that trailing empty token.
     */
    private static String removeNamespaceFromMailType(String mailType, String namespace) {
        String toReplace = namespace;
        if (mailType != null && !"".equals(mailType)) {
            if (mailType.contains(toReplace)) {
                if (mailType.contains(toReplace + ",")) {
                    toReplace += ",";
                }
                return mailType.replace(toReplace, "");
            }
        }
        return mailType;
    }

    /**
     * Keeps only non-null, non-empty addresses, de-duplicated, and sends a single mail to all of
     * them. The password fills the first argument of the localized template. Exceptions propagate
     * to sendMail, which logs them.
     */
    private static void sendPasswordAsEmail(String password, String[] emailId) throws Exception {
        Set<String> validMails = new HashSet<>();
        for (String mail : emailId) {
            if (mail != null && !"".equals(mail)) {
                validMails.add(mail);
                AgentLogger.printLog(1, "[AgentAccessProtection] :: Sending email notification to "+mail+" for the configured mailID");
            } else {
                AgentLogger.printErr(4, "[AgentAccessProtection] :: Send Mail Skipped for "+mail+", as the mail is invalid/empty for the Mentioned user");
            }
        }
        String title = NmsUtil.GetString("webclient.pii.agent.uid.header.password.title");
        String message = MessageFormat.format(NmsUtil.GetString("webclient.pii.agent.uid.password.email"), password);
        new SendEmail().sendMail(message, null, null, null, title, validMails.toArray(new String[0]), null, null);
    }

    /**
     * Unlike getDataFromAgentSecurityTable, this returns the whole result for AGENT_UNINSTALL and
     * lets DB errors propagate into the caller's catch.
     */
    private static DataObject getAgentAccessProtectionData() throws Exception {
        SelectQuery passwordinfo = new SelectQueryImpl(new Table("MonAgentSecurityDetails"));
        passwordinfo.addSelectColumn(new Column("MonAgentSecurityDetails", "*"));
        passwordinfo.setCriteria(new Criteria(new Column("MonAgentSecurityDetails", "MODULE"), "AGENT_UNINSTALL", 0));
        return DataAccess.get(passwordinfo);
    }

    /**
     * Returns the column value from the first matching row. A missing row, an absent column value
     * and a logged exception all yield null, so callers cannot tell them apart.
     */
    private static Object getDataFromAgentSecurityTable(String column, String module) {
        try {
            SelectQuery passwordinfo = new SelectQueryImpl(new Table("MonAgentSecurityDetails"));
            passwordinfo.addSelectColumn(new Column("MonAgentSecurityDetails", "*"));
            Criteria criteria = new Criteria(new Column("MonAgentSecurityDetails", "MODULE"), module, 0);
            passwordinfo.setCriteria(criteria);
            DataObject passwordDO = DataAccess.get(passwordinfo);
            if (passwordDO.isEmpty()) {
                return null;
            }
            Iterator<Row> passwordItr = passwordDO.getRows("MonAgentSecurityDetails");
            if (passwordItr.hasNext()) {
                Row passwordRow = passwordItr.next();
                return passwordRow.get(column);
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentAccessProtection] :: Error while fetching the data from DB for column: " + column + " and module: " + module, e);
        }
        return null;
    }

    /**
     * When enabling with an empty password, the existing cached UID is left untouched. When
     * disabling, it is removed, so the next getAgentUID reloads from the table.
     */
    private static void updateAgentAPPropsInCache(boolean enable, String password) {
        try {
            if (enable) {
                // Send UID_ENABLED flag to Windows agents through Server Settings
                AgentRequestHandler.agentSettingsCache.put("UID_ENABLED", "TRUE");
                if (password != null && !"".equals(password)) {
                    ITOMCacheUtil.getInstance().put("MonAgentAPCache", "AGENT_UID", AgentUtil.getAESEncryptStr(password));
                }
            } else {
                // Disable secure uninstall flag sent to windows agents through Server Settings
                AgentRequestHandler.agentSettingsCache.put("UID_ENABLED", "FALSE");
                // Remove the UID from Cache
                ITOMCacheUtil.getInstance().remove("MonAgentAPCache", "AGENT_UID");
            }
            // Runs only if both cache operations succeed. An exception above leaves this flag at
            // its previous value while the settings cache may already be changed.
            AgentConstants.isAgentAccessProtectionEnabled = enable;
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentAccessProtection] :: Error while updating the Agent Access Protection settings in cache!!", e);
        }
    }

    /**
     * The operation id is looked up by module, and string concatenation turns a missing mapping
     * into the text "null". Nothing here is caught, so an audit failure propagates; in
     * updateAgentAccessProtection this call sits outside the try.
     */
    private static void logAudit(String module, String retMsg){
        Properties auditProps = new Properties();
        auditProps.put("MOID", -1);
        auditProps.put("TIME", "" + System.currentTimeMillis());
        auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get(module));
        auditProps.put("LEVEL", 1);
        auditProps.put("DESCRIPTION", retMsg);
        AuditUtil.getInstance().auditEntry(auditProps);
    }
}
