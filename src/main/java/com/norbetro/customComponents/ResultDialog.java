/*
 * One layout serves both modes: the private constructor sets the result text and the ad scroller,
 * and each public constructor then maps the buttons to action codes. A button given 0 is hidden,
 * and a shown one records its code and closes the dialog; action stays 0 when the dialog closes
 * otherwise.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Hindu.Religion.Memory.Games.R;

/**
 * Shown when a board is solved. The button pressed is kept in action before the dialog closes.
 */
public class ResultDialog extends Dialog {

    // one player: 1 restart, 2 next, 3 home; two players: 1 restart, 2 home once the match is
    // over, else 2 next
    public int action;

    private final NativeAdsScroller nativeAdView;

    private ResultDialog(Activity activity, String result) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_result);
        ((TextView) findViewById(R.id.resultText)).setText(result);
        nativeAdView = (NativeAdsScroller) findViewById(R.id.nativeAdScroller);
    }

    public ResultDialog(Activity activity, int coins, String time, int stars) {
        // The one-player text is formatted with coins, time and stars in that order, and all three
        // buttons are offered.
        this(activity, activity.getString(R.string.result_one_player, coins, time, stars));
        setButton(R.id.restartBtn, 1);
        setButton(R.id.nextBtn, 2);
        setButton(R.id.homeBtn, 3);
    }

    public ResultDialog(Activity activity, boolean player1Won, int player1Stars, int player2Stars,
                        boolean matchOver) {
        // The winner is passed as 1 or 2, followed by both star counts.
        this(activity, activity.getString(R.string.result_two_players, player1Won ? 1 : 2,
                player1Stars, player2Stars));
        // Before the match is over only the next button shows; once over, restart and home show
        // and next hides.
        setButton(R.id.restartBtn, matchOver ? 1 : 0);
        setButton(R.id.nextBtn, matchOver ? 0 : 2);
        setButton(R.id.homeBtn, matchOver ? 2 : 0);
    }

    // a button of action 0 is not offered
    private void setButton(int id, final int buttonAction) {
        View button = findViewById(id);
        button.setVisibility(buttonAction == 0 ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action = buttonAction;
                dismiss();
            }
        });
    }

    public NativeAdsScroller getNativeAdView() {
        return nativeAdView;
    }
}
