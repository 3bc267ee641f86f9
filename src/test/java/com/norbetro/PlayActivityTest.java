/*
 * Plays the one-player board through real taps, opened from the home screen's play button at the
 * level set by reachLevel, with idle moving time forward so the clock and delayed flips run. The
 * tests read the moves left, the clock and the result text. They also check what is stored in the
 * settings: coins, stars earned, best times, unlocked levels and the music and sound switches.
 */
package com.norbetro;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.customComponents.FailDialog;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.data.GameManager;
import com.norbetro.data.LevelInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayActivityTest extends GameTestSupport {

    PlayActivity start() throws InterruptedException {
        return open(R.id.playBtn, PlayActivity.class);
    }

    @Test
    public void boardIsFaceDownWithThePackBackLevelMovesAndTime() throws Exception {
        // level 16, the first of pack 2: 4 x 3 cards, 6 pairs and 3 extra moves
        reachLevel(15);
        PlayActivity play = start();
        // 4 x 3 gives 12 cards, all face down with the pack 2 back.
        assertEquals(12, cards(play).size());
        for (FlipImageView card : cards(play)) {
            assertFalse(card.isFlipped());
            assertShows(R.drawable.cards_bg_2, card);
        }
        assertEquals("16", text(play, R.id.gameNumber));
        // Moves left start at pairs plus extra moves: 6 + 3 = 9.
        assertEquals("9", text(play, R.id.movesLeftTextView));
        assertEquals("00:00", text(play, R.id.timeTextView));
    }

    @Test
    public void turningCards() throws Exception {
        // level 5: 8 pairs, 13 moves
        reachLevel(4);
        PlayActivity play = start();
        // The delay before a missed pair turns back comes from the app's string resources, so the
        // waits below follow it.
        int delay = Integer.parseInt(play.getString(R.string.sleep_interval_to_view_cards));

        FlipImageView first = faceDown(play);
        first.performClick();
        idle(1100);
        assertEquals("the clock starts at the first flip", "00:01", text(play, R.id.timeTextView));
        first.performClick();
        assertTrue("a face-up card can't be turned again", first.isFlipped());

        FlipImageView miss = find(play, first, false);
        miss.performClick();
        // The missed pair stays up for the whole delay: both show at delay - 50 ms and both are
        // down at delay + 50 ms. The miss costs a move, 13 to 12.
        idle(delay - 50);
        assertTrue(first.isFlipped() && miss.isFlipped());
        idle(100);
        assertFalse(first.isFlipped() || miss.isFlipped());
        assertEquals("12", text(play, R.id.movesLeftTextView));

        FlipImageView third = faceDown(play);
        third.performClick();
        FlipImageView fourth = find(play, third, false);
        fourth.performClick();
        FlipImageView next = find(play, fourth, false);
        // find avoids a card that pairs with the fourth but may return one that pairs with the
        // third, so another card is taken; the two cards of a pair carry equal tags.
        if (next.getTag().equals(third.getTag())) {
            next = find(play, next, false);
        }
        next.performClick();
        assertFalse("a third tap checks the waiting pair at once", third.isFlipped() || fourth.isFlipped());
        // Turning the waiting pair down early still counts its move, 12 to 11.
        assertEquals("11", text(play, R.id.movesLeftTextView));

        FlipImageView match = find(play, next, true);
        match.performClick();
        idle(delay + 300);
        // A matched pair stays face up and is disabled for good, and a match costs a move as well,
        // 11 to 10.
        assertTrue(next.isFlipped() && match.isFlipped() && match.isForeverDisabled());
        assertEquals("10", text(play, R.id.movesLeftTextView));
    }

    @Test
    public void solvingShowsTheResultAndKeepsTheProgress() throws Exception {
        // level 1: 2 pairs, 4 moves, three stars up to 8 s
        PlayActivity play = start();
        clearBoard(play);
        GameManager game = GameManager.getInstance();
        // Level 1 is solved with no miss in about a second, well under the 8 s for three stars;
        // coins and stars are then added up in the settings.
        assertEquals("Coins: 3\nTime: 00:01\nStars: 3",
                ((TextView) dialog().findViewById(R.id.resultText)).getText().toString());
        assertEquals(3, settings().getInt("coins_earned", 0));
        assertEquals(3, settings().getInt("stars_earned", 0));
        assertFalse("next level unlocked and saved", settings().getBoolean("level_1_locked", true));
        long bestTime = game.levels.get(0).getBestTime();
        // The best time is kept in the level object and saved under the key of level index 0.
        assertEquals(bestTime, settings().getInt("level_0_best_time", 0));

        press(dialog(), R.id.restartBtn);
        assertEquals("1", text(play, R.id.gameNumber));
        assertEquals("4", text(play, R.id.movesLeftTextView));
        assertFalse(cards(play).get(0).isFlipped());
        waitForImages(play);
        FlipImageView slow = faceDown(play);
        slow.performClick();
        // Ten seconds lie between the 8 s and 12 s limits, so this solve earns fewer time stars
        // than the first.
        idle(10000);
        find(play, slow, true).performClick();
        clearBoard(play);
        assertEquals("a slower time keeps the best time", bestTime, game.levels.get(0).getBestTime());
        assertEquals("only a gain of time stars counts", 3, settings().getInt("stars_earned", 0));

        press(dialog(), R.id.nextBtn);
        // Next opens level 2: 3 pairs, 6 cards and 5 moves.
        assertEquals("2", text(play, R.id.gameNumber));
        assertEquals("5", text(play, R.id.movesLeftTextView));
        assertEquals(6, cards(play).size());
        waitForImages(play);
        clearBoard(play);
        press(dialog(), R.id.homeBtn);
        assertTrue(play.isFinishing());
    }

    @Test
    public void nextGoesHomeAtTheEndOfAPackAndAfterTheLastLevel() throws Exception {
        reachLevel(14);
        PlayActivity play = start();
        clearBoard(play);
        press(dialog(), R.id.nextBtn);
        // Level 15 closes pack 1. Without the stars that pack 2 needs, next leaves the activity
        // instead of opening level 16.
        assertTrue("pack 2 is locked by stars", play.isFinishing());

        reachLevel(29);
        // Level 30 is the last, so next and home both close the activity.
        for (int button : new int[]{R.id.nextBtn, R.id.homeBtn}) {
            play = start();
            assertEquals("30", text(play, R.id.gameNumber));
            clearBoard(play);
            press(dialog(), button);
            assertTrue(play.isFinishing());
        }
    }

    @Test
    public void failingOffersRestartHomeAndMoreMoves() throws Exception {
        // level 1: 4 moves, and every miss costs one
        PlayActivity play = start();
        for (int i = 0; i < 4; i++) {
            playPair(play, false);
        }
        // Four misses use all 4 moves of level 1 and open the fail dialog.
        assertTrue(dialog() instanceof FailDialog && dialog().isShowing());
        String shown = text(play, R.id.timeTextView);

        press(dialog(), R.id.oneMoveBtn);
        assertEquals("1", text(play, R.id.movesLeftTextView));
        // Adding one move brings the board back with the clock where it stopped.
        assertEquals(shown, text(play, R.id.timeTextView));
        idle(1000);
        assertNotEquals("the clock goes on", shown, text(play, R.id.timeTextView));

        playPair(play, false);
        press(dialog(), R.id.fiveMovesBtn);
        // With no moves left, five more give exactly 5.
        assertEquals("5", text(play, R.id.movesLeftTextView));

        for (int i = 0; i < 5; i++) {
            playPair(play, false);
        }
        press(dialog(), R.id.restartBtn);
        // Restart after a fail brings back the 4 moves and a zeroed clock.
        assertEquals("4", text(play, R.id.movesLeftTextView));
        assertEquals("00:00", text(play, R.id.timeTextView));

        for (int i = 0; i < 4; i++) {
            playPair(play, false);
        }
        press(dialog(), R.id.homeBtn);
        assertTrue(play.isFinishing());
    }

    @Test
    public void pauseMenuStopsTheClockAndResumesIt() throws Exception {
        PlayActivity play = start();
        faceDown(play).performClick();
        idle(2100);
        play.findViewById(R.id.timeContainer).performClick();
        assertEquals(View.VISIBLE, play.containerLayout.getVisibility());
        idle(3000);
        // The menu also opens from the clock and stops it, so 3 s later it still shows 00:02.
        assertEquals("00:02", text(play, R.id.timeTextView));

        play.findViewById(R.id.resumeBtn).performClick();
        assertEquals(View.GONE, play.containerLayout.getVisibility());
        idle(1000);
        // Resuming runs the clock on from where it stopped: 2 s plus 1 s shows 00:03.
        assertEquals("00:03", text(play, R.id.timeTextView));

        play.onBackPressed();
        assertEquals(View.VISIBLE, play.containerLayout.getVisibility());
        idle(3000);
        play.onBackPressed();
        // A second back closes the menu and resumes the clock, just as the resume button does.
        assertEquals(View.GONE, play.containerLayout.getVisibility());
        idle(1000);
        assertEquals("00:04", text(play, R.id.timeTextView));
    }

    @Test
    public void pauseMenuRestartsAndGoesHome() throws Exception {
        PlayActivity play = start();
        playPair(play, false);
        play.onBackPressed();
        play.findViewById(R.id.restartBtn).performClick();
        assertEquals(View.GONE, play.containerLayout.getVisibility());
        // Restart from the menu closes it and resets the moves and the clock.
        assertEquals("4", text(play, R.id.movesLeftTextView));
        assertEquals("00:00", text(play, R.id.timeTextView));

        play.onBackPressed();
        play.findViewById(R.id.homeBtn).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void musicAndSoundToggles() throws Exception {
        PlayActivity play = start();
        assertTrue(UIAplication.backgroundMusic.isPlaying());
        play.onBackPressed();
        play.findViewById(R.id.musicBtn).performClick();
        assertFalse(UIAplication.backgroundMusic.isPlaying());
        // Each toggle writes is_music_on and swaps the button image.
        assertFalse(settings().getBoolean("is_music_on", true));
        assertShows(R.drawable.music_off, play.musicButton);
        play.findViewById(R.id.musicBtn).performClick();
        assertTrue(UIAplication.backgroundMusic.isPlaying());
        assertTrue(settings().getBoolean("is_music_on", false));

        play.findViewById(R.id.resumeBtn).performClick();
        faceDown(play).performClick();
        // Robolectric's sound pool shadow is told that the flip sound has loaded before its played
        // record is read; clearPlayed empties that record, so each later check sees only new
        // plays.
        sounds().notifyResourceLoaded(R.raw.filp_card, true);
        assertTrue(sounds().wasResourcePlayed(R.raw.filp_card));
        sounds().clearPlayed();

        play.onBackPressed();
        play.findViewById(R.id.soundBtn).performClick();
        assertFalse(settings().getBoolean("is_sound_on", true));
        assertShows(R.drawable.sound_off, play.soundButton);
        play.findViewById(R.id.resumeBtn).performClick();
        faceDown(play).performClick();
        // With sound off a flip plays nothing, and turning sound on again brings the flip sound
        // back.
        assertFalse(sounds().wasResourcePlayed(R.raw.filp_card));

        play.onBackPressed();
        play.findViewById(R.id.soundBtn).performClick();
        play.findViewById(R.id.resumeBtn).performClick();
        faceDown(play).performClick();
        assertTrue(sounds().wasResourcePlayed(R.raw.filp_card));
    }

    @Test
    public void rateDialogOpensOnceAtItsLevel() throws Exception {
        // Opens the level set by the show_rate_after resource, where the rate dialog is due.
        reachLevel(Integer.parseInt(settingsString(R.string.show_rate_after)) - 1);
        PlayActivity play = start();
        Dialog rate = dialog();
        assertTrue(rate.isShowing());
        RatingBar bar = rate.findViewById(R.id.ratingBar);
        // The listener is called directly, as if 4 stars were picked; that opens the store page
        // for this package and closes the dialog.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        idle(0);
        Intent store = shadowOf(play).getNextStartedActivity();
        assertEquals("market://details?id=" + play.getPackageName(), store.getDataString());
        assertFalse(rate.isShowing());
        faceDown(play).performClick();
        idle(1100);
        assertEquals("the clock shows after the dialog", "00:01", text(play, R.id.timeTextView));

        play = start();
        assertFalse("shown once", dialog() != rate && dialog().isShowing());
    }

    @Test
    public void lowRatingWritesAMail() throws Exception {
        reachLevel(Integer.parseInt(settingsString(R.string.show_rate_after)) - 1);
        PlayActivity play = start();
        RatingBar bar = dialog().findViewById(R.id.ratingBar);
        // A rating of 3 starts a mail to the feedback address instead of opening the store.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3, true);
        Intent mail = shadowOf(play).getNextStartedActivity();
        assertEquals("mailto:" + play.getString(R.string.feedbackMail), mail.getDataString());
    }

    @Test
    public void comingBackOpensThePauseMenu() throws Exception {
        ActivityController<PlayActivity> controller = startFromHome(R.id.playBtn, PlayActivity.class);
        assertEquals(View.GONE, controller.get().containerLayout.getVisibility());
        controller.pause().stop().restart().start().resume();
        // Stopping the activity and coming back through restart opens the pause menu.
        assertEquals(View.VISIBLE, controller.get().containerLayout.getVisibility());
    }

    @Test
    public void timeStarsCountOnlyTheirGain() throws Exception {
        // level 1: three stars up to 8 s, two up to 12 s, one up to 18 s
        PlayActivity play = start();
        LevelInfo level = GameManager.getInstance().currentLevel;
        // This calculateStars takes milliseconds and gives time stars only: 18 999 ms still falls
        // within 18 s for one star, while 19 000 ms gives none.
        assertEquals(1, play.calculateStars(18999));
        assertEquals(0, play.calculateStars(19000));
        assertEquals(1, settings().getInt("stars_earned", 0));
        assertEquals(2, play.calculateStars(12000));
        assertEquals(3, play.calculateStars(8999));
        // Each better result adds only its gain to stars earned: 1, then +1 for 2, then +1 for 3.
        assertEquals(3, settings().getInt("stars_earned", 0));
        assertEquals(1, play.calculateStars(13000));
        // A worse time leaves the level's 3 stars and the total as they were.
        assertEquals(3, level.getStars());
        assertEquals(3, settings().getInt("stars_earned", 0));
    }

    /**
     * Reads a string resource of the app under test.
     */
    static String settingsString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
