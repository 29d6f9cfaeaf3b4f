/*
 * Declares mail-sending operations, whose synchronous variant returns a boolean result.
 */
package com.calvodex.ads.fw.common.adapter;

public interface ADSEmailAdapter {

	void sendMail(String[] to, String[] cc, String mSubject, String mMessage);
	
	void sendMail();
	
	boolean sendSyncMail();
}
