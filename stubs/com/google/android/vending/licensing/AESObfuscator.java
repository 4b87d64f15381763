// Stand-in for the Play licensing library (not served): the obfuscator of cached licence answers. The licence
// server stand-in never licenses, so nothing is cached and nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
