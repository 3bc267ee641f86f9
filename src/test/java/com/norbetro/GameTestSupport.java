/*
 * Robolectric base for tests that drive the real screens: it starts the home screen, follows a
 * button's intent to the game screen, waits for the card images, then taps cards and reads
 * dialogs. Time moves only through the main looper's shadow, so the delayed pair check runs only
 * when a helper advances the clock. Native graphics mode gives bitmaps real pixels for
 * assertShows.
 */
package com.norbetro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.customComponents.ResultDialog;
import com.norbetro.utils.SettingsStore;
import com.norbetro.utils.SoundManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game as a person would: the home screen opens the game screen, cards are tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestSupport {

    HomeActivity home;

    /**
     * A new wrapper per call, all over the game's one settings file in the test application.
     */
    static SettingsStore settings() {
        return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
    }

    // progress as a player who has reached the level (0-based) would have it
    static void reachLevel(int index) {
        // Unlocks levels 0 to index, so the home screen's search lands on index; call it before
        // startFromHome, as the home screen's onCreate loads the levels.
        for (int i = 0; i <= index; i++) {
            settings().putBoolean("level_" + i + "_locked", false);
        }
    }

    /** Opens the home screen, taps the button and opens the screen it starts, with its board. */
    <T extends Activity> ActivityController<T> startFromHome(int buttonId, Class<T> screen) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(buttonId).performClick();
        // startActivity is only recorded, so the intent is taken from the shadow and its target
        // checked before that screen is built.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        // Runs what the screen posted while starting before the window events are sent.
        idle(0);
        // as Android does once the window shows: its views learn they are visible (the clock
        // ticks only then), and the window gets focus, when the board is built
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        controller.windowFocusChanged(true);
        return controller;
    }

    /** As startFromHome, once the card images are in place. */
    <T extends Activity> T open(int buttonId, Class<T> screen) throws InterruptedException {
        T activity = startFromHome(buttonId, screen).get();
        waitForImages(activity);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the image loader's threads put the card backs in place before cards are tapped. */
    static void waitForImages(Activity activity) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, since the loader works on its own
        // threads; each round first runs main-thread tasks so finished loads are delivered.
        for (int tries = 0; tries < 500; tries++) {
            idle(0);
            boolean loading = false;
            for (FlipImageView card : cards(activity)) {
                // A URI is reported only while a load for that view is pending, so all nulls mean
                // every card has its image.
                loading |= ImageLoader.getInstance().getLoadingUriForView(card) != null;
            }
            if (!loading) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("card images still loading");
    }

    static List<FlipImageView> cards(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.cardsContainer);
        List<FlipImageView> cards = new ArrayList<FlipImageView>();
        for (int i = 0; i < container.getChildCount(); i++) {
            cards.add((FlipImageView) container.getChildAt(i).findViewById(R.id.card));
        }
        return cards;
    }

    /** The face-down card showing the same face (match) or another face (no match). */
    static FlipImageView find(Activity activity, FlipImageView card, boolean match) {
        for (FlipImageView other : cards(activity)) {
            // The tag identifies the face, so equal tags mean a pair; the first face-down card
            // that fits is returned.
            if (other != card && !other.isFlipped() && other.getTag().equals(card.getTag()) == match) {
                return other;
            }
        }
        throw new AssertionError("no such card");
    }

    static FlipImageView faceDown(Activity activity) {
        for (FlipImageView card : cards(activity)) {
            if (!card.isFlipped()) {
                return card;
            }
        }
        throw new AssertionError("no face-down card");
    }

    /** Turns a matching pair and lets the pair be checked. */
    static void playPair(Activity activity, boolean match) {
        FlipImageView first = faceDown(activity);
        first.performClick();
        find(activity, first, match).performClick();
        // Waits the viewing pause from the game's own string resource plus a 300 ms margin.
        idle(Integer.parseInt(activity.getString(R.string.sleep_interval_to_view_cards)) + 300);
    }

    /** Runs the delayed pair check alone, before the cards' animations end. */
    static void runPairCheck(Activity activity) {
        // Stops 1 ms short, moves the clock without running anything, then runs a single task, so
        // nothing else due at that moment runs with it.
        idle(Integer.parseInt(activity.getString(R.string.sleep_interval_to_view_cards)) - 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** The image shows that drawable: the colour near its left edge is the drawable's own. */
    static void assertShows(int drawableId, ImageView view) {
        android.graphics.Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        android.graphics.Bitmap art = BitmapFactory.decodeResource(view.getResources(), drawableId);
        // Samples one pixel at a twentieth of the width and half the height of each bitmap, for
        // 200 x 300 that is (10, 150), so the two may differ in size.
        assertEquals(art.getPixel(art.getWidth() / 20, art.getHeight() / 2),
                shown.getPixel(shown.getWidth() / 20, shown.getHeight() / 2));
    }

    /** Finds pairs until the board is cleared and the result shows. */
    static void clearBoard(Activity activity) {
        // The latest dialog is null or another one until the board is solved; a board that never
        // shows the result ends in an AssertionError from faceDown or find.
        while (!(dialog() instanceof ResultDialog && dialog().isShowing())) {
            playPair(activity, true);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // Runs what the click posted to the main thread before the test goes on.
        idle(0);
    }

    static ShadowSoundPool sounds() throws Exception {
        // soundPool is private, so reflection reads it; with the same application getInstance
        // returns the game's instance, whose shadow reports played sounds.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundManager.getInstance(RuntimeEnvironment.getApplication())));
    }
}
