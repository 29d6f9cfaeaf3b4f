/*
 * Extension point whose default getResourceBundle returns parentBundle, leaving I18N's bundle
 * unchanged.
 */
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

public abstract class I18NBundleAdapter
{
    public  ADSResourceBundle getResourceBundle(String proptype,Locale defaultlocale,ADSResourceBundle parentBundle) throws Exception
    {
        return parentBundle;
    }
}
