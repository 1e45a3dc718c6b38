// Stand-in for the AppLovin MAX SDK's MaxAdapterInitializationParameters: what MAX passes to an
// adapter's initialize; here built by MAX's stand-in caller with the server parameters it passes.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public class MaxAdapterInitializationParameters {
    private final Bundle serverParameters;

    public MaxAdapterInitializationParameters(Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
