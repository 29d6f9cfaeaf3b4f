/*
 * Keeps one single sign-on mechanism active at a time. It reports which type is configured, with
 * SAML taking precedence over NTLM, and turns off every type except the one it is given. When a
 * domain is deleted, it turns off the active type once no domain remains that can use it.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;

import org.json.JSONArray;

public class SSOUtil {
	
	public enum SSOType {
		NTLM,
		SAML;
	}
	
	public enum DomainOperation {
		DELETE
	}
	
	public static SSOType getConfiguredSSOType() {
		if (SAMLIDPAuthHandler.isSAMLEnabled()) {
			return SSOType.SAML;
		} else if (NTLMSSOUtil.isSSOEnabled()) {
			return SSOType.NTLM;
		}
		return null;
	}
	
	/**
	 * Passing null disables every type. Disabling SAML also sets the response cache scheduler
	 * status to "0".
	 */
	public static void disableOtherLogins(SSOType currentSsoType) {
		
		for(SSOType ssoType : SSOType.values()) {
			if (ssoType != currentSsoType) {
				switch (ssoType) {
				case NTLM:
					NTLMSSOUtil.disableSameProductNtlm();
					break;
				case SAML:
					SAMLIDPAuthHandler.setSAMLStatus(false);
					SAMLIDPAuthHandler.changeSamlRespCacheSchedulerStatus("0");
					break;
				}
			}
		}
	}
	
	public static void handleDomainChange(DomainOperation operation) throws DataAccessException {
		switch(DomainOperation.DELETE) {
		case DELETE:
			disableSsoOnDomainDelete();
			break;
		}
	}
	
	public static void disableSsoOnDomainDelete() throws DataAccessException {
		SSOType ssoType = getConfiguredSSOType();
		if (ssoType != null) {
			switch (ssoType) {
			case NTLM:
				JSONArray domainList = ADSDomainHandler.getAllDomainDetails();
				// NTLM is switched off only when no remaining domain has NTLM enabled.
				if(NTLMSSOUtil.getNtlmEnabledDomains(domainList).isEmpty()) {
					NTLMSSOUtil.disableSameProductNtlm();
				}
				break;
			case SAML:
				JSONArray domainDetails = ADSDomainHandler.getAllDomainDetails();
				// SAML is switched off only when no domains remain at all.
				if(domainDetails.isEmpty()) {
					SAMLIDPAuthHandler.setSAMLStatus(false);
					SAMLIDPAuthHandler.changeSamlRespCacheSchedulerStatus("0");
				}
				break;
			}
		}
	}
}
