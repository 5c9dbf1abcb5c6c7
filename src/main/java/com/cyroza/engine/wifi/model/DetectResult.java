/*
 * A mutable result holder filled by the probes; its getters derive tamper, proxy and certificate
 * answers from the stored fields, and its age is measured from construction.
 */
package com.cyroza.engine.wifi.model;

import com.cyroza.engine.download.response.HttpResponse;

/**
 * What the online probes found: the last response with its code, the result status (2 when
 * the probe site's content was verified), and the flags of the later checks
 */
public final class DetectResult {
	/**
	 * Wall-clock time at construction, so getElapsedTime shifts if the system clock is changed.
	 */
	private final long createdAt = System.currentTimeMillis();
	/**
	 * Keeps the HttpResponse itself, whose connection stays open until close() is called on it.
	 */
	private HttpResponse response;
	private int responseCode;
	private int status;
	private boolean contentVerified;
	private boolean httpsRedirect;
	private boolean pingTested;
	private boolean deepChecked;
	private boolean online;

	public HttpResponse getResponse() {
		return response;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isContentVerified() {
		return contentVerified;
	}

	public void setContentVerified(boolean contentVerified) {
		this.contentVerified = contentVerified;
	}

	public boolean hasRedirect() {
		return httpsRedirect;
	}

	public void setHttpsRedirect(boolean httpsRedirect) {
		this.httpsRedirect = httpsRedirect;
	}

	// A 200 reply whose content was not verified
	public boolean hasTamperedContent() {
		// A 200 with contentVerified false gives true; any other code gives false whatever the
		// content.
		return responseCode == 200 && !contentVerified;
	}

	public void markPingTested() {
		pingTested = true;
	}

	/**
	 * Reports only whether markPingTested was called; nothing here resets it.
	 */
	public boolean hasProxy() {
		return pingTested;
	}

	public void markDeepCheck() {
		deepChecked = true;
	}

	/**
	 * Likewise true only after markDeepCheck.
	 */
	public boolean hasCertificateIssue() {
		return deepChecked;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - createdAt;
	}
}
