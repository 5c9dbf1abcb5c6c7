/*
 * A plain mutable bean of numeric settings and HTTP options; every number starts at 0 and setters
 * store values without range checks, so zero or negative times pass through as given.
 */
package com.cyroza.engine.wifi;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the ARP and MITM checks; times in milliseconds
 */
public final class ArpConfig {
	// Bit 0x1 watches the gateway MAC, bit 0x2 also probes the subnet
	private int detectType;
	/**
	 * Interval, duration and both timeouts are int milliseconds, enough for about 24.8 days each.
	 */
	private int interval;
	private int duration;
	private long thresholdDuration;
	private int connectTimeout;
	private int readTimeout;
	/**
	 * Starts as an empty map; the getter returns the live map and the setter keeps the caller's
	 * reference, so later changes on either side show through, and null can be stored.
	 */
	private Map<String, Object> httpOptions = new HashMap<String, Object>();
	// Flag 0x4 allows the date and certificate checks, flag 0x10 picks the second probe site
	private int checkFlags;

	public int getDetectType() {
		return detectType;
	}

	public void setDetectType(int detectType) {
		this.detectType = detectType;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getThresholdDuration() {
		return thresholdDuration;
	}

	public void setThresholdDuration(long thresholdDuration) {
		this.thresholdDuration = thresholdDuration;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public Map<String, Object> getHttpOptions() {
		return httpOptions;
	}

	public void setHttpOptions(Map<String, Object> httpOptions) {
		this.httpOptions = httpOptions;
	}

	public int getCheckFlags() {
		return checkFlags;
	}

	public void setCheckFlags(int checkFlags) {
		this.checkFlags = checkFlags;
	}
}
