/*
 * Checks under Robolectric that the launcher opens HomeActivity and that its play and two-player
 * buttons open the level reached.
 */
package com.norbetro;

import android.content.Intent;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.data.GameManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class HomeTest extends GameTestSupport {

    @Test
    public void launcherOpensTheHomeScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void playOpensTheLastUnlockedLevel() {
        reachLevel(16);
        PlayActivity play = startFromHome(R.id.playBtn, PlayActivity.class).get();
        GameManager game = GameManager.getInstance();
        // Index 16 is level 17, the second level of pack 2, which holds levels 16 to 30, so its
        // number within the pack is 2 while the screen shows 17.
        assertSame(game.levels.get(16), game.currentLevel);
        assertEquals(2, game.currentLevelNumber);
        assertEquals("17", play.levelNumberText.getText().toString());
    }

    @Test
    public void twoPlayersOpensTheBoardOfThatLevel() {
        reachLevel(3);
        MultiPlayerActivity multi = startFromHome(R.id.twoPlayersBtn, MultiPlayerActivity.class).get();
        // The board uses the very config object of level index 3, level 4, whose 12 cards are
        // counted here.
        assertSame(GameManager.getInstance().levels.get(3).getConfig(), multi.gameConfig);
        assertEquals(12, cards(multi).size());
    }
}
