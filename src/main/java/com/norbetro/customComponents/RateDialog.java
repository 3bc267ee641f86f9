/*
 * A no-title dialog whose rating bar is the answer: the first rating the user sets opens an intent
 * and closes the dialog. show stores "rate_shown" and wasShown reads it back, so callers can show
 * the dialog once.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.RatingBar;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.utils.SettingsStore;

import java.util.Map;

/**
 * Asks for a rating: from storeFrom up it opens the game's store page, below it a mail to the
 * given address. It is shown once ("rate_shown").
 */
public class RateDialog extends Dialog {

    public RateDialog(final Activity activity, Map<String, ?> settings, float rating, int step,
                      final int storeFrom, final String mail) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setStepSize(step);
        ratingBar.setRating(rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
                // fromUser keeps programmatic rating changes from opening anything. With storeFrom
                // 4, a user rating of 4 or 4.5 opens the store page and 3.5 opens a mail to mail.
                if (fromUser) {
                    activity.startActivity(value >= storeFrom
                            ? new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName()))
                            : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)));
                    dismiss();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Stored once the dialog shows, so wasShown turns true even if no rating is given.
        SettingsStore.getInstance(getContext()).putBoolean("rate_shown", true);
    }

    public boolean wasShown() {
        return SettingsStore.getInstance(getContext()).getBoolean("rate_shown", false);
    }
}
