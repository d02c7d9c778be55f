// Stand-in for the AppLovin ad SDK, which needs AppLovin's ad service: set-up does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static void initializeSdk(Context context) {
    }
}
