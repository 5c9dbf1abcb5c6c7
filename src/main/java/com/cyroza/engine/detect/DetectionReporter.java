/*
 * Turns detection outcomes into log lines through Logger.record, passing identifying text through
 * CodecUtils.encode first. MITM results become a numeric ID, and ARP observations become a text
 * key that is logged only when it differs from the previous key of the same kind. The two last-key
 * fields are static, so this suppression is shared by all callers until reset clears them.
 */
package com.cyroza.engine.detect;

import android.text.TextUtils;

import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.codec.CodecUtils;
import com.cyroza.engine.wifi.model.DetectResult;

import java.util.Locale;

public final class DetectionReporter {
	private static String lastArpId;
	private static String lastArpIdWithGateway;

	public static void reset() {
		lastArpId = null;
		lastArpIdWithGateway = null;
	}

	public static void reportMitmIdWithHost(int id, String detail) {
		String encoded = CodecUtils.encode(detail);
		Logger.record("detect mitm ID:" + String.format(Locale.getDefault(), "%d %s", id, encoded));
	}

	public static void reportMitmInfo(DetectResult result) {
		if (result == null) {
			Logger.record("detect mitm ID:0");
			return;
		}else {
			// Each detection flag sets its own bit above the result code
			long mitmId = 0L;
			// Example: response code 302 with a redirect and a proxy gives 302 | 1024 | 4096 =
			// 5422.
			mitmId += result.getResponseCode();
			if (result.hasRedirect()) {
				mitmId |= 1024L;
			}
			if (result.hasTamperedContent()) {
				mitmId |= 2048L;
			}
			if (result.hasProxy()) {
				mitmId |= 4096L;
			}
			if (result.hasCertificateIssue()) {
				mitmId |= 8192L;
			}
			Logger.record("detect mitm ID:" + mitmId);
		}
	}

	public static void reportArpId(String ipAddress, String macAddress, int code) {
		 if ((!TextUtils.isEmpty(ipAddress)) && (!TextUtils.isEmpty(macAddress))) {
			 StringBuilder builder = new StringBuilder();
			 builder.append(ipAddress).append(macAddress).append("|").append(code);
			 String arpId  = builder.toString();
			 // Only report when the value changed since the last report
			 if (!arpId.equals(lastArpId)) {
				 lastArpId = arpId;
				 String encoded = CodecUtils.encode(arpId);
				 Logger.record("detect arp ID:" + encoded);
			 }
		 }
	}

	public static void reportArpIdWithGateway(String ipAddress, String macAddress, String gatewayMac, int code) {
		if ((!TextUtils.isEmpty(ipAddress)) && (!TextUtils.isEmpty(macAddress)) && (!TextUtils.isEmpty(gatewayMac))) {
			StringBuilder builder = new StringBuilder();
			builder.append(ipAddress).append(gatewayMac).append(macAddress).append("|").append(code);
			String arpId = builder.toString();
			// Tracked apart from lastArpId, so a plain ARP report never suppresses a gateway
			// report, although both are logged under the same prefix.
			if (!arpId.equals(lastArpIdWithGateway)) {
				lastArpIdWithGateway = arpId;
				String encoded = CodecUtils.encode(arpId);
				Logger.record("detect arp ID:" + encoded);
			}
		}
	}
}
