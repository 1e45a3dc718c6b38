// Stand-in for the AppLovin MAX SDK's MediationAdapterBase: the base class of a mediation adapter,
// built with the host's AppLovinSdk; the adapter implements every MaxAdapter member itself.
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    public MediationAdapterBase(AppLovinSdk sdk) {
    }
}
