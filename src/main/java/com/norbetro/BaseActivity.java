/*
 * Base for the game screens: it holds the pause menu and the mask over the board, counts the card
 * faces shipped as drawables, and gives ad callbacks that only onNativeAdsLoaded fills. The view
 * fields are public and set nowhere here, so they stay null until assigned, and showMenu, hideMenu
 * and dismissAdOverlay need them set first. showMenu and hideMenu change the menu's visibility and
 * buttonsEnabled together, so the flag matches the menu unless other code writes it.
 */
package com.norbetro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Hindu.Religion.Memory.Games.R;
import com.kovacnicaCmsLibrary.CmsHelper;
import com.norbetro.utils.SettingsStore;

import java.util.ArrayList;

/**
 * What both game screens share: the pause menu, the mask over the board and the ad callbacks.
 */
public class BaseActivity extends Activity {

    // blocks the board while it is visible
    public RelativeLayout maskLayout;
    // the pause menu
    public RelativeLayout containerLayout;
    public ImageView resumeButton, restartButton, homeButton, musicButton, soundButton;
    // the menu takes taps only while it is shown
    public boolean buttonsEnabled;
    public ArrayList<Integer> pendingActions = new ArrayList<Integer>();
    public int clickCount;
    // how many card faces (card_1 .. card_N) ship
    public int cardTypeCount;
    public ArrayList<View> nativeAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts consecutive faces: with card_1 to card_12 present and card_13 absent it stops at
        // 12, since getIdentifier returns 0 for a missing name; a gap ends the count early, and no
        // card_1 leaves it at 0.
        while (getResources().getIdentifier("card_" + (cardTypeCount + 1), "drawable",
                getPackageName()) != 0) {
            cardTypeCount++;
        }
    }

    public void showMenu() {
        // Settings are read afresh on every show, so the icons follow changes made while the menu
        // was hidden; both default to on.
        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        musicButton.setImageResource(settings.getBoolean("is_music_on", true)
                ? R.drawable.music_on : R.drawable.music_off);
        soundButton.setImageResource(settings.getBoolean("is_sound_on", true)
                ? R.drawable.sound_on : R.drawable.sound_off);
        containerLayout.setVisibility(View.VISIBLE);
        buttonsEnabled = true;
    }

    public void hideMenu() {
        containerLayout.setVisibility(View.GONE);
        buttonsEnabled = false;
    }

    // releases the drawables of a view tree before its views are dropped
    public void unbindDrawables(View view) {
        // Clearing the callback stops the drawable from holding the view; the recursion then walks
        // every child, so one call on the root covers the whole tree.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // ad library callbacks, by zone name
    public void onBannerLoaded(String name) {
    }

    public void onBannerFailed(String name) {
    }

    public void onInterstitialShown(String name) {
    }

    public void onInterstitialClosed(String name) {
    }

    public void onNativeAdsLoaded(String name) {
        // Replaces any earlier list with the ads CmsHelper holds for that zone.
        nativeAds = CmsHelper.getNativeAds(this, name);
    }

    public void dismissAdOverlay() {
        maskLayout.setVisibility(View.GONE);
    }

    public void showAdIfNeeded() {
        // Reports the banner zone as loaded through the same callback the ad library uses, which
        // does nothing here.
        onBannerLoaded(getString(R.string.cms_banner));
    }
}
