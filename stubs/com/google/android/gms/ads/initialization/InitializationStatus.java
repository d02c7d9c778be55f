// Stand-in for the AdMob set-up status (see MobileAds).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
