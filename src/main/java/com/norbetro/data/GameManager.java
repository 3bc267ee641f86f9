/*
 * Process-wide holder of the level list, the packs and the choice passed from the home screen to
 * the game screens. loadLevels rebuilds both lists from the raw JSON and overlays saved progress,
 * and saveProgress writes the same keys back. Keys use a level's index across all packs, so both
 * depend on the JSON keeping its order.
 */
package com.norbetro.data;

import android.content.Context;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.utils.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Holds the levels and packs, the level being played and the two-player board.
 */
public class GameManager {

    private static GameManager instance;

    public ArrayList<LevelInfo> levels = new ArrayList<LevelInfo>();
    public ArrayList<LevelPack> levelPacks = new ArrayList<LevelPack>();

    public LevelInfo currentLevel;
    // 1-based number of the pack of currentLevel
    public int currentLevelNumber;
    public GameConfig currentConfig;

    /**
     * Created on the first call and kept for the process; there is no synchronisation, so it
     * relies on one calling thread.
     */
    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    /**
     * Reads the packs and levels from res/raw/levels.json, then the saved progress. Only the
     * first level is open on a first start.
     */
    public void loadLevels(Context context) {
        // Clearing first makes a second load replace the lists rather than add to them.
        levels.clear();
        levelPacks.clear();
        SettingsStore settings = SettingsStore.getInstance(context);
        InputStream in = context.getResources().openRawResource(R.raw.levels);
        try {
            // The \A delimiter makes Scanner return the whole stream as one token; an empty file
            // makes next() throw NoSuchElementException.
            JSONArray packs = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int p = 0; p < packs.length(); p++) {
                JSONObject pack = packs.getJSONObject(p);
                levelPacks.add(new LevelPack(pack.getInt("theme"), pack.getInt("stars")));
                JSONArray packLevels = pack.getJSONArray("levels");
                for (int l = 0; l < packLevels.length(); l++) {
                    JSONObject level = packLevels.getJSONObject(l);
                    LevelInfo info = new LevelInfo(new GameConfig(level.getInt("rows"),
                            level.getInt("columns"), level.getInt("threeStarTime"),
                            level.getInt("twoStarTime"), level.getInt("oneStarTime")),
                            level.getInt("extraMoves"), level.getInt("turnsMode"));
                    // The index runs across packs: if the first pack holds 15 levels, the second
                    // pack's first level is level_15.
                    int i = levels.size();
                    // With nothing saved, only index 0 is open, since the default is i > 0.
                    info.setLocked(settings.getBoolean("level_" + i + "_locked", i > 0));
                    info.setStars(settings.getInt("level_" + i + "_stars", 0));
                    info.setBestTime(settings.getInt("level_" + i + "_best_time", 0));
                    levels.add(info);
                }
            }
        } catch (JSONException e) {
            // A missing key or bad JSON ends the load unchecked, and the lists keep what was added
            // so far.
            throw new IllegalStateException("levels.json cannot be read", e);
        }
    }

    public void saveProgress(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        for (int i = 0; i < levels.size(); i++) {
            settings.putBoolean("level_" + i + "_locked", levels.get(i).isLocked());
            settings.putInt("level_" + i + "_stars", levels.get(i).getStars());
            // Stored as an int to match the getInt that loadLevels reads it back with.
            settings.putInt("level_" + i + "_best_time", (int) levels.get(i).getBestTime());
        }
    }
}
