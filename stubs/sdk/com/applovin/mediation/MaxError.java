// Stand-in for AppLovin MAX's load error (not served by any registry here).
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** AppLovin's code for "no fill". */
    public static MaxError noFill() {
        return new MaxError(204, "No fill (stand-in)");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
