// Stand-in for the AppLovin MAX SDK's AppLovinSdk (the host that loads the adapter): a plain type
// the adapter's constructor receives; nothing in the adapter reads it.
package com.applovin.sdk;

public class AppLovinSdk {
}
