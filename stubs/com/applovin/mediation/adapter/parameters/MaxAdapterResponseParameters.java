// Stand-in for the AppLovin MAX SDK's MaxAdapterResponseParameters: what MAX passes to an adapter's
// load and show calls; here built by MAX's stand-in caller with the ad unit (placement) id.
package com.applovin.mediation.adapter.parameters;

public class MaxAdapterResponseParameters {
    private final String thirdPartyAdPlacementId;

    public MaxAdapterResponseParameters(String thirdPartyAdPlacementId) {
        this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
    }

    public String getThirdPartyAdPlacementId() {
        return thirdPartyAdPlacementId;
    }
}
