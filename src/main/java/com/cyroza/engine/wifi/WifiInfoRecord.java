/*
 * Holds the details of the current Wi-Fi connection, filled through setters, and turns them into
 * one semicolon-separated record. toRecord returns the same text as toString, which begins with
 * the tag #WIFI and the record ID from the base class, followed by six values. Each value except
 * the security type is first Base64-encoded from its UTF-8 bytes, trimmed, and then passed through
 * CodecUtils.encode.
 */
package com.cyroza.engine.wifi;

import android.util.Base64;

import com.cyroza.engine.record.base.WifiRecordBase;
import com.cyroza.engine.util.codec.CodecUtils;

import java.io.UnsupportedEncodingException;

public final class WifiInfoRecord extends WifiRecordBase {
	private String bssid;
	private String deviceName;
	private String gatewayMac;
	private String ipAddress;
	private String securityType;
	private String ssid;

	/**
	 * Null or empty gives "", so the field is always present
	 */
	private static String encodeBase64(String value)
	{
		String encoded = "";
		if ((value == null) || (value.length() == 0))
		{
			return encoded;
		}
		try
		{
			byte[] bytes = value.getBytes("UTF-8");
			// Base64.DEFAULT ends its output with a newline, which is why toString trims each
			// encoded value before passing it on.
			byte[] base64Bytes = Base64.encode(bytes, 0, bytes.length, Base64.DEFAULT);
			return new String(base64Bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Java requires every platform to support UTF-8, so this fallback to the empty string
			// is reached only in principle.
			e.printStackTrace();
		}
		return encoded;
	}

	@Override
	public final String toRecord()
	{
		return toString();
	}

	public final void setSsid(String ssid){
		this.ssid = ssid;
	}

	public final void setBssid(String bssid){
		this.bssid = bssid;
	}

	public final String getGatewayMac() {
		return this.gatewayMac;
	}

	public final void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public final void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public final void setGatewayMac(String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}

	public final void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public final String toString()
	{
		String recordId = getRecordId();
		String encodedSsid = CodecUtils.encode(encodeBase64(this.ssid).trim());
		String encodedBssid = CodecUtils.encode(encodeBase64(this.bssid).trim());
		// The security type skips Base64 and goes straight to CodecUtils.encode
		String encodedSecurityType = CodecUtils.encode(this.securityType);
		String encodedIpAddress = CodecUtils.encode(encodeBase64(this.ipAddress).trim());
		String encodedGatewayMac = CodecUtils.encode(encodeBase64(this.gatewayMac).trim());
		String encodedDeviceName = CodecUtils.encode(encodeBase64(this.deviceName).trim());
		Object[] fields = new Object[10];
		fields[0] = "#WIFI";
		fields[1] = recordId;
		fields[2] = encodedSsid;
		fields[3] = encodedBssid;
		fields[4] = encodedSecurityType;
		fields[5] = encodedIpAddress;
		fields[6] = encodedGatewayMac;
		fields[7] = encodedDeviceName;
		// The format consumes fields[0] to fields[7], giving
		// "#WIFI;<id>;<ssid>;<bssid>;<security>;<ip>;<gateway mac>;<device>".
		return String.format("%s;%s;%s;%s;%s;%s;%s;%s", fields);
	}
}
