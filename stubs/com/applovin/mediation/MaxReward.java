// Stand-in for the AppLovin MAX SDK's MaxReward: the reward the adapter hands to MAX.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
