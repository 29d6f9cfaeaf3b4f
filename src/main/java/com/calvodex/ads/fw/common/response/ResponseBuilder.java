/*
 * Accumulates one JSON response object. The constructor seeds the status keys, setters and
 * addKeyPair/appendValue add or merge entries, and resolveStatusMsg can translate the stored
 * message key for a locale. getResponse then serialises the object, optionally stringifying large
 * numbers first. Every method works on the single result field, so reset or setResult discards
 * whatever earlier calls wrote, status included.
 */
package com.calvodex.ads.fw.common.response;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder implements ResponseBuilderInterface {

    private static final Logger LOGGER = Logger.getLogger(ResponseBuilder.class.getName());

    private static Boolean stringifyResponseLargeNumerics = null;

    protected JSONObject result = null;

    protected HttpServletRequest request;

    public ResponseBuilder() {
        result = new JSONObject();
        setStatus(BaseStatusCode.getBaseStatusCode(0));
        this.request = SecurityUtil.getCurrentRequest();
    }

    /**
     * Reads the service property once and caches it in the static field; a missing property gives
     * false, and any value other than true, in any letter case, also gives false.
     */
    public static boolean stringifyResponseLargeNumerics() {
        if (stringifyResponseLargeNumerics == null) {
            stringifyResponseLargeNumerics = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.response.stringify_large_numerics", "false"));
        }
        return stringifyResponseLargeNumerics;
    }

    /**
     * Drops every key, status ones too, so until setStatus runs again isSuccess returns false
     * because STATUS_CODE is missing.
     */
    public void reset() {
        this.result = new JSONObject();
    }

    /**
     * Copies each current key into the given object, overwriting same-named keys there, then
     * adopts it; a response holding its own STATUS_CODE ends up with this builder's instead.
     */
    public void setCustomResponse(JSONObject response) throws JSONException {
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            response.put(key, result.get(key));
        }
        this.result = response;
    }

    public ResponseBuilder setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    public ResponseBuilder setResult(JSONObject result) {
        this.result = result;
        return this;
    }

    public ResponseBuilderInterface format() {
        return this;
    }

    public void setResponse(Object response) throws JSONException {
        result.put("response", response);
    }

    public void setTotalCount(Long count) throws JSONException {
        result.put("totalCount", count);
    }
    
    public void setCustomTotalCount(Long count) throws JSONException {
        result.put("custom_totalCount", count);
    }

    /**
     * Stores the code, the display text key and the troubleshooting link; failures, a null status
     * included, are logged rather than thrown.
     */
    public void setStatus(BaseStatusCode status) {
        try {
            result.put("STATUS_CODE", status.getStatusCode());
            result.put("STATUS_MSG", status.getDisplayTextKey());
            result.put("TB_SHOOTING_LINK", status.getTbShootingLink());
        } catch (JSONException exp) {
            LOGGER.log(Level.SEVERE, "JSON Exception while setting status", exp);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while setting status", exp);
        }
    }

    public void setStatus(JSONObject status) {
        try {
            result.put("CUSTOM_STATUS", status);
        } catch (JSONException exp) {
            LOGGER.log(Level.SEVERE, "JSON Exception while setting status", exp);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while setting status", exp);
        }
    }

    /**
     * Unlike setStatus, which stores a display text key, this stores ready text; a null message
     * falls back to the display text of BaseStatusCode 65535.
     */
    public void setCustomStatusMsg(String msg) throws JSONException {
        if (msg == null) {
            result.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(65535).getDisplayText());
        } else {
            result.put("STATUS_MSG", msg);
        }
    }
    
    public void safeSetCustomStatusMsg(String msg) {
        JSONUtil.safePut(result, "STATUS_MSG", msg != null ? msg : BaseStatusCode.getBaseStatusCode(65535).getDisplayText());
    }

    /**
     * Treats the stored STATUS_MSG as a bundle key and replaces it with the locale's text; a
     * lookup failure is logged and the message kept, and a second call would look up the
     * translated text as a key.
     */
    public ResponseBuilder resolveStatusMsg(Locale locale) {
        try {
            if (!result.isNull("STATUS_MSG")) {
                result.put("STATUS_MSG", I18N.getInstance().getBundle(locale).getString(result.optString("STATUS_MSG", null)));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while resolving Status Message", exp);
        }
        return this;
    }

    public String getResponse() {
        return getResponse(stringifyResponseLargeNumerics());
    }

    public String getResponse(boolean stringifyResponseLargeNumerics) {
        if (stringifyResponseLargeNumerics) {
            StringUtil.convertLongToString(result);
        }
        return result.toString();
    }

    public JSONObject getResponseJson() {
        return result;
    }
    
    /**
     * Uses isNull, so a key holding JSONObject.NULL counts as missing just like an absent one.
     */
    public boolean hasKey(String key){
        return !result.isNull(key);
    }

    /**
     * Appends the new elements in order to the array already under the key, so existing [1,2] plus
     * [3] gives [1,2,3]; an existing non-array value makes getJSONArray throw.
     */
    public void appendValue(String key, JSONArray value) throws JSONException {
        if (result.has(key)) {
            int len = value.length();
            JSONArray org = result.getJSONArray(key);
            for (int index = 0; index < len; index++) {
                org.put(value.get(index));
            }
        } else {
            result.put(key, value);
        }
    }

    public void addKeyPair(String key, Object value) throws JSONException {
        result.put(key, value);
    }

    /**
     * An empty list writes nothing, so any earlier value under the key is kept.
     */
    public void addKeyPair(String key, ArrayList<?> arrayList) throws JSONException {
        if(arrayList.size() > 0) {
            result.put(key, new JSONArray(arrayList));
        }
    }
    
    public void safeAddKeyPair(String key, Object value) {
        JSONUtil.safePut(result, key, value);
    }

    /**
     * Compares the string form of STATUS_CODE with "0", so a missing code gives false.
     */
    public boolean isSuccess() {
        return "0".equals(result.optString("STATUS_CODE"));
    }

    @Override
    public String toString() {
        return getResponse();
    }

}
