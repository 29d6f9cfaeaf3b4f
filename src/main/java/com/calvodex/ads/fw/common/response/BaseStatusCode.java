package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A status code of the framework, thrown where a request fails. The catalogue
 * ${server.home}/conf/status_codes.conf gives each code its display text key and, after a comma,
 * its troubleshooting link.
 */
public class BaseStatusCode extends Exception {

    private static final Logger LOGGER = Logger.getLogger(BaseStatusCode.class.getName());

    private static final String STATUS_CODES = "status_codes.conf";

    private final int statusCode;

    private final String displayTextKey;

    private final String tbShootingLink;

    private BaseStatusCode(int statusCode) {
        super(String.valueOf(statusCode));
        String[] entry = CommonUtil.loadSettings(STATUS_CODES).getProperty(String.valueOf(statusCode), "").split(",", 2);
        this.statusCode = statusCode;
        this.displayTextKey = entry[0].trim();
        this.tbShootingLink = entry.length > 1 ? entry[1].trim() : "";
    }

    public static BaseStatusCode getBaseStatusCode(int statusCode) {
        return new BaseStatusCode(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getDisplayTextKey() {
        return displayTextKey;
    }

    public String getTbShootingLink() {
        return tbShootingLink;
    }

    /**
     * The display text key's text in the server bundle of the default locale; the key itself when
     * no bundle can be had.
     */
    public String getDisplayText() {
        try {
            return I18N.getInstance().getBundle().getString(displayTextKey);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting the display text of " + statusCode, e);
            return displayTextKey;
        }
    }
}
