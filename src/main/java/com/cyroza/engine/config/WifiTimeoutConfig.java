/*
 * Wraps another ConfigSource and reads Wi-Fi timeout and scan-mode settings from it as integers.
 * Every lookup forwards through get to the wrapped source. Each getter returns -1 when its key is
 * missing, holds a non-String value or holds empty text, and otherwise parses the text as a
 * decimal int.
 */
package com.cyroza.engine.config;

import android.text.TextUtils;

public class WifiTimeoutConfig implements ConfigSource {
	private final ConfigSource source;

	public WifiTimeoutConfig(ConfigSource source) {
		this.source = source;
	}

	private String getString(String key) {
		String value;
		// Goes through the public get, so lookups always reach the wrapped source; a non-String
		// value such as an Integer counts as absent.
		Object object= this.get(key);
		if(!(object instanceof String)) {
			value = null;
		}
		else {
			value = (String) object;
		}

		return value;
	}

	@Override
	public final Object get(String key) {
		return this.source.get(key);
	}
	public final int getArpTimeout() {
		String timeoutStr = getString("wifi.timeout.arp");

		int result = -1;
		if (TextUtils.isEmpty(timeoutStr)){
			return result;
		}
		// Text that is not a valid int, such as "5s", makes Integer.parseInt throw
		// NumberFormatException to the caller, and the other getters behave the same way.
		result = Integer.parseInt(timeoutStr);
		return result;
	}
	public final int getMitmTimeout() {
		String timeoutStr = getString("wifi.timeout.mitm");

		int result = -1;
		if (TextUtils.isEmpty(timeoutStr)) {
			return result;
		}
		result = Integer.parseInt(timeoutStr);
		return result;
	}
	public final int getEvilTimeout() {
		String timeoutStr = getString("wifi.timeout.evil");

		int result = -1;
		if (TextUtils.isEmpty(timeoutStr)) {
			return result;
		}

		result = Integer.parseInt(timeoutStr);
		return result;
	}
	public final int getCacheTimeout() {
		String timeoutStr = getString("wifi.timeout.cache");

		int result = -1;
		if (TextUtils.isEmpty(timeoutStr)) {
			return result;
		}
		result = Integer.parseInt(timeoutStr);
		return result;
	}
	public final int getScanMode() {
		String modeStr = getString("wifi.scan.mode");

		int result = -1;
		if (TextUtils.isEmpty(modeStr)) {
			return result;
		}
		result = Integer.parseInt(modeStr);
		return result;
	}

}
