/*
 * Checks the game's rules away from the board: how a level's stars mix time and spare moves, when
 * a pack opens, and that level data loads and saved progress comes back.
 */
package com.norbetro;

import android.content.Context;

import com.norbetro.data.GameConfig;
import com.norbetro.data.GameManager;
import com.norbetro.data.LevelInfo;
import com.norbetro.data.LevelPack;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest extends GameTestSupport {

    @Test
    public void levelStarsAreTheMeanOfTimeStarsAndSpareMoves() {
        LevelInfo level = new LevelInfo(new GameConfig(2, 2, 8, 12, 18), 4, 0);
        // With this level's 4 moves, level stars are the mean of time stars and 3 × moves left /
        // 4. For example, 4 moves left in 8.999 s give (3 + 3) / 2 = 3, and 2 left in 12.999 s
        // give (2 + 1.5) / 2 = 1.75.
        assertEquals(3f, level.calculateStars(4, 8999), 0);
        assertEquals(2.5f, level.calculateStars(4, 9000), 0);
        assertEquals(1.75f, level.calculateStars(2, 12999), 0);
        assertEquals(1.25f, level.calculateStars(2, 18999), 0);
        assertEquals(0f, level.calculateStars(0, 19000), 0);
    }

    @Test
    public void packOpensWithTheStarsItNeeds() {
        Context context = RuntimeEnvironment.getApplication();
        LevelPack pack = new LevelPack(2, 20);
        settings().putInt("stars_earned", 19);
        assertTrue(pack.isLocked(context));
        settings().putInt("stars_earned", 20);
        // A pack opens once stars earned reach what it needs: 19 of 20 keeps it locked.
        assertFalse(pack.isLocked(context));
        assertFalse(new LevelPack(1, 0).isLocked(context));
    }

    @Test
    public void levelsLoadAndKeepTheSavedProgress() {
        Context context = RuntimeEnvironment.getApplication();
        GameManager game = GameManager.getInstance();
        game.loadLevels(context);
        assertEquals(2, game.levelPacks.size());
        assertEquals(30, game.levels.size());
        for (LevelInfo level : game.levels) {
            GameConfig config = level.getConfig();
            // Each board has an even card count, so every card has a pair, and only the first
            // level starts unlocked.
            assertEquals(0, config.getRows() * config.getColumns() % 2);
            assertTrue(config.getPairs() <= 20);
            assertEquals(level != game.levels.get(0), level.isLocked());
        }

        game.levels.get(1).setLocked(false);
        game.levels.get(0).setStars(2);
        game.levels.get(0).setBestTime(5000);
        game.saveProgress(context);
        // Saving and loading again keeps the unlock, the stars and the best time, while level
        // index 2 stays locked.
        game.loadLevels(context);
        assertFalse(game.levels.get(1).isLocked());
        assertTrue(game.levels.get(2).isLocked());
        assertEquals(2, game.levels.get(0).getStars());
        assertEquals(5000, game.levels.get(0).getBestTime());
    }
}
