/*
 * Closes a resource without throwing; null is ignored and an IOException is logged at debug level.
 */
package com.cyroza.engine.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			Logger.debug("IoUtils", "close meets exception", e);
		}
	}
}
