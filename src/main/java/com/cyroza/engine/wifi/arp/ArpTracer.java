/*
 * Static and synchronized: all callers share one map, guarded by the class lock.
 */
package com.cyroza.engine.wifi.arp;

import com.cyroza.engine.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open trace of each name and records when one starts and stops
 */
public final class ArpTracer {
	private static final Map<String, String> openTraces = new HashMap<String, String>();

	public static synchronized void startTrace(String name, String mac) {
		// Starting a name already open replaces its MAC and logs another start with no stop for
		// the first.
		openTraces.put(name, mac);
		Logger.record("trace start " + name + " " + mac);
	}

	public static synchronized void stopTrace(String name) {
		String mac = openTraces.remove(name);
		if (mac != null) {
			Logger.record("trace stop " + name + " " + mac);
		}
	}
}
