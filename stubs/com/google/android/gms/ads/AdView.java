// Stand-in for the AdMob banner view (not served by Maven Central): an empty frame that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad network is reached here, so the listener never hears of a loaded ad. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
