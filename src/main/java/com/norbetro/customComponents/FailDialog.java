/*
 * A no-title dialog whose four buttons share one click handler; each sets action and closes the
 * dialog, so code run on dismissal can read the choice. action stays 0 when the dialog closes any
 * other way, such as by the back key. The native-ad scroller in its layout is handed out for the
 * owner to fill.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.Hindu.Religion.Memory.Games.R;

/**
 * Shown when the moves run out. The button pressed is kept in action before the dialog closes.
 */
public class FailDialog extends Dialog implements View.OnClickListener {

    // 1 restart, 2 home, 3 one more move, 4 five more moves
    public int action;

    private final NativeAdsScroller nativeAdView;

    public FailDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fail);
        findViewById(R.id.restartBtn).setOnClickListener(this);
        findViewById(R.id.homeBtn).setOnClickListener(this);
        findViewById(R.id.oneMoveBtn).setOnClickListener(this);
        findViewById(R.id.fiveMovesBtn).setOnClickListener(this);
        nativeAdView = (NativeAdsScroller) findViewById(R.id.nativeAdScroller);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restartBtn:
                action = 1;
                break;
            case R.id.homeBtn:
                action = 2;
                break;
            case R.id.oneMoveBtn:
                action = 3;
                break;
            case R.id.fiveMovesBtn:
                action = 4;
                break;
        }
        // Dismissal comes after action is set, so a dismiss listener never reads the old value.
        dismiss();
    }

    public NativeAdsScroller getNativeAdView() {
        return nativeAdView;
    }
}
