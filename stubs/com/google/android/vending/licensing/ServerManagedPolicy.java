// Stand-in for the Play licensing library (not served): the policy that the licence server's answer goes through.
// The licence server stand-in never licenses, so the only reason it gives is NOT_LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public static final int NOT_LICENSED = 2;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
