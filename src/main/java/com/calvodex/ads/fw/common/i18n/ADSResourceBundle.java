/*
 * A ResourceBundle that wraps an inner bundle and resolves each key from it, then from its parent,
 * and finally falls back to the trimmed key itself. Constructors either wrap another
 * ADSResourceBundle, read properties from a stream, or resolve a bundle by base name through
 * getResourceBundle. getResourceBundle tries the requested locale, then the JVM's other locales of
 * the same language, and finally a default locale. A static language-to-locales map, built once at
 * class load, feeds that search. getKeys merges the parent's keys with the inner bundle's, and
 * handleGetObject(String, String[]) adds positional placeholder substitution.
 */
package com.calvodex.ads.fw.common.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSResourceBundle extends ResourceBundle
{

    /**
     * Bundle consulted first for every lookup; it stays null when loading failed, and every lookup
     * then returns the key itself.
     */
    private ResourceBundle rb ;
    /**
     * When set, this overrides rb's locale in getLocale; only the copy and stream constructors
     * assign it.
     */
    private Locale locale;
    /**
     * Maps a language code such as "fr" to one Locale or a JSONArray of Locales, shared by all
     * instances.
     */
    private static JSONObject languageLocaleMap;

    private static final Logger LOGGER = Logger.getLogger(ADSResourceBundle.class.getName());

    static
    {
        try
        {
            languageLocaleMap = new JSONObject();
            for (Locale locale : Locale.getAvailableLocales())
            {
                // accumulate stores the first Locale of a language as a plain value and turns the
                // entry into a JSONArray on the second, so lookups must handle both shapes.
                languageLocaleMap.accumulate(locale.getLanguage(), locale);
            }
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE, "JSONException while executing the static block of ADSResourceBundle", e);
        }
    }

    /**
     * Wraps the given bundle as rb without copying its parent or locale, so getLocale falls back
     * to the wrapped bundle's locale.
     */
    public ADSResourceBundle(ADSResourceBundle resourceBundle)
    {
        rb = resourceBundle;
    }

    /**
     * To create resource bundle of the given resource by creating copied bundle
     * If false then use the given bundle as it is instead of copying
     * @param resourceBundle
     * @param getCopy
     */
    public ADSResourceBundle(ADSResourceBundle resourceBundle, boolean getCopy)
    {
        // With getCopy the new bundle takes the source's parent, locale and inner rb directly
        // instead of nesting the source, so lookups skip one level of wrapping.
        if(getCopy)
        {
            setParent(resourceBundle.parent);
            locale = resourceBundle.locale;
            rb = resourceBundle.getRb();
        }
        else
        {
            rb = resourceBundle;
        }
    }


    public ADSResourceBundle(String baseName, Locale locale, Locale defaultLocale)
    {
        // rb is set by getResourceBundle; if every load attempt fails, the error is logged there
        // and rb stays null, so lookups return keys.
        getResourceBundle(baseName, locale, defaultLocale);
    }

    public ADSResourceBundle(InputStream input, ResourceBundle parent, Locale locale) throws IOException
    {
        this.locale = locale;
        setParent(parent);
        rb = new PropertyResourceBundle(input);
    }


    public ADSResourceBundle(String baseName, Locale locale, Locale defaultLocale, ResourceBundle parent)
    {
        try
        {
            setParent(parent);
            getResourceBundle(baseName, locale, defaultLocale);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while initializing ADSResourceBundle constructor", e);
        }
    }


    public ADSResourceBundle(String baseName, Locale locale, ClassLoader loader, Locale default_locale, ResourceBundle parent)
    {
        try
        {
            setParent(parent);
            getResourceBundle(baseName, locale, default_locale, loader);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while initializing ADSResourceBundle constructor", e);
        }
    }

    public ResourceBundle getRb()
    {
        return rb;
    }


    public void getResourceBundle(String baseName, Locale locale, Locale default_locale)
    {
        getResourceBundle(baseName, locale, default_locale, getClass().getClassLoader());
    }

    /**
     * Tries the requested locale, then the JVM locales of the same language; once every
     * candidate has failed, the default_locale bundle replaces rb.
     */
    public void getResourceBundle(String baseName, Locale locale, Locale default_locale, ClassLoader loader)
    {
        try
        {
            LOGGER.log(Level.INFO, "ADSResourceBundle getResourceBundle called with params ({0},{1},{2})",
                    new Object[] {baseName, locale, default_locale});
            // Example: for fr_CA the language is "fr", and the map yields one Locale if the JVM
            // has a single French locale, or a JSONArray of all of them.
            Object localeEntry = languageLocaleMap.opt(locale.getLanguage());
            JSONArray localeArray = localeEntry instanceof JSONArray ? (JSONArray) localeEntry : new JSONArray() ;
            // A single Locale is wrapped into a one-element array, and an unknown language leaves
            // the array empty, so the loop tries only the requested locale.
            if (localeEntry != null && !(localeEntry instanceof JSONArray))
            {
                localeArray.put(localeEntry);
            }
            int counter = 0;
            Locale langaugeLocale = locale;
            // Each pass loads one candidate and stops once the loaded bundle's language matches
            // it. getBundle may return a base or other-language bundle instead, for example a root
            // bundle with language "" when de_AT has no file. The loop then tries the next
            // same-language locale until opt runs past the end and returns null.
            do
            {
                rb = tryGetBundle(baseName, langaugeLocale, loader);
                if (rb.getLocale().getLanguage().equals(langaugeLocale.getLanguage()))
                {
                    break;
                }
                langaugeLocale = (Locale) localeArray.opt(counter);
                counter++;
            } while (langaugeLocale != null);

            // A null candidate means no same-language bundle was found, so the default_locale
            // bundle replaces whatever the last attempt loaded.
            if (langaugeLocale == null)
            {
                rb = tryGetBundle(baseName, default_locale, loader);
            }

        }
        catch (Exception exe)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting resource bundle. ", exe);
        }
    }

    /**
     * When getBundle throws for the requested locale, Locale.US is tried once; an exception from
     * that second call reaches the caller's catch.
     */
    private ResourceBundle tryGetBundle(String baseName, Locale locale, ClassLoader loader)
    {
        try
        {
            return getBundle(baseName, locale, loader);
        }
        catch (Exception e)
        {
            return getBundle(baseName , Locale.US , loader);
        }
    }

    /**
     * With a parent, the parent's keys come first and rb's follow, so a key present in both
     * appears twice. Without a parent only rb is enumerated, which needs rb to be non-null.
     */
    public Enumeration getKeys()
    {
        Enumeration keys;
        if (parent != null)
        {
            ArrayList<String> list = Collections.list(parent.getKeys());
            list.addAll(Collections.list(rb.getKeys()));
            keys = Collections.enumeration(list);
        }
        else
        {
            keys = rb.getKeys();
        }
        return keys;
    }


    /**
     * Looks in rb, then in the parent, then returns the trimmed key, so a missing entry yields the
     * key as its text instead of a MissingResourceException.
     */
    public Object handleGetObject(String key)
    {
        if (rb == null)
        {
            return key.trim();
        }

        try
        {
            String value = rb.getString(key);
            return value;
        }
        catch (MissingResourceException exception)
        {
            if (parent == null)
            {
                return key.trim();
            }

            try
            {
                String value = parent.getString(key);
                return value;
            }
            catch (MissingResourceException missingResourceException)
            {
                return key.trim();
            }
        }
    }


    public Locale getLocale()
    {
    	// Constructors that leave locale unset rely on rb's locale, which requires rb to be
    	// non-null.
    	if(this.locale == null) {
    		return rb.getLocale();
    	}
        return this.locale;
    }

    /**
     * Replaces {0}, {1} and so on with str entries by index, including repeated markers; for
     * example "{0} of {1}" with ["3", "10"] becomes "3 of 10".
     */
    public String handleGetObject(String key, String[] str)
    {
        try
        {
            // An empty value in rb counts as absent and returns the key without asking the parent;
            // only a MissingResourceException leads to the parent lookup.
            if (rb == null || rb.getString(key) == null || "".equals(rb.getString(key)))
            {
                return key.trim();
            }
            String keyValue = rb.getString(key);
            for (int i = 0; i < str.length; i++)
            {
                keyValue = keyValue.replace("{" + i + "}", str[i]);
            }
            return keyValue;
        }
        catch (MissingResourceException exception)
        {
            if (parent == null)
            {
                return key.trim();
            }
            try
            {
                String keyValue = parent.getString(key);
                for (int i = 0; i < str.length; i++)
                {
                    keyValue = keyValue.replace("{" + i + "}", str[i]);
                }
                return keyValue;
            }
            catch (MissingResourceException missingResourceException)
            {
                return key.trim();
            }
        }
    }

    public Boolean isParentContainsKey(String key)
    {
        // Returns false when there is no parent or containsKey throws; the exception is logged.
        if (parent != null)
        {
            try
            {
                return parent.containsKey(key);
            }
            catch (Exception exp)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred while checking key availability in property file.", exp);
            }
        }
        return false;
    }

    public String getParentValue(String key){
        // Null means either that there is no parent or that the lookup failed, which is logged.
        if(parent!=null){
            try {
                String pValue = parent.getString(key);
                return pValue;
            } catch (Exception exp){
                LOGGER.log(Level.SEVERE, "Exception occurred while getting parent value", exp);
                return null;
            }
        }
        return null;
    }
   

    /**
     * To Clear the Resource Bundle Cache
     */
    public static void clearCachedResults()
    {
        // ResourceBundle.clearCache drops the JDK's cached bundles for the caller's class loader,
        // so later getBundle calls load the property files again.
        ResourceBundle.clearCache();
    }
    
    /**
     * To set current ResourceBundle's parent
     * 
     * @param parentRB
     */
    public void setParentToCurrentResourceBundle(ResourceBundle parentRB)
    {
    	// Public route to setParent, which ResourceBundle declares protected.
    	setParent(parentRB);
    }
}
