// Stand-in for the Play licensing library (not served): the answer of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int policyReason);

    void dontAllow(int policyReason);

    void applicationError(int errorCode);
}
