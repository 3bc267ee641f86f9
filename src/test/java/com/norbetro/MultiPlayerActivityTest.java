/*
 * Plays the two-player board through real taps on cards and buttons, opened from the home screen
 * at the level set by reachLevel, with idle moving time forward so delayed flips run. Whose turn
 * it is shows on the back of the face-down cards: cards_bg_1 for player one and cards_bg_2 for
 * player two. The tests also read the move counters, the star images of won boards and the pause
 * menu.
 */
package com.norbetro;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.customComponents.FlipImageView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MultiPlayerActivityTest extends GameTestSupport {

    MultiPlayerActivity start() throws InterruptedException {
        return open(R.id.twoPlayersBtn, MultiPlayerActivity.class);
    }

    /**
     * Face-up cards show their picture, so only face-down ones carry the back that marks whose
     * turn it is.
     */
    static void assertFaceDownShow(int back, MultiPlayerActivity multi) {
        for (FlipImageView card : cards(multi)) {
            if (!card.isFlipped()) {
                assertShows(back, card);
            }
        }
    }

    @Test
    public void boardStartsFaceDownWithPlayerOnesBack() throws Exception {
        MultiPlayerActivity multi = start();
        assertEquals(4, cards(multi).size());
        for (FlipImageView card : cards(multi)) {
            assertFalse(card.isFlipped());
        }
        assertFaceDownShow(R.drawable.cards_bg_1, multi);
        assertEquals("0", text(multi, R.id.player1Moves));
        assertEquals("0", text(multi, R.id.player2Moves));
        assertNull(multi.player1StarsView.getDrawable());
        assertNull(multi.player2StarsView.getDrawable());
    }

    @Test
    public void turnsPassOnTheSecondMiss() throws Exception {
        // level 5: 4 x 4 cards, turns mode 0
        reachLevel(4);
        MultiPlayerActivity multi = start();
        FlipImageView first = faceDown(multi);
        first.performClick();
        FlipImageView second = find(multi, first, false);
        second.performClick();
        FlipImageView third = find(multi, second, false);
        third.performClick();
        // A turn is two cards, so a third tap is ignored while the missed pair still shows.
        assertFalse("two cards a turn", third.isFlipped());
        idle(1000);
        // Once the pair turns back, player one still plays: one miss does not pass the turn.
        assertFaceDownShow(R.drawable.cards_bg_1, multi);

        playPair(multi, true);
        assertEquals("1", text(multi, R.id.player1Moves));
        playPair(multi, false);
        // That was player one's second miss, with a match in between, so the board passes to
        // player two; the match did not clear the count of misses.
        assertFaceDownShow(R.drawable.cards_bg_2, multi);
        playPair(multi, true);
        assertEquals("1", text(multi, R.id.player2Moves));
        playPair(multi, false);
        // Player two's first miss keeps the turn, and the second hands it back.
        assertFaceDownShow(R.drawable.cards_bg_2, multi);
        playPair(multi, false);
        assertFaceDownShow(R.drawable.cards_bg_1, multi);
    }

    @Test
    public void turnsModeOneMasksTheBoardWhileAMissTurnsBack() throws Exception {
        // level 3 plays in turns mode 1
        reachLevel(2);
        MultiPlayerActivity multi = start();
        FlipImageView first = faceDown(multi);
        first.performClick();
        find(multi, first, false).performClick();
        runPairCheck(multi);
        // In turns mode 1 the mask shows while the missed pair is checked and is gone 300 ms
        // later.
        assertEquals(View.VISIBLE, multi.maskLayout.getVisibility());
        idle(300);
        assertEquals(View.GONE, multi.maskLayout.getVisibility());
    }

    @Test
    public void clearedBoardsGiveStarsUntilTheMatchIsOver() throws Exception {
        // level 1: 2 pairs, so the player who finds both wins the board
        MultiPlayerActivity multi = start();
        clearBoard(multi);
        assertEquals("Player 1 wins the board\nPlayer 1: 1 stars\nPlayer 2: 0 stars",
                ((TextView) dialog().findViewById(R.id.resultText)).getText().toString());
        press(dialog(), R.id.nextBtn);
        // Next clears the moves and keeps the stars on screen, and board 2 starts with player two,
        // as the back shows.
        assertEquals("0", text(multi, R.id.player1Moves));
        assertFaceDownShow(R.drawable.cards_bg_2, multi);
        assertShows(R.drawable.player_1_stars_1, multi.player1StarsView);
        assertShows(R.drawable.player_2_stars_0, multi.player2StarsView);

        // the first player of each board finds both pairs: stars 1-1, 2-1, 2-2, 3-2
        for (int board = 2; board <= 5; board++) {
            waitForImages(multi);
            clearBoard(multi);
            // A match is five boards, with the first player alternating. Next shows after boards 1
            // to 4; after board 5, at 3 stars to 2, restart begins a new match.
            assertEquals(board < 5, dialog().findViewById(R.id.nextBtn).getVisibility() == View.VISIBLE);
            press(dialog(), board < 5 ? R.id.nextBtn : R.id.restartBtn);
        }
        // Restart sets both star images to a transparent color, and player one starts again.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) multi.player1StarsView.getDrawable()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) multi.player2StarsView.getDrawable()).getColor());
        assertFaceDownShow(R.drawable.cards_bg_1, multi);

        // This plays a second full match; home on its last result closes the activity.
        for (int board = 1; board < 5; board++) {
            waitForImages(multi);
            clearBoard(multi);
            press(dialog(), R.id.nextBtn);
        }
        waitForImages(multi);
        clearBoard(multi);
        press(dialog(), R.id.homeBtn);
        assertTrue(multi.isFinishing());
    }

    @Test
    public void pauseMenu() throws Exception {
        MultiPlayerActivity multi = start();
        playPair(multi, true);
        multi.findViewById(R.id.pauseBtn).performClick();
        assertEquals(View.VISIBLE, multi.containerLayout.getVisibility());
        multi.onBackPressed();
        // Back closes the open menu and a second back opens it again, so the resume button can
        // close it.
        assertEquals(View.GONE, multi.containerLayout.getVisibility());
        multi.onBackPressed();
        multi.findViewById(R.id.resumeBtn).performClick();
        assertEquals(View.GONE, multi.containerLayout.getVisibility());

        multi.findViewById(R.id.pauseBtn).performClick();
        multi.findViewById(R.id.musicBtn).performClick();
        // Music off stops the shared background player at once and swaps the button image.
        assertFalse(UIAplication.backgroundMusic.isPlaying());
        assertShows(R.drawable.music_off, multi.musicButton);
        multi.findViewById(R.id.soundBtn).performClick();
        assertFalse(settings().getBoolean("is_sound_on", true));
        multi.findViewById(R.id.restartBtn).performClick();
        assertEquals("0", text(multi, R.id.player1Moves));
        assertFalse(cards(multi).get(0).isFlipped());

        multi.onBackPressed();
        multi.findViewById(R.id.homeBtn).performClick();
        assertTrue(multi.isFinishing());
    }
}
