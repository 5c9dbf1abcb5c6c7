/*
 * Base for records that render themselves as one text line, each with a random UUID fixed at
 * construction.
 */
package com.cyroza.engine.record.base;

import java.util.UUID;

/**
 * A record line; each record gets its id when it is made
 */
public abstract class WifiRecordBase {
	private final String recordId = UUID.randomUUID().toString();

	public abstract String toRecord();

	public final String getRecordId() {
		return recordId;
	}
}
