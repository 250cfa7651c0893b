// Stand-in for the old AdMob SDK (not on Maven Central): an ad view that is never served an ad.
// Every loadAd answers onFailedToReceiveAd(NO_FILL), and the empty view takes no room.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }
}
