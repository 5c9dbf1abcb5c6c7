/*
 * A contract that maps one text to its normalized form.
 */
package com.cyroza.engine.appinfo;

public interface Normalizer {
    String normalize(String text);
}
