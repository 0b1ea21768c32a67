package com.apptimize;

import android.util.Base64;

/**
 * Decodes the Base64 text the hook library holders return.
 */
class PayloadCodec {
    /**
     * Uses Base64.DEFAULT; malformed input makes Base64.decode throw IllegalArgumentException.
     */
    static byte[] decode(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
