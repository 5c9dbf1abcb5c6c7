/*
 * Mutable state carried across the rounds of one ARP monitoring run: the gateway MAC, probe,
 * config, record, result and count values, the Wi-Fi id and two flags. It does no work itself;
 * every field starts null, 0 or false until a setter runs.
 */
package com.cyroza.engine.wifi.arp;

import com.cyroza.engine.wifi.ArpConfig;
import com.cyroza.engine.wifi.WifiInfoRecord;
import com.cyroza.engine.wifi.WifiNetworkProbe;

/**
 * The state that one ARP monitoring run keeps between its rounds
 */
public final class ArpSession {
	private String gatewayMac;
	/**
	 * Holds references, not copies: changes made through the probe, config or record elsewhere are
	 * seen here.
	 */
	private WifiNetworkProbe probe;
	private ArpConfig config;
	private WifiInfoRecord record;
	private int result;
	private int maxCount;
	private String wifiId;
	private boolean knownOperator;
	private boolean wifiChanged;

	public String getGatewayMac() {
		return gatewayMac;
	}

	public void setGatewayMac(String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}

	public WifiNetworkProbe getProbe() {
		return probe;
	}

	public void setProbe(WifiNetworkProbe probe) {
		this.probe = probe;
	}

	public ArpConfig getConfig() {
		return config;
	}

	public void setConfig(ArpConfig config) {
		this.config = config;
	}

	public WifiInfoRecord getRecord() {
		return record;
	}

	public void setRecord(WifiInfoRecord record) {
		this.record = record;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public String getWifiId() {
		return wifiId;
	}

	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}

	public boolean isKnownOperator() {
		return knownOperator;
	}

	/**
	 * Takes a boxed Boolean that is unboxed on store, so passing null throws NullPointerException.
	 */
	public void setKnownOperator(Boolean knownOperator) {
		this.knownOperator = knownOperator;
	}

	public boolean isWifiChanged() {
		return wifiChanged;
	}

	public void setWifiChanged(boolean wifiChanged) {
		this.wifiChanged = wifiChanged;
	}
}
