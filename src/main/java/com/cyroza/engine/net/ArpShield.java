/*
 * Watches the Wi-Fi ARP view for signs that another host is answering for the gateway, and returns
 * 2 when it finds them, 0 when it finds none, -1 when Wi-Fi is off or has no address, and -2 when
 * the config enables no check. detect gates on the config bits, and monitorArp then polls for the
 * configured duration. Each round, monitorArp compares the gateway MAC with its previous value and
 * calls processArpTable to count other hosts that share the gateway MAC. A result of 2 is saved in
 * the "wifi" preferences, so the same network keeps reporting 2 until the saved threshold expires.
 */
package com.cyroza.engine.net;

import android.text.TextUtils;

import com.cyroza.engine.config.ConfigStore;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.codec.CodecUtils;
import com.cyroza.engine.wifi.arp.ArpSession;
import com.cyroza.engine.wifi.arp.ArpTracer;
import com.cyroza.engine.detect.DetectionReporter;
import com.cyroza.engine.wifi.ArpConfig;
import com.cyroza.engine.wifi.MacAddressChecker;
import com.cyroza.engine.wifi.WifiInfoRecord;
import com.cyroza.engine.wifi.WifiNetworkProbe;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArpShield {

	// SSIDs of public carrier hotspots
	private static final String[] carrierNames = {"CMCC", "CMCC-AUTO", "CMCC-EDU", "CMCC-WEB", "ChinaUnicom", "ChinaNet"};

	/**
	 * Bit 0x1 or bit 0x2 starts monitoring, and 0x2 also turns on NetBIOS probing in the first
	 * round; for example, type 4 returns -2 without touching the network.
	 */
	public static int detect(ConfigStore store, ArpConfig config, WifiInfoRecord record) {
		int type = config.getDetectType();
		if ((type & 0x1) != 0 || (type & 0x2) != 0) {
			return monitorArp(store, config, record);
		}
		return -2;
	}

	// Sends empty datagrams to the NetBIOS port of every host in the subnet not yet known
	private static void sendNetbiosProbes(WifiNetworkProbe probe, int subnet) {
		Map<String, String> arpTable = probe.readArpTable();
		List<String> knownHosts = new ArrayList<String>();
		if (arpTable != null) {
			knownHosts.addAll(arpTable.keySet());
		} else {
			knownHosts.add(probe.getGatewayIp());
		}
		knownHosts.add(WifiNetworkProbe.ipToString(probe.getWifiIpAddress()));
		// Makes 256 passes from the given address, advancing with nextSubnetAddress each time, and
		// skips the first and last pass (i 0 and 255).
		for (int i = 0; i != 256; i++) {
			String host = WifiNetworkProbe.ipToString(subnet);
			if (i != 0 && i != 255) {
				if (!knownHosts.contains(host)) {
					DatagramSocket socket = null;
					try {
						socket = new DatagramSocket();
						DatagramPacket packet;
						// Offset 0 and length 0 make the datagram empty even though the buffer
						// holds 100 bytes.
						packet = new DatagramPacket(new byte[100], 0, InetAddress.getByName(host), 137);
						socket.setSoTimeout(100);
						socket.send(packet);
					} catch (Exception e) {
						// A failed send to one host is logged and the loop moves on to the next
						// host.
						Logger.debug("ArpShield", "sendPacket exception", e);
					} finally {
						if (socket != null) {
							socket.close();
						}
					}
				}
			}
			subnet = WifiNetworkProbe.nextSubnetAddress(subnet);
		}
	}

	/**
	 * Treats an empty or all-zero MAC as unresolved, so the caller takes the first real gateway
	 * MAC it sees instead of comparing against it.
	 */
	private static boolean isValidMac(String mac) {
		if (TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac))
			return false;
		return true;
	}

	// Compares the first four bytes of two MAC addresses
	private static boolean isSameVendor(String mac1, String mac2) {
		if (TextUtils.isEmpty(mac1) || TextUtils.isEmpty(mac2)) {
			return false;
		}
		mac1 = mac1.replace(":", "");
		mac2 = mac2.replace(":", "");
		// After the colons are removed, "AA:BB:CC:DD:11:22" becomes "AABBCCDD1122", and only the
		// "AABBCCDD" prefix is compared.
		if (mac1.length() >= 8 && mac2.length() >= 8) {
			return mac1.substring(0, 8).equalsIgnoreCase(mac2.substring(0, 8));
		}
		return false;
	}

	private static int monitorArp(ConfigStore store, ArpConfig config, WifiInfoRecord record) {
		int ret = -1;
		WifiNetworkProbe probe = new WifiNetworkProbe(store.getContext());
		if (!probe.isWifiEnabled() || probe.getWifiIpAddress() == 0) {
			return ret;
		}
		ArpSession session = new ArpSession();
		probe.updateWifiInfo();
		probe.readArpTable();
		session.setGatewayMac(probe.getGatewayMac());
		session.setProbe(probe);
		session.setConfig(config);
		session.setRecord(record);
		session.setResult(0);
		// Starting at Integer.MIN_VALUE makes any count from processArpTable raise maxCount, so
		// maxCount stays at MIN_VALUE only if no table was processed.
		session.setMaxCount(Integer.MIN_VALUE);
		session.setWifiId(CodecUtils.hash(probe.getSsid() + probe.getBssid() + probe.getGatewayIp()));
		session.setKnownOperator(isKnownOperator(probe.getSsid()));
		session.setWifiChanged(false);
		boolean tracing = false;
		try {
			int interval = config.getInterval();
			int duration = config.getDuration();
			long first = System.currentTimeMillis();
			int i = 0;
			for (long currentTime = first; currentTime - first < duration; currentTime = System.currentTimeMillis(), i++) {
				if (!probe.isWifiEnabled() || probe.getWifiIpAddress() == 0) {
					ret = -1;
					return ret;
				}
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				WifiNetworkProbe currentProbe = session.getProbe();
				currentProbe.updateWifiInfo();
				String wifiId = session.getWifiId();
				String currentGateway = session.getGatewayMac();
				String newWifiId = CodecUtils.hash(currentProbe.getSsid() + currentProbe.getBssid() + currentProbe.getGatewayIp());
				// A changed SSID, BSSID or gateway IP sets wifiChanged, which stops gateway
				// comparisons for the rest of the session.
				if (!wifiId.equals(newWifiId)) {
					session.setWifiId(newWifiId);
					session.setWifiChanged(true);
					Logger.info("ArpShield", "wifiId change");
				} else if (!session.isWifiChanged()) {
					if (!isValidMac(currentGateway)) {
						session.setGatewayMac(currentProbe.getGatewayMac());
					} else {
						String newGateway = currentProbe.getGatewayMac();
						if (isValidMac(newGateway) && !currentGateway.equals(newGateway)) {
							boolean newFiltered = MacAddressChecker.isFiltered(newGateway, 1);
							boolean currentFiltered = MacAddressChecker.isFiltered(currentGateway, 1);
							boolean newShared = isSameVendor(newGateway, currentProbe.getBssid());
							boolean currentShared = isSameVendor(currentGateway, currentProbe.getBssid());
							// A change between two filtered MACs, or between two MACs that share
							// the BSSID's prefix, is only reported. Any other change sets result
							// 2, and the record gets the new gateway unless the new gateway equals
							// the BSSID.
							if (newFiltered && currentFiltered) {
								DetectionReporter.reportArpId(currentGateway, newGateway, 2);
							} else if (newShared && currentShared) {
								DetectionReporter.reportArpId(currentGateway, newGateway, 1);
							} else {
								DetectionReporter.reportArpId(currentGateway, newGateway, 0);
								session.setResult(2);
								WifiInfoRecord wifiRecord = session.getRecord();
								if (wifiRecord != null) {
									if (!newGateway.equals(currentProbe.getBssid())) {
										wifiRecord.setGatewayMac(newGateway);
									} else {
										wifiRecord.setGatewayMac(currentGateway);
									}
								}
							}
						}
					}
				}
				int detectionResult = session.getResult();
				// Result 2 ends polling at once, skipping the ARP-table scan for this round.
				if (detectionResult == 2) {
					break;
				}
				currentProbe = session.getProbe();
				ArpConfig sessionConfig = session.getConfig();
				WifiInfoRecord sessionRecord = session.getRecord();
				int maxCount = session.getMaxCount();
				Map<String, String> arpTable = currentProbe.readArpTable();

				// On the first round, actively probe the subnets of the gateway and the local address
				if ((sessionConfig.getDetectType() & 0x2) != 0 && i == 0 && currentProbe != null) {
					int gatewayAddress = currentProbe.getGatewayAddress();
					sendNetbiosProbes(currentProbe, gatewayAddress);
					int localAddress = currentProbe.getLocalIpAddress();
					if (localAddress != gatewayAddress) {
						sendNetbiosProbes(currentProbe, localAddress);
					}
				}

				// Known carrier SSIDs skip the shared-MAC scan entirely.
				if (!session.isKnownOperator() && arpTable != null && !arpTable.isEmpty()) {
					int count = processArpTable(arpTable, currentProbe, sessionRecord);
					if (count > maxCount) {
						session.setMaxCount(count);
					}
				}

				currentTime = System.currentTimeMillis();
				// A clock that has moved backwards relative to the start time ends the loop
				// instead of giving a negative elapsed time.
				if (currentTime - first < 0 || Thread.currentThread().isInterrupted()) {
					break;
				}
				long elapsed = currentTime - first;
				String gateway = record.getGatewayMac();
				// Tracing waits until more than 3000 ms have elapsed and follows whether the
				// record holds a gateway MAC, starting and stopping at most once per change.
				if (elapsed > 3000) {
					if (!TextUtils.isEmpty(gateway)) {
						if (!tracing) {
							ArpTracer.startTrace("arp", gateway);
							tracing = true;
						}
					} else {
						if (tracing) {
							ArpTracer.stopTrace("arp");
							tracing = false;
						}
					}
				}
				if (elapsed < duration) {
					Thread.sleep(interval);
				}
			}
		} catch (InterruptedException e) {
			Logger.error("Check Arp thread interrupted", e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A trace started in the loop ends with it
			if (tracing) {
				ArpTracer.stopTrace("arp");
			}
		}
		ret = session.getResult();
		// Exactly one other same-subnet host sharing the gateway MAC in the busiest round counts
		// as a detection; two or more do not.
		if (session.getMaxCount() == 1) {
			ret = 2;
		}
		String wifiId = session.getWifiId();
		if (ret == 2) {
			long threshold = config.getThresholdDuration();
			store.getPreferences("wifi").putLong("threshold", System.currentTimeMillis() + threshold);
			store.getPreferences("wifi").putString("id", wifiId);
		} else if (ret == 0) {
			// Keep reporting the same network as attacked until its stored threshold expires
			String lastId = store.getPreferences("wifi").getString("id", "");
			if (!TextUtils.isEmpty(lastId) && lastId.equals(wifiId)) {
				long lastThreshold = store.getPreferences("wifi").getLong("threshold");
				long now = System.currentTimeMillis();
				// For example, if the threshold duration is 600000 and 2 was stored at time
				// 1000000, the saved threshold is 1600000, and a check at 1300000 falls between
				// 1000000 and 1600000, so 2 is returned. After expiry, the saved threshold is
				// reset to 0.
				if (lastThreshold - config.getThresholdDuration() < now && now < lastThreshold) {
					ret = 2;
				} else {
					store.getPreferences("wifi").putLong("threshold", 0L);
				}
			}
			if (record != null && ret == 2) {
				// "HC" marks a record whose result 2 came from the stored threshold rather than
				// from this run.
				record.setGatewayMac("HC");
			}
		}

		if (record != null) {
			record.setSsid(probe.getSsid());
			record.setBssid(probe.getBssid());
			// A clean result clears any gateway MAC that processArpTable or the change check left
			// in the record.
			if (ret == 0) {
				record.setGatewayMac("");
			}
		}
		return ret;
	}

	// Counts the other hosts in the ARP table that use the gateway's MAC address
	private static int processArpTable(Map<String, String> arpTableMap, WifiNetworkProbe probe, WifiInfoRecord wifiRecord) {
		int count = 0;
		if (arpTableMap == null || arpTableMap.isEmpty()) {
			return count;
		}
		String gatewayMac = null;
		Map<String, String> arpNewTable = new HashMap<String, String>();
		for (String ip : arpTableMap.keySet()) {
			String macAddress = arpTableMap.get(ip);
			// All-zero entries are dropped first, so a gateway without a resolved MAC leaves
			// gatewayMac empty and nothing is counted.
			if (!"00:00:00:00:00:00".equals(macAddress)) {
				if (ip.equals(probe.getGatewayIp())) {
					gatewayMac = macAddress;
				}
				if (arpNewTable.get(ip) == null) {
					arpNewTable.put(ip, macAddress);
				}
			}
		}

		if (TextUtils.isEmpty(gatewayMac)) {
			return count;
		}

		for (String ip : arpNewTable.keySet()) {
			String mac = arpNewTable.get(ip);
			if (!ip.equals(probe.getGatewayIp()) && mac.equals(gatewayMac)) {
				if (isSameVendor(mac, probe.getBssid())) {
					DetectionReporter.reportArpIdWithGateway(probe.getGatewayIp(), mac, ip, 1);
				} else if (MacAddressChecker.isFiltered(mac, 2)) {
					DetectionReporter.reportArpIdWithGateway(probe.getGatewayIp(), mac, ip, 2);
				} else if (!probe.isSameSubnet(ip)) {
					DetectionReporter.reportArpIdWithGateway(probe.getGatewayIp(), mac, ip, 3);
				} else if (++count == 1) {
					DetectionReporter.reportArpIdWithGateway(probe.getGatewayIp(), mac, ip, 0);
					wifiRecord.setGatewayMac(mac);
				} else {
					wifiRecord.setGatewayMac("");
				}
			}
		}
		arpNewTable.clear();
		return count;
	}

	/**
	 * The match is exact and case-sensitive, so "cmcc" is not treated as a carrier.
	 */
	private static boolean isKnownOperator(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			return false;
		}
		boolean isKnown = false;
		for (String name : carrierNames) {
			if (name.equals(ssid)) {
				isKnown = true;
				break;
			}
		}
		return isKnown;
	}
}
