/*
 * String encoders: URL percent-encoding and lower-case hex MD5.
 */
package com.cyroza.engine.util.codec;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CodecUtils {

	/**
	 * Percent-encodes the UTF-8 bytes of the text; null stays null
	 */
	public static String encode(String text) {
		// Spaces become %20, not +, and hex digits come out upper-case: "a b/é" gives
		// "a%20b%2F%C3%A9".
		return Uri.encode(text);
	}

	/**
	 * Lower-case hex MD5 of the bytes
	 */
	public static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder builder = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking stops negative bytes sign-extending: byte -1 becomes 255, written "ff";
				// 16 digest bytes make 32 characters.
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hex MD5 of the UTF-8 bytes of the text
	 */
	public static String hash(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}
}
