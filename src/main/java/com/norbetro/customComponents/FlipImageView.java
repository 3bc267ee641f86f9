/*
 * A card view that is its own click listener: a tap asks the listener whether the card may turn,
 * then reports it selected and revealed, shows the face with an animation and reports the turn
 * started. Listener, host activity, drawables, interpolator and duration are all set from outside;
 * without a listener taps do nothing, and duration is 0 until set. Two flags gate taps:
 * flippingEnabled for passing blocks and foreverDisabled, which blocks the card whatever the other
 * says.
 */
package com.norbetro.customComponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.norbetro.BaseActivity;

/**
 * A card that shows its back (drawable) or its face (flipped drawable) and turns on a tap.
 */
public class FlipImageView extends ImageView implements View.OnClickListener {

    public interface OnFlipListener {
        boolean canFlipCard(FlipImageView view);

        void onCardSelected(FlipImageView view);

        void onCardRevealed(FlipImageView view);

        void onFlipStarted(FlipImageView view);
    }

    private OnFlipListener listener;
    private BaseActivity activity;
    private Drawable drawable, flippedDrawable;
    private Interpolator interpolator;
    private int duration;
    private boolean flipped, flippingEnabled = true, foreverDisabled;

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // canFlipCard is asked last, only when the card accepts taps and a listener is set.
        if (isEnabledForFlip() && listener != null && listener.canFlipCard(this)) {
            listener.onCardSelected(this);
            listener.onCardRevealed(this);
            // The face is set before onFlipStarted, so the listener already sees the card flipped.
            flip(true, true);
            listener.onFlipStarted(this);
        }
    }

    /**
     * Shows the face (flipped) or the back at once; animated, the card then widens from its edge.
     * The end of an animated turn to the back lifts the host's mask.
     */
    public void flip(final boolean flipped, boolean animate) {
        this.flipped = flipped;
        // The image changes at once; the animation only scales the card's width from 0 to 1 over
        // duration ms.
        setImageDrawable(flipped ? flippedDrawable : drawable);
        if (animate) {
            setScaleX(0f);
            animate().scaleX(1f).setDuration(duration).setInterpolator(interpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Only a turn to the back lifts the mask, and only when a host
                            // activity was given; turning face up leaves the mask as it is.
                            if (!flipped && activity != null) {
                                activity.maskLayout.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isEnabledForFlip() {
        return flippingEnabled && !foreverDisabled;
    }

    public boolean isForeverDisabled() {
        return foreverDisabled;
    }

    public void setForeverDisableFlipping(boolean disabled) {
        foreverDisabled = disabled;
    }

    public void setIsFlippingEnabled(boolean enabled) {
        flippingEnabled = enabled;
    }

    public void setOnFlipListener(OnFlipListener listener) {
        this.listener = listener;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // Only the current side's image is swapped in, so a new back set while the face shows
        // appears at the next flip.
        if (!flipped) {
            setImageDrawable(drawable);
        }
    }

    public void setFlippedDrawable(Drawable flippedDrawable) {
        this.flippedDrawable = flippedDrawable;
        if (flipped) {
            setImageDrawable(flippedDrawable);
        }
    }
}
