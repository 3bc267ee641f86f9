/*
 * All ad views stay children of the frame and showAd makes exactly one visible; nextAd re-posts
 * itself every secondsPerAd seconds until pause removes it. Width and height from configure are
 * used only when loadAds adds the views, so configure must come first to affect them.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Shows the native ad views it is handed, one at a time, and moves on to the next every few
 * seconds while it runs.
 */
public class NativeAdsScroller extends FrameLayout {

    private ArrayList<View> ads = new ArrayList<View>();
    private int firstAd = 0, adWidth = LayoutParams.MATCH_PARENT, adHeight = LayoutParams.WRAP_CONTENT;
    private int secondsPerAd = 5, currentAd;

    private final Runnable nextAd = new Runnable() {
        @Override
        public void run() {
            // Wraps through showAd's modulo: with three ads, currentAd 2 moves to (2 + 1) % 3 = 0.
            showAd(currentAd + 1);
            postDelayed(this, secondsPerAd * 1000L);
        }
    };

    public NativeAdsScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // -1 keeps the default of that value
    public void configure(int firstAd, int adWidth, int adHeight, int secondsPerAd) {
        if (firstAd != -1) this.firstAd = firstAd;
        if (adWidth != -1) this.adWidth = adWidth;
        if (adHeight != -1) this.adHeight = adHeight;
        if (secondsPerAd != -1) this.secondsPerAd = secondsPerAd;
    }

    public void loadAds(Activity activity, ArrayList<View> ads) {
        this.ads = ads;
        removeAllViews();
        for (View ad : ads) {
            addView(ad, new LayoutParams(adWidth, adHeight));
        }
        refresh();
    }

    public void start() {
        // Clearing first keeps a single pending callback, so repeated starts never speed up the
        // rotation.
        pause();
        postDelayed(nextAd, secondsPerAd * 1000L);
    }

    public void resume() {
        start();
    }

    public void pause() {
        removeCallbacks(nextAd);
    }

    // back to the first ad
    public void refresh() {
        showAd(firstAd);
    }

    private void showAd(int index) {
        if (ads.isEmpty()) {
            return;
        }
        // Keeps currentAd within 0 to size - 1; an empty list returns above and leaves it
        // unchanged.
        currentAd = index % ads.size();
        for (int i = 0; i < ads.size(); i++) {
            ads.get(i).setVisibility(i == currentAd ? View.VISIBLE : View.GONE);
        }
    }
}
