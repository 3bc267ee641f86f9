/*
 * Plain stand-in for the ad library (CMS ads); no ad service is reached here. It shows no
 * interstitial, has no banner and no native ads, and so calls none of the activities' ad callbacks.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CmsHelper {

    // true when an interstitial of that zone is shown; none is
    public static boolean showAd(Activity activity, String zone) {
        return false;
    }

    public static ViewGroup getBannerView(Activity activity, String zone) {
        return null;
    }

    public static ArrayList<View> getNativeAds(Activity activity, String zone) {
        return new ArrayList<View>();
    }
}
