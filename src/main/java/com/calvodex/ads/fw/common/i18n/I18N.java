/*
 * Hands out localized bundles for server code, JSON bundles for the browser, and system bundles,
 * caching each one by base name or property type plus locale. getInstance builds the product-wide
 * singleton once; it reads default base names from product params and fetches an optional bundle
 * adapter from ObjectFactory. getSystemInstance builds a separate instance whose base name comes
 * from a system property. Most lookups first ask I18NUtil whether a custom bundle exists for the
 * property type and, if so, route through getBundle(Locale, String); otherwise they load the
 * base-name bundle. getAdditionalResourceBundle lets the adapter replace the result, and
 * clearCache empties the product instance's caches.
 */
package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class I18N {
    /**
     * volatile so the double-checked lock in getInstance never publishes a half-built instance to
     * other threads.
     */
    private static volatile I18N i18n = null;
    private static I18N systemI18n = null;
    /**
     * Static, so the adapter loaded by getInstance is also used by the system instance; it is null
     * until getInstance first runs.
     */
    private static I18NBundleAdapter i18nBundleAdapter = null;
    /**
     * Keyed by baseName + "_" + locale, for example "msgs_en_US" for base "msgs" and Locale.US;
     * guarded by the synchronized getBundle(String, Locale).
     */
    private HashMap<String, ADSResourceBundle> localeVsRb = new HashMap<String, ADSResourceBundle>();// TO Persist(server side)
    /**
     * Same key form holding the JSON rendering; guarded by the synchronized getJSBundle(String,
     * Locale).
     */
    private HashMap<String, JSONObject > localeVsJSONObj = new HashMap<>();  // TO Persist(JS bundle)
    /**
     * System bundles by base name and locale; guarded by the synchronized getSystemBundle(String,
     * Locale).
     */
    private HashMap<String, ADSResourceBundle> systemLocaleVsRb = new HashMap<String, ADSResourceBundle>();
    /**
     * Keyed by propType + "_" + locale, for example "SERVER_fr_FR"; a concurrent map because
     * getBundle(Locale, String) is not synchronized.
     */
    private ConcurrentHashMap<String, ADSResourceBundle> typelocaleVsRb = new ConcurrentHashMap<>();
    /**
     * JSON renderings of custom bundles, keyed like typelocaleVsRb.
     */
    private ConcurrentHashMap<String, JSONObject > typejsonVsRb = new ConcurrentHashMap<>();
    /**
     * Module name to handler entry; a second entry for the same module replaces the first.
     */
    private HashMap<String, JSONObject> dynamicHandlers = new HashMap<>();
    private String defaultBaseName = null;
    private String defaultJSBaseName = null;
    private String defaultSystemBaseName = null;
    private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
    private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
    public static final String PROP_TYPE_SERVER = "SERVER";
    public static final String PROP_TYPE_CLIENT = "CLIENT";
    private static final String PROP_TYPE_SYSTEM = "SYSTEM";

    private static final Logger LOGGER = Logger.getLogger(I18N.class.getName());

    public static I18N getInstance() throws Exception {
        if (i18n == null) {
            synchronized (I18N.class) {
                if (i18n == null) {
                    // The instance is fully configured before being assigned to i18n, so readers
                    // outside the lock see either null or a complete object.
                    I18N instance = new I18N();
                    i18nBundleAdapter = (I18NBundleAdapter) ObjectFactory.getInstance().getImpl("I18N_BUNDLE_ADAPTER");
                    JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
                    // A missing parameter leaves the matching base name null.
                    if (params.has(RESOURCE_BUNDLE_NAME))
                    {
                        instance.setDefaultBaseName(params.optString(RESOURCE_BUNDLE_NAME,null));
                    }
                    if (params.has(JS_RESOURCE_BUNDLE_NAME))
                    {
                        instance.setDefaultJSBaseName(params.optString(JS_RESOURCE_BUNDLE_NAME,null));
                    }
                    i18n = instance;
                }
            }
        }
        return i18n;
    }

    public static I18N getSystemInstance() throws Exception {
        // Always takes the class lock, with no unsynchronized fast path.
        synchronized (I18N.class) {
            if (systemI18n == null) {
                systemI18n = new I18N();
                // An absent system property leaves the base name null.
                systemI18n.setDefaultSystemBaseName(System.getProperty("java.i18n.resource.system_baseName"));
            }
        }

        return systemI18n;
    }

    public ADSResourceBundle getBundle() throws Exception {

        // A custom server bundle takes precedence over defaultBaseName.
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
            return getBundle(I18NUtil.getDefaultLocale(), PROP_TYPE_SERVER);
        }
        return getBundle(defaultBaseName, I18NUtil.getDefaultLocale());
    }

    public ADSResourceBundle getBundle(Long userId) throws Exception {
        // The user's locale comes from the user adapter, then the locale overload decides between
        // custom and base-name bundles.
        Locale locale = UserHandler.getUserAdapter().getLocale(userId);
        return getBundle(locale);
    }
    
    public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
            return getBundle(I18NUtil.getLocale(request), PROP_TYPE_SERVER);
        }
        return getBundle(defaultBaseName, I18NUtil.getLocale(request));
    }

    public ADSResourceBundle getBundle(Locale locale) throws Exception {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
            return getBundle(locale, PROP_TYPE_SERVER);
        }
        return getBundle(defaultBaseName, locale);
    }

    public String getJSBundle(HttpServletRequest request) throws Exception {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT)) {
            return getJSONBundle(I18NUtil.getLocale(request), PROP_TYPE_CLIENT).toString();
        }
        // Without a custom client bundle, defaultJSBaseName is used with the request's locale.
        return getJSBundle(defaultJSBaseName, request);
    }

    public synchronized String getJSBundle(String baseName, Locale locale) {
        JSONObject obj = new JSONObject();
        try {
            String bNVsLocale = baseName + "_" + locale;
            if (localeVsJSONObj.containsKey(bNVsLocale)) {
                obj = localeVsJSONObj.get(bNVsLocale);
            } else {
                ADSResourceBundle rb = null;
                if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT)) {
                    obj = getJSONBundle(locale, PROP_TYPE_CLIENT);
                    // A null obj means getJSONBundle caught an exception; "{}" is returned without
                    // caching, so a later call tries again.
                    if (obj == null) {
                        return new JSONObject().toString();
                    }
                } else {
                    // Flattens the bundle's keys, parent's included, into JSON; each value goes
                    // through handleGetObject, so missing ones come back as their key.
                    rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
                    Enumeration keys = rb.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        obj.put(key, rb.getString(key));
                    }
                }
                // Only reached when loading finished; an exception earlier skips caching and
                // returns whatever was put so far.
                localeVsJSONObj.put(bNVsLocale, obj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting JS Bundle ", e);
        }

        return obj.toString();
    }

    public ADSResourceBundle getBundle(HttpServletRequest request, String propType) throws Exception {
        return getBundle(I18NUtil.getLocale(request), propType);
    }
    
    /**
	 * To get bundle with propType which is either of these values:
	 * PROP_TYPE_CLIENT or
	 * PROP_TYPE_SERVER or
	 * PROP_TYPE_SYSTEM
	 * 
	 * @param propType
	 * @return
	 * @throws Exception
	 */
    public ADSResourceBundle getBundle(String propType) throws Exception {
        return getBundle(I18NUtil.getDefaultLocale(), propType);
    }

    /**
     * To get custom bundle with propType which is either of these values:
     * PROP_TYPE_CLIENT or
     * PROP_TYPE_SERVER or
     * PROP_TYPE_SYSTEM
     *
     * @param locale
     * @param proptype
     * @return
     * @throws Exception
     */
    public ADSResourceBundle getBundle(Locale locale, String proptype) throws Exception {
        ADSResourceBundle rb = null;
        try {
            String typeVsLocale = proptype + "_"+ locale;
            // computeIfAbsent loads each key once; if getCustomBundle returns null, nothing is
            // stored and the next call tries again.
            rb = typelocaleVsRb.computeIfAbsent(typeVsLocale, adsResourceBundle -> {
                return I18NUtil.getCustomBundle(null,proptype,locale); });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting bundle: ", e);
        }
        // The adapter is applied on every call and its result is not cached, so each call may
        // return a different wrapper around the cached bundle.
        rb = getAdditionalResourceBundle(proptype, locale, rb);
        return rb;
    }

    public synchronized ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception {
        ADSResourceBundle rb = null;
        try {
            String bNVsLocale = baseName + "_" + locale;
            if (localeVsRb.containsKey(bNVsLocale)) {
                rb = localeVsRb.get(bNVsLocale);
            } else {
                if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
                    // This path already applies the adapter inside getBundle(Locale, String).
                    rb = getBundle(locale, PROP_TYPE_SERVER);
                } else {
                    rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
                    // The adapter is applied once here, and its result is what gets cached.
                    rb = getAdditionalResourceBundle(PROP_TYPE_SERVER, locale, rb);
                }
                localeVsRb.put(bNVsLocale, rb);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Bundle ", e);
        }
        return rb;
    }
    
    public JSONObject getJSONBundle(HttpServletRequest request, String propType) throws Exception {
        return getJSONBundle(I18NUtil.getLocale(request), propType);
    }

    /**
     * To get the custom bundle of the given prop type as JSON
     * @param proptype
     * @return
     * @throws Exception
     */
    public JSONObject getJSONBundle(String proptype) throws Exception {
        return getJSONBundle(I18NUtil.getDefaultLocale(), proptype);
    }

    /**
     * To get the custom bundle of the given prop type as JSON
     * @param locale
     * @param proptype
     * @return
     * @throws Exception
     */
    public JSONObject getJSONBundle(Locale locale, String proptype) throws Exception {
        JSONObject obj = null;
        try {
            String jsonVsLocale = proptype + "_" + locale;
            // Builds the JSON once per key; a getBundle failure is wrapped in RuntimeException so
            // it can leave the lambda, is logged below, and leaves obj null with nothing cached.
            obj = typejsonVsRb.computeIfAbsent(jsonVsLocale, jsonBundle -> {
                JSONObject jsonObject = new JSONObject();
                ADSResourceBundle adsResourceBundle = null;
                try {
                    adsResourceBundle = getBundle(locale, proptype);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // A null bundle produces an empty JSON object, which is cached.
                if (adsResourceBundle != null) {
                    Enumeration keys = adsResourceBundle.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        jsonObject.put(key, adsResourceBundle.getString(key));
                    }
                }
                return jsonObject;
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting json bundle:", e);
        }
        return obj;
    }

    public void setDefaultBaseName(String baseName) throws Exception {
        this.defaultBaseName = baseName;
    }

    public void setDefaultJSBaseName(String baseName) throws Exception {
        this.defaultJSBaseName = baseName;
    }

    public void setDefaultSystemBaseName(String systemBaseName) throws Exception {
        this.defaultSystemBaseName = systemBaseName;
    }

    public String getDefaultSystemBaseName() throws Exception {
        return this.defaultSystemBaseName;
    }

    public ADSResourceBundle getBundle(String baseName, HttpServletRequest request) throws Exception
    {
        return getBundle(baseName, I18NUtil.getLocale(request));
    }

    public String getJSBundle(String baseName, HttpServletRequest request) throws Exception
    {
        return getJSBundle(baseName, I18NUtil.getLocale(request));
    }

    public ADSResourceBundle getSystemBundle() throws Exception
    {
        // Uses I18NUtil's localized system locale rather than its default locale.
        return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocalizedSystemLocale());
    }

    public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception
    {
        return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocale(request));
    }

    public synchronized ADSResourceBundle getSystemBundle( String baseName, Locale locale) throws Exception
    {

        ADSResourceBundle rb = null;

        try
        {
            String sBNVsLocale = baseName + "_" + locale;
            if(systemLocaleVsRb.containsKey(sBNVsLocale))
            {
                rb = systemLocaleVsRb.get(sBNVsLocale);
            }
            else
            {
                if (I18NUtil.hasCustomBundle(PROP_TYPE_SYSTEM))
                {
                    rb = getBundle(locale, PROP_TYPE_SYSTEM);
                }
                else
                {
                    // Falls back to the JVM default locale, not I18NUtil's default locale.
                    rb = new ADSResourceBundle(baseName, locale, Locale.getDefault());
                }
                systemLocaleVsRb.put(sBNVsLocale, rb);
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting System Bundle ", e);
        }

        return rb;
    }

    /**
     * Works only on the product instance: if getInstance never ran, i18n is null, the exception is
     * logged and false is returned. The system instance's maps are not touched.
     */
    public static boolean clearCache()
    {
        try
        {
            i18n.localeVsRb.clear();
            i18n.localeVsJSONObj.clear();
            i18n.systemLocaleVsRb.clear();
            i18n.typelocaleVsRb.clear();
            i18n.typejsonVsRb.clear();
            // Clearing the JDK cache as well makes the next load read the property files afresh.
            ADSResourceBundle.clearCachedResults();
            return true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while clearing cache", e);
        }

        return false;
    }

    private ADSResourceBundle getAdditionalResourceBundle(String proptype,Locale defaultlocale,
                                                          ADSResourceBundle parentBundle) throws Exception
    {
        // With no adapter, or an adapter returning null, the bundle passed in is returned
        // unchanged.
        if(i18nBundleAdapter!= null)
        {
            ADSResourceBundle additionalRB = i18nBundleAdapter.getResourceBundle(proptype, defaultlocale, parentBundle);
            if (additionalRB != null){
                return additionalRB;
            }
        }
        return parentBundle;
    }

    public void setHandlerDetails(String module,JSONObject handlerEntry){
        dynamicHandlers.put(module, handlerEntry);
    }

    public HashMap<String, JSONObject> getHandlerDetails(){
        // Returns the live map, so changes by the caller affect this instance.
        return dynamicHandlers;
    }
}
