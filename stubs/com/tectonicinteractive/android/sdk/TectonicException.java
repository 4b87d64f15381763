// Stand-in for the Tectonic voting SDK (not served): an error of the voting service, with its code.
package com.tectonicinteractive.android.sdk;

public class TectonicException extends Exception {

    private final int errorCode;

    public TectonicException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
