// Stand-in for Umeng share's UMServiceFactory (com.umeng.socialize.controller); not the real library.
// One service per descriptor. No account is authorised, so a direct share ends in eCode -101 unless a
// test's own call setShareResult(code) says otherwise.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {
	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();
	static volatile int shareResult = -101;

	public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}

	/** A test's own call: the eCode of the next direct shares (200 = shared). */
	public static void setShareResult(int eCode) {
		shareResult = eCode;
	}
}
