// Stand-in for the AdMob initialization callback (not served by Maven Central).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(Object status);
}
