/*
 * A product implements this contract to serve SAML sign-on. It covers the login and MFA dispatch,
 * logout, and the access, ACS and issuer values for a request. It also stores the SAML logo and
 * reports whether SAML and its single logout are on.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import java.io.File;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The product's part of SAML sign-on; the product names its implementation under the
 * ObjectFactory key SAML_IMPL_CLASS.
 */
public interface SAMLInterface {

    void logout(HttpServletRequest request, HttpServletResponse response);

    void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception;

    void samlLoginDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception;

    String getProductAccessUrl(HttpServletRequest request);

    boolean storeSAMLLogo(String fileName, File file);

    String getACSUrl(HttpServletRequest request);

    String getIssuer(HttpServletRequest request);

    boolean canDisableSaml();

    boolean isSamlSloDisabled();

    boolean isSAMLEnabled();

    /**
     * This is the only method here declaring LoginException, the failure type of the JAAS login
     * API.
     */
    void preAuth(HttpServletRequest request, String loginName) throws LoginException;
}
