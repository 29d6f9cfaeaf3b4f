/*
 * Provides on-premise mail sending as no-ops: both sendMail variants do nothing, and sendSyncMail
 * returns false to report that no mail was sent.
 */
package com.calvodex.ads.fw.onpremise.mail;

import com.calvodex.ads.fw.common.adapter.ADSEmailAdapter;

public abstract class ADSOnPremEmailImpl  implements ADSEmailAdapter {

	@Override
	public void sendMail(String[] toAddress, String[] ccAddress, String subject, String bodyContent) {
		
	}

	@Override
	public void sendMail() {
	
	}

	@Override
	public boolean sendSyncMail() {
		return false;
	}

}
