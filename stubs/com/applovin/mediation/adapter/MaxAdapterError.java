// Stand-in for the AppLovin MAX SDK's MaxAdapterError: the error an adapter reports to MAX. It keeps
// the adapter's own code and message, read by MAX through getCode() and getMessage(); the MAX error
// it is filed under (the first constructor argument) is not kept, as nothing reads it.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-1, "Internal error");

    private final int code;
    private final String message;

    private MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MaxAdapterError(MaxAdapterError error, int thirdPartyErrorCode, String thirdPartyErrorMessage) {
        this(thirdPartyErrorCode, thirdPartyErrorMessage);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
