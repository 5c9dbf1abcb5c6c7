/*
 * A lookup of raw configuration values by key; values come back untyped, so callers check the
 * type.
 */
package com.cyroza.engine.config;

public interface ConfigSource {
	Object get(String key);
}
