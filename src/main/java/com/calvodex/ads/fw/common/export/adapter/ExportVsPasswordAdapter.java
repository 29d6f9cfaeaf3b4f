/*
 * Contract for storing and reading an export's password by exportId; a password is optional unless
 * isPasswordMandatory is overridden.
 */
package com.calvodex.ads.fw.common.export.adapter;

public interface ExportVsPasswordAdapter  {

    default boolean isPasswordMandatory(){
        return false;
    };
    String getPassword(long exportId) throws Exception;
    void setPassword(long exportId,String password) throws  Exception;

}
