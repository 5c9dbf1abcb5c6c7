/*
 * Checks whether the Wi-Fi connection really reaches the internet and reads the current network,
 * gateway and ARP neighbours. checkNetworkOnline requests a probe page with redirects disabled and
 * judges the reply by its Location, status code and Set-Cookie headers. For unclear replies it
 * falls back to performHttpTest, and both steps fill the same DetectResult. updateWifiInfo stores
 * SSID, BSSID and gateway IP, and readArpTable uses that gateway IP to capture the gateway MAC, so
 * updateWifiInfo must succeed first. IPv4 ints use DhcpInfo order, with the first octet in the
 * lowest byte.
 */
package com.cyroza.engine.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.cyroza.engine.download.client.DefaultHttpClient;
import com.cyroza.engine.download.client.HttpClient;
import com.cyroza.engine.download.params.HttpParams;
import com.cyroza.engine.download.request.HttpRequest;
import com.cyroza.engine.download.response.HttpHeader;
import com.cyroza.engine.download.response.HttpResponse;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.wifi.model.DetectResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WifiNetworkProbe {
	private final ConnectivityManager connectivityManager;
	private String gatewayIp;
	private String gatewayMac;
	private static String arpFilePath = "/proc/net/arp";
	private String bssid;
	private String ssid;
	private final WifiManager wifiManager;


	/**
	 * All string fields start empty, so the getters return "" rather than null until
	 * updateWifiInfo or readArpTable fill them.
	 */
	public WifiNetworkProbe(Context context) {
		this.gatewayIp = "";
		this.gatewayMac = "";
		this.ssid = "";
		this.bssid = "";
		this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}


	private static DetectResult performHttpTest(DetectResult detectResult, ArpConfig config) {
		// online starts true and is set to redirected on every outcome except a verified 200 page
		// or a 400 status, which both keep it true.
		boolean online = true;
		boolean redirected = false;
		HttpResponse response = null;
		try {
			HttpRequest request = new HttpRequest("http://pingtest.vendor.example");
			response = buildHttpClient(config).execute(request);
			detectResult.setResponse(response);
			dumpHeaders(response);

			int responseCode;
			try {
				responseCode = response.getStatusCode();
			} catch (IOException e) {
				e.printStackTrace();
				// A status that cannot be read becomes 0, which then takes the non-200, non-400
				// branch below.
				responseCode = 0;
			}
			detectResult.setResponseCode(responseCode);
			String location = getHeaderValue(response, "Location");
			boolean httpsRedirect;
			// Only a Location pointing at the HTTPS form of the same probe host counts as a
			// redirect; it can be seen because buildHttpClient turns redirect following off.
			if ((!TextUtils.isEmpty(location)) && (location.startsWith("https://pingtest.vendor.example"))) {
				httpsRedirect = true;
				redirected = true;
			} else {
				httpsRedirect = false;
			}
			detectResult.setHttpsRedirect(httpsRedirect);
			detectResult.setStatus(0);
			if (responseCode == 200) {
				// The genuine probe page is recognised by its Content-MD5 header
				if ("35EfAVH57wIdQQtL5QYJcg==".equals(getHeaderValue(response, "Content-MD5"))) {
					Logger.info("WSWifiInfo", "no redirection!");
					detectResult.setStatus(2);
					detectResult.setContentVerified(true);
				} else {
					detectResult.setStatus(0);
					detectResult.setContentVerified(false);
					Logger.warn("WSWifiInfo", "testHttp, but no redirection:");
					online = redirected;
				}
			} else if (responseCode != 400) {
				if (!redirected) {
					Logger.warn("WSWifiInfo", "testHttp responseCode = %s", responseCode);
				}
				online = redirected;
			}
		} catch (IOException e) {
			// An exception raised before the Location check leaves redirected false, so online
			// becomes false.
			online = redirected;
			Logger.info("WSWifiInfo", "testHttp with exception", e);
		} finally {
			if (response != null) {
				response.close();
			}
		}
		detectResult.setOnline(online);
		return detectResult;
	}

	public static DetectResult checkNetworkOnline(ArpConfig config) {
		String probeUrl = "http://m.baidu.com";
		String httpsPrefix = "https://m.baidu.com";
		// Flag 0x10 selects Sogou instead of Baidu as the probe site
		if ((config.getCheckFlags() & 0x10) != 0) {
			probeUrl = "http://m.sogo.com";
			httpsPrefix = "https://m.sogo.com";
		}

		HttpRequest request = new HttpRequest(probeUrl);
		HttpClient client = buildHttpClient(config);
		DetectResult result = new DetectResult();
		// online stays false if execute or getStatusCode throws, since both run before the
		// Location check.
		boolean online = false;
		HttpResponse response = null;
		try {
			response = client.execute(request);
			result.setResponse(response);

			dumpHeaders(response);
			int responseCode = response.getStatusCode();
			result.setResponseCode(responseCode);
			boolean httpsRedirect;
			String location = getHeaderValue(response, "Location");
            // A Location starting with the HTTPS prefix of the chosen site marks the result
            // online; any other Location, or none, marks it offline for now.
            if((!TextUtils.isEmpty(location)) && location.startsWith(httpsPrefix)) {
				httpsRedirect = true;
				online = true;
			}else {
				httpsRedirect = false;
				online = false;
			}
			result.setHttpsRedirect(httpsRedirect);
			result.setStatus(0);
			if (responseCode == 200) {
				// Collects every Set-Cookie value; with none the array stays empty and the page
				// counts as unverified.
				String[] cookies = new String[0];
				if (response != null) {
					List<HttpHeader> headers = response.getHeaders("Set-Cookie");
					if (!headers.isEmpty()) {
						cookies = new String[headers.size()];
						for (int m = 0; m < cookies.length; m++) {
							cookies[m] = headers.get(m).getValue();
						}
					}
				}
				int flags = config.getCheckFlags();
				boolean cookieFound = false;
				int count;
				if (cookies.length != 0) {
					count = cookies.length;
					for (int index = 0; index < count; index++) {
						String cookie = cookies[index];
						// The expected cookie depends on the same 0x10 flag as the URL: a domain
						// attribute for the alternate site, otherwise a name prefix; the first
						// match ends the search.
						if (!TextUtils.isEmpty(cookie) && (((flags & 0x10) != 0) ? cookie.contains("domain=.sogo.com") : cookie.startsWith("BAIDUID="))) {
							cookieFound = true;
							break;
						}
					}

				}
				if (cookieFound){
					Logger.info("WSWifiInfo", "no redirection!");
					result.setStatus(2);
					result.setContentVerified(true);
					online=true;
				}else {
					Logger.debug("WSWifiInfo", "need test!");
					result.setContentVerified(false);
					// performHttpTest fills and returns this same DetectResult, so its response,
					// status and online flag replace the ones set above.
					result = performHttpTest(result, config);
					online = result.isOnline();
				}
			} else if ((responseCode >= 400) && (responseCode < 500)) {
				result = performHttpTest(result,config);
				online = result.isOnline();
			} else if (!online){
				Logger.warn("WSWifiInfo", "isNetworkOnline responseCode = %s", responseCode);
			}
		} catch (IOException e) {
			Logger.info("WSWifiInfo", "meets Exception: ", e);
		} finally {
            if (response != null) {
				response.close();
            }
		}
		result.setOnline(online);
		return result;
	}

	public static String ipToString(int address)
	{
		int first = address & 0xFF;
		int second = 0xFF & address >> 8;
		int third = 0xFF & address >> 16;
		int fourth = 0xFF & address >> 24;
		return first + "." + second + "." + third + "." + fourth;
	}

	private static String getHeaderValue(HttpResponse response, String name) {
		String value = null;
		if ((response != null) && (!TextUtils.isEmpty(name))) {
			List<HttpHeader> headers = response.getHeaders(name);
			if (!headers.isEmpty()) {
				value = headers.get(0).getValue();
			}
		}
		return value;
	}

	private static void dumpHeaders(HttpResponse response) {
		Iterator<HttpHeader> iterator = response.getAllHeaders().iterator();
		while (iterator.hasNext()) {
			HttpHeader header = iterator.next();
			Object[] logArgs = new Object[2];
			logArgs[0] = header.getName();
			logArgs[1] = header.getValue();
		}
	}

	public static int nextSubnetAddress(int address)
	{
		int lastOctet = 0xFF & address >> 24;
		int next = lastOctet + 1;
		int result = -1;
		if (next <= 255) {
			result = next << 24 | 0xFFFFFF & address;
		}
		return result;
	}

	private static int getNetmaskForAddress(String address){
		int mask = Integer.MAX_VALUE;
		if (TextUtils.isEmpty(address)){
			return 0;
		}
		try{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()){
				Iterator<InterfaceAddress> iterator = interfaces.nextElement().getInterfaceAddresses().iterator();
				while(iterator.hasNext()){
					InterfaceAddress interfaceAddress = iterator.next();
					InetAddress inetAddress = interfaceAddress.getAddress();
					if(inetAddress.isLoopbackAddress()){
						continue;
					}
					boolean matches = address.equals(inetAddress.getHostAddress());
					if (matches){
						short prefixLength = interfaceAddress.getNetworkPrefixLength();
						// A /32 address gets -1, all bits set, because the shift below would give
						// 0 for it.
						if (prefixLength == 32){
							return -1;
						}
						else{
							// Mask in DhcpInfo byte order: the lowest prefixLength bits are set
							mask = mask >> 32 - prefixLength - 1;
							return mask;
						}
					}
				}
			}
		}catch (SocketException e) {
			Logger.debug("WSWifiInfo", "meet exception while read net mask", e);
		}
		// No matching non-loopback address, or a SocketException, returns 0.
		return 0;
	}

	private static HttpClient buildHttpClient(ArpConfig config){
		HttpParams params = new HttpParams();
		params.setParameter("CONNECT_TIMEOUT", config.getConnectTimeout());
		params.setParameter("READ_TIMEOUT", config.getReadTimeout());
		params.setOptions(config.getHttpOptions());
		// Redirects are turned off so the probes can read the Location header of a 3xx reply
		// themselves.
		params.setParameter("http.protocol.handle-redirects", false);
		return new DefaultHttpClient(params);
	}


	/**
	 * Returns the Wi-Fi NetworkInfo or null. Before API
	 * 23 the per-type lookup is used, later all networks are scanned
	 */
	private NetworkInfo getWifiNetworkInfo()
	{
		NetworkInfo networkInfo = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			try	{
				networkInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}catch (NullPointerException e){
				Logger.debug("WSWifiInfo", "getWifiNetworkInfo meets exception", e);
			}
		}else {
			Network[] networks = this.connectivityManager.getAllNetworks();
			if (networks != null) {
				try {
					for (Network network : networks) {
						NetworkInfo info = this.connectivityManager.getNetworkInfo(network);
						if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
							// The first network of Wi-Fi type wins; if none matches, null is
							// returned.
							return info;
						}
					}
					return networkInfo;
				} catch (NullPointerException e) {
					Logger.debug("WSWifiInfo", "getWifiNetworkInfo meets exception", e);
				}
			}
		}
		return networkInfo;
	}


	public final Map<String, String> readArpTable() {
		Map<String, String> arpTable = new HashMap<String, String>();
		BufferedReader reader = null;
		// A missing ARP file returns null, unlike a read failure, which returns an empty or
		// partial map.
		if (!new File(arpFilePath).exists()) {
			return null;
		}
		try {
			reader = new BufferedReader(new FileReader(arpFilePath));
			while(true){
				String line = reader.readLine();
				if(line==null){
					break;
				}
				// Rows of /proc/net/arp hold IP address, HW type, flags, HW address, mask and
				// device, so index 3 is the MAC and shorter rows are ignored.
				String[] columns = line.split("[ ]+");
				if (columns.length < 6) {
					continue;
				}
				String ipAddress = columns[0];
				// Skip the header line
				if (ipAddress.startsWith("IP")){
					continue;
				}
				String macAddress = columns[3];
				if (columns[3].equals("00:00:00:00")){
					continue;
				}
				// The gateway MAC is stored before the all-zero check, so an incomplete gateway
				// row still overwrites gatewayMac with zeros even though it stays out of the map.
				if(ipAddress.equals(this.gatewayIp)){
					this.gatewayMac = macAddress;
				}
				boolean emptyMac = "00:00:00:00:00:00".equals(macAddress);
				if(emptyMac){
					continue;
				}
				arpTable.put(ipAddress, macAddress);
			}
		}catch (FileNotFoundException e){
			e.printStackTrace();
			arpTable.clear();
		}catch (IOException e){
			e.printStackTrace();

		}finally {
			if (reader != null) {
				try
				{
					reader.close();

				}catch (IOException e){
					e.printStackTrace();

				}
			}
		}
		return arpTable;
	}

	public final boolean isSameSubnet(String ipAddress){

		int address = -1;
		DhcpInfo dhcpInfo;

		try{
			dhcpInfo = this.wifiManager.getDhcpInfo();
			if (dhcpInfo == null){
				return false;
			}
		}catch(Exception e){
			return false;
		}
		int netmask = dhcpInfo.netmask;
		// When DHCP reports no netmask, the mask comes from the interface holding the local
		// address, e.g. 0x00FFFFFF for a /24.
		if (netmask==0){
			netmask = getNetmaskForAddress(ipToString(dhcpInfo.ipAddress));
		}
		if (netmask == 0){
			return false;
		}else {
			int gateway = dhcpInfo.gateway;

			if (!TextUtils.isEmpty(ipAddress)){
				String[] parts = ipAddress.split("\\.");
				if (parts.length == 4) {
					// A non-numeric part makes Integer.parseInt throw NumberFormatException, which
					// this method does not catch.
					int first = Integer.parseInt(parts[0]);
					int second = Integer.parseInt(parts[1]);
					int third = Integer.parseInt(parts[2]);
					int fourth = Integer.parseInt(parts[3]);
					// DhcpInfo keeps the first octet in the lowest byte
					address = first | second << 8 | third << 16 | fourth << 24;
				}
			}
			return (gateway & netmask) == (address & netmask);
		}
	}

	public final int getGatewayAddress(){
		DhcpInfo dhcpInfo;
		try {
			dhcpInfo = this.wifiManager.getDhcpInfo();
			if(dhcpInfo==null) {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
		int gateway = dhcpInfo.gateway;
		return gateway & 16777215;
	}

	public final int getLocalIpAddress(){
		DhcpInfo dhcpInfo;
		try {
			dhcpInfo = this.wifiManager.getDhcpInfo();
			if(dhcpInfo==null) {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
		int ipAddress = dhcpInfo.ipAddress;
		return ipAddress & 16777215;
	}

	public final boolean isWifiNetworkAvailable(){
		NetworkInfo networkInfo=this.getWifiNetworkInfo();
		if(networkInfo==null) {
			return false;
		}
		return networkInfo.isConnected() && networkInfo.isAvailable();
	}

	public final boolean isWifiEnabled() {
		return this.wifiManager.isWifiEnabled();
	}

	public final int getWifiIpAddress(){
		WifiInfo connectionInfo;
		try {
			connectionInfo = this.wifiManager.getConnectionInfo();
			if(connectionInfo == null) {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
		// Returned unmasked, in the same byte order as DhcpInfo; 0 also stands for no connection
		// info.
		return connectionInfo.getIpAddress();
	}

	/**
	 * true means nothing conclusive was found and earlier values were kept, or the update
	 * succeeded; false means Wi-Fi is off, not connected, or has no usable SSID or IP.
	 */
	public final boolean updateWifiInfo(){
		WifiInfo connectionInfo;
		DhcpInfo dhcpInfo;
		try {
			connectionInfo = this.wifiManager.getConnectionInfo();
			dhcpInfo = this.wifiManager.getDhcpInfo();
		} catch (Exception e) {
			return true;
		}
		if(!this.wifiManager.isWifiEnabled()) {
			return false;
		}
		if(!this.isWifiNetworkAvailable()) {
			return false;
		}
		// Without complete connection details the stored values stay unchanged
		if(connectionInfo == null || dhcpInfo == null) {
			return true;
		}
		if(connectionInfo.getSupplicantState()!=SupplicantState.COMPLETED) {
			return true;
		}

		this.ssid = connectionInfo.getSSID();
		// A name wrapped in double quotes, such as "Home" with its quotes, loses them; a
		// single-character name is left alone.
		if(this.ssid.length() > 1 && this.ssid.charAt(0) == '"' && this.ssid.charAt(this.ssid.length()-1) == '"') {
			this.ssid = this.ssid.substring(1,this.ssid.length()-1);
		}
		if(!this.isWifiNetworkAvailable()) {
			return false;
		}
		// ssid has already been overwritten here, so a false return from this point can leave it
		// empty or "<unknown ssid>" while bssid and gatewayIp keep their earlier values.
		if(TextUtils.isEmpty(this.ssid)) {
			return false;
		}
		if("<unknown ssid>".equalsIgnoreCase(this.ssid)){
			return false;
		}
		if(connectionInfo.getIpAddress() == 0) {
			return false;
		}
		this.bssid = connectionInfo.getBSSID();
		// Stored only after every check passes; readArpTable compares ARP rows against this value.
		this.gatewayIp = ipToString(dhcpInfo.gateway);
		return true;
	}


	public final String getBssid() {
		return this.bssid;
	}

	public final String getGatewayIp() {
		return this.gatewayIp;
	}

	public final String getGatewayMac() {
		return this.gatewayMac;
	}

	public final String getSsid() {
		return this.ssid;
	}
}
