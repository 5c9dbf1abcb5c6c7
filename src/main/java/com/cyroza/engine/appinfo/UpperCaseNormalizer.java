/*
 * Passes text through CodecUtils.encode, then upper-cases a non-empty result with Locale.US so the
 * device locale cannot change letters.
 */
package com.cyroza.engine.appinfo;

import android.text.TextUtils;

import com.cyroza.engine.util.codec.CodecUtils;

import java.util.Locale;

public final class UpperCaseNormalizer implements Normalizer {

    @Override
    public final String normalize(String text) {
        String processed = CodecUtils.encode(text);
        if (!TextUtils.isEmpty(processed)) {
            processed = processed.toUpperCase(Locale.US);
        }
        return processed;
    }
}
