/*
 * Entry screen: onCreate records the screen size and font in statics, loads the levels into the
 * GameManager singleton, and only then wires the two buttons, so a click always sees a filled
 * level list. Both buttons pick the last unlocked level and leave it in GameManager for the screen
 * they start: the one-player game gets the level and its pack number, the two-player game only its
 * board.
 */
package com.norbetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import com.Hindu.Religion.Memory.Games.R;
import com.norbetro.data.GameManager;
import com.norbetro.data.LevelInfo;

/**
 * The start: loads the levels and opens the one-player or the two-player game.
 */
public class HomeActivity extends Activity {

    /**
     * Static so other classes can read them; they hold values only once this screen's onCreate has
     * run.
     */
    public static int screenWidth, screenHeight;
    public static Typeface typeface;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GameManager gameManager = GameManager.getInstance();
            // both games start from the last unlocked level
            int index = 0;
            // Ends on the highest unlocked index, even past locked ones; with none unlocked it
            // stays 0, and an empty list makes get(0) throw.
            for (int i = 0; i < gameManager.levels.size(); i++) {
                if (!gameManager.levels.get(i).isLocked()) {
                    index = i;
                }
            }
            LevelInfo level = gameManager.levels.get(index);
            switch (v.getId()) {
                case R.id.playBtn:
                    gameManager.currentLevel = level;
                    // each level pack holds 15 levels
                    gameManager.currentLevelNumber = index / 15 + 1;
                    startActivity(new Intent(HomeActivity.this, PlayActivity.class));
                    break;
                case R.id.twoPlayersBtn:
                    gameManager.currentConfig = level.getConfig();
                    startActivity(new Intent(HomeActivity.this, MultiPlayerActivity.class));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        typeface = Typeface.createFromAsset(getAssets(), "HelveticaRoundedLT-Bold.otf");

        GameManager.getInstance().loadLevels(getApplicationContext());

        findViewById(R.id.playBtn).setOnClickListener(clickListener);
        findViewById(R.id.twoPlayersBtn).setOnClickListener(clickListener);
    }
}
