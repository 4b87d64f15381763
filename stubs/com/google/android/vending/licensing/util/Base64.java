// Stand-in for the Play licensing library (not served): its Base64 encoder, handed on to android.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
