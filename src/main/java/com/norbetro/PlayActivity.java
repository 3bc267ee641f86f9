/*
 * Runs one level of a card-matching memory game: it lays out a grid of face-down FlipImageView
 * cards shuffled in pairs, then counts moves, checks pairs and detects a win or a loss. Taps flow
 * through onFlipStarted, onCardSelected and onCardRevealed, which fill firstCard and secondCard
 * and schedule checkPair on a Handler. checkPair updates movesLeft and matchedPairs and then calls
 * onLevelSolved or onLevelFailed. A Chronometer starts on the first flip and is paused and
 * restored around the pause menu, lifecycle events, dialogs and interstitial ads. Stars, coins,
 * best times and the rotating card-image index persist through SettingsStore, and the result, fail
 * and rate dialogs decide whether to restart, continue, advance or go home.
 */
package com.norbetro;

import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Hindu.Religion.Memory.Games.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kovacnicaCmsLibrary.CmsHelper;
import com.norbetro.utils.SettingsStore;
import com.norbetro.utils.SoundManager;
import com.norbetro.data.ColorSettings;
import com.norbetro.data.GameConfig;
import com.norbetro.data.GameManager;
import com.norbetro.data.LevelInfo;
import com.norbetro.data.LevelPack;
import com.norbetro.customComponents.FailDialog;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.customComponents.NativeAdsScroller;
import com.norbetro.customComponents.RateDialog;
import com.norbetro.customComponents.ResultDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Set as the OnFlipListener of every card that buildBoard creates, so all card flip callbacks
 * below arrive on this activity.
 */
public class PlayActivity extends BaseActivity implements FlipImageView.OnFlipListener {

    // components ***********************
    private RelativeLayout cardsContainer;

    TextView levelNumberText;

    // game timer
    Chronometer levelTimer;

    TextView movesLeftText;

    RelativeLayout timeContainer;

    // cards placeholder
    FlipImageView firstCard;
    FlipImageView secondCard;

    NativeAdsScroller adScroller;

    // ----------------------------------

    int boardRows, boardColumns;

    LevelPack levelPack;
    LevelInfo currentLevel;
    GameConfig levelConfig;

    // num of cards flipped
    int flippedCount = 0;

    // number of cards clicked
    int selectedCount = 0;

    /**
     * Drawable id of the card back, looked up from the pack theme in buildBoard and shared by
     * every card on the board.
     */
    int cardBackResId;

    // list that holds ids of cards from which to create pairs,
    // each element in this list has its own pair
    ArrayList<Integer> cardIds;

    /**
     * matchedPairs is compared with the config pair count to detect a win; movesLeft starts at
     * extra moves plus pairs and drops by one for each checked pair, whether it matches or not.
     */
    int matchedPairs, movesLeft;

    /**
     * Non-null only while a pair check is scheduled: set when a second card opens and cleared by
     * the runnable after it runs, so restartLevel and a third tap can cancel the pending check.
     */
    Handler flipHandler;

    Runnable hideCardsRunnable;

    // others
    LayoutInflater inflater;

    // items that are reused in code
    RelativeLayout cardView;
    RelativeLayout.LayoutParams cardParams;

    // click listener for the pause menu buttons
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All pause-menu buttons do nothing while buttonsEnabled is false.
            if (buttonsEnabled) {
                switch (v.getId()) {
                    case R.id.resumeBtn:
                        // resume game
                        hideMenu();
                        resumeTimer();
                        break;
                    case R.id.restartBtn:
                        // start current level again
                        hideMenu();
                        restartLevel();
                        break;
                    case R.id.homeBtn:
                        // go back to the home screen
                        hideMenu();
                        goHome();
                        break;
                    case R.id.musicBtn:
                        // start/stop music and change image of button
                        boolean isMusicOn = SettingsStore.getInstance(
                                getApplicationContext()).getBoolean("is_music_on",
                                true);
                        // The new image shows the state after the toggle, so music that was on
                        // switches the button to the music_off drawable.
                        musicButton
                                .setImageResource(getResources().getIdentifier(
                                        "music_" + (isMusicOn ? "off" : "on"),
                                        "drawable", getPackageName()));
                        if (isMusicOn) {
                            SettingsStore.getInstance(getApplicationContext())
                                    .putBoolean("is_music_on", false);
                            UIAplication.backgroundMusic.stop();
                        } else {
                            SettingsStore.getInstance(getApplicationContext())
                                    .putBoolean("is_music_on", true);
                            if (!UIAplication.backgroundMusic.isPlaying()) {
                                // A fresh player is created because a stopped MediaPlayer cannot
                                // be started again without prepare(); the stopped one is released.
                                UIAplication.backgroundMusic.release();
                                UIAplication.backgroundMusic = MediaPlayer
                                        .create(getApplicationContext(),
                                                R.raw.bg_music);
                                UIAplication.backgroundMusic.setLooping(true);
                                UIAplication.backgroundMusic.setVolume(100.f, 100.f);
                                UIAplication.backgroundMusic.start();
                            }
                        }
                        break;
                    case R.id.soundBtn:
                        // sound effects
                        boolean isSoundOn = SettingsStore.getInstance(
                                getApplicationContext()).getBoolean("is_sound_on",
                                true);
                        // Same toggle as the music button, but it only flips the stored flag and
                        // the SoundManager switch and leaves background music alone.
                        soundButton
                                .setImageResource(getResources().getIdentifier(
                                        "sound_" + (isSoundOn ? "off" : "on"),
                                        "drawable", getPackageName()));
                        SettingsStore.getInstance(getApplicationContext()).putBoolean("is_sound_on",
                                !isSoundOn);
                        setSoundEnabled(!isSoundOn);
                        break;

                }
            }
        }
    };

    /**
     * Set when a non-back interstitial closes; onResume reads it to resume the clock instead of
     * opening the menu, then clears it.
     */
    boolean returningFromAd = false;

    /**
     * The board is built only on the first window focus, once views have been measured.
     */
    boolean firstFocus = true;
    boolean restoreSavedTime = false;

    /**
     * While true, the next card flip starts the clock; restart, next level and rate-dialog
     * dismissal set it back to true.
     */
    boolean waitingForFirstMove = true;

    // indicates whether level is restarted by the user
    boolean restarting = false;

    /**
     * Both dialogs are kept in fields so onNativeAdsLoaded can push ads into whichever one is
     * showing.
     */
    ResultDialog resultDialog;

    FailDialog failDialog;

    // indicates whether dialog is shown in the Play screen, used to determine
    // proper action on onResume
    boolean dialogOpen = false;

    // whether the level timer has been started and should be restored on resume
    boolean timerStarted = false;

    // whether the level timer is currently paused
    boolean timerPaused;

    // time shown when the level failed, restored when play continues
    int savedMinutes, savedSeconds;

    // onResume is called after onCreate and that is a problem
    // Hence, we need a global variable to address this issue
    boolean firstResume = true;

    RateDialog rateDialog;

    /**
     * Side length in pixels of every card and of each grid cell, set by computeCardSize.
     */
    public int cardSize;
    public int maxCardsPerLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        // Level, pack and config come from the GameManager singleton; the row and column counts
        // read here drive computeCardSize and buildBoard.
        currentLevel = GameManager.getInstance().currentLevel;
        levelPack = GameManager.getInstance().levelPacks.get(GameManager.getInstance().currentLevelNumber - 1);
        levelConfig = currentLevel.getConfig();

        boardRows = levelConfig.getRows();
        boardColumns = levelConfig.getColumns();

        // A level with more than 20 pairs gets 8 cards per line, any other level 10.
        if (levelConfig.getPairs() > 20) {
            maxCardsPerLine = 8;
        } else {
            maxCardsPerLine = 10;
        }

        // findViews reads currentLevel and levelConfig for the level label and the move count, so
        // it has to run after the lines above.
        findViews();

        applyTextColors();

        // The mask swallows every touch, so while it is visible no card can be tapped.
        maskLayout = (RelativeLayout) findViewById(R.id.mask);
        maskLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                return true;
            }
        });

        // dialogs init ********************************

        rateDialog = new RateDialog(this, SettingsStore.getInstance(getApplicationContext()).getAll(), 0.0F, 1, 4, getString(R.string.feedbackMail));
        // Closing the rate dialog resets the wait for the first move, installs the mm:ss tick
        // formatter and requests the level-finished interstitial; in the rate-dialog paths this is
        // the only place the formatter is set.
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                waitingForFirstMove = true;
                levelTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        // Elapsed time is now minus the chronometer base, formatted with the mm:ss
                        // pattern; restoreTimer and onLevelFailed later parse this same text back
                        // into minutes and seconds.
                        long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                        String text = DateFormat.format("mm:ss", time).toString();
                        chronometer.setText(text);
                        chronometer.setVisibility(View.VISIBLE);
                    }
                });
                CmsHelper.showAd(PlayActivity.this, getString(R.string.cms_level_finished));
            }
        });
        // The scroller is configured only when the layout contains it.
        if (adScroller != null){
            adScroller.configure(0, -1, -1, -1);
        }

    }

    /**
     * ColorSettings values are hex digits without the leading '#', which is prepended here; a
     * value Color.parseColor cannot read makes it throw.
     */
    public void applyTextColors() {
        TextView movesTV = (TextView) findViewById(R.id.movesLeftTextView);
        movesTV.setTextColor(Color.parseColor("#" +
                ColorSettings.getInstance(getApplicationContext()).getColor("movesColor")));

        TextView currentLevelTV = (TextView) findViewById(R.id.gameNumber);
        currentLevelTV.setTextColor(
                Color.parseColor("#" +
                        ColorSettings.getInstance(getApplicationContext()).getColor("currentLevelColor")));

        Chronometer timeTV = (Chronometer) findViewById(R.id.timeTextView);
        timeTV.setTextColor(Color.parseColor("#" +
                ColorSettings.getInstance(getApplicationContext()).getColor("inGameTimeColor")));
    }

    public int computeCardSize() {
        int size, sizeForRows, sizeForColumns;

        // Width is split into columns plus one cells and the height left after the clock bar and
        // ad scroller into rows plus two, leaving room around the grid; e.g. 1080 px wide, 4
        // columns gives 1080 / 5 = 216.
        sizeForColumns = HomeActivity.screenWidth / (boardColumns + 1) ;
        // timeContainer and adScroller must already be laid out, because before layout getHeight
        // returns 0 and the rows would get the whole screen height; e.g. (1920 - 120 - 200) / (5 +
        // 2) = 228, so min(216, 228) = 216.
        sizeForRows = (HomeActivity.screenHeight - timeContainer.getHeight() - adScroller.getHeight() ) / (boardRows + 2);
        size = Math.min(sizeForColumns, sizeForRows);

        // Cards are capped at screen width / 4.5, so on a 1080 px screen no card exceeds 240 px
        // even for small boards.
        if (size > HomeActivity.screenWidth / 4.5) {
            size = (int) (HomeActivity.screenWidth / 4.5);
        }

        return size;
    }



    // finds all the views in _play layout
    public void findViews() {

        adScroller = (NativeAdsScroller) findViewById(R.id.nativeAdScroller);

        // keep track on which level the user is currently playing
        levelNumberText = (TextView) findViewById(R.id.gameNumber);
        levelNumberText.setTypeface(HomeActivity.typeface);
        // The label is the 1-based position of the level in GameManager's list, so index 0 shows
        // "1".
        levelNumberText.setText(String.valueOf(GameManager.getInstance().levels.indexOf(currentLevel)+1));


        containerLayout = (RelativeLayout) findViewById(R.id.container);

        resumeButton = (ImageView) findViewById(R.id.resumeBtn);
        resumeButton.setOnClickListener(menuClickListener);
        resumeButton.setSoundEffectsEnabled(false);
        restartButton = (ImageView) findViewById(R.id.restartBtn);
        restartButton.setOnClickListener(menuClickListener);
        restartButton.setSoundEffectsEnabled(false);
        homeButton = (ImageView) findViewById(R.id.homeBtn);
        homeButton.setOnClickListener(menuClickListener);
        homeButton.setSoundEffectsEnabled(false);

        musicButton = (ImageView) findViewById(R.id.musicBtn);
        musicButton.setOnClickListener(menuClickListener);
        musicButton.setSoundEffectsEnabled(false);

        soundButton = (ImageView) findViewById(R.id.soundBtn);
        soundButton.setOnClickListener(menuClickListener);
        soundButton.setSoundEffectsEnabled(false);

        cardsContainer = (RelativeLayout) findViewById(R.id.cardsContainer);

        movesLeftText = (TextView) findViewById(R.id.movesLeftTextView);
        movesLeftText.setTypeface(HomeActivity.typeface);
        levelTimer = (Chronometer) findViewById(R.id.timeTextView);
        levelTimer.setTypeface(HomeActivity.typeface);
        levelTimer.setText(getString(R.string.startTime));


        // The move budget is pairs plus extra moves; e.g. 6 pairs and 4 extra moves allow 10 pair
        // checks.
        movesLeft = currentLevel.getExtraMoves() + levelConfig.getPairs();
        movesLeftText.setText(String.valueOf(movesLeft));
        matchedPairs = 0;

        timeContainer = (RelativeLayout) findViewById(R.id.timeContainer);
        timeContainer.setSoundEffectsEnabled(false);
        // Tapping the clock area works as a pause button: pending menu actions are cleared, the
        // clock stops and the menu opens.
        timeContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingActions = new ArrayList<Integer>();
                pauseTimer();
                showMenu();
            }
        });

    }

    public void goHome() {
        // When the back interstitial is shown, finishing waits for onInterstitialClosed with that
        // placement name; otherwise the screen closes at once.
        if (!CmsHelper.showAd(this, getString(R.string.cms_back))) {
            UIAplication.interstitialVisible = false;
            finish();
        }
    }

    @Override
    public void onInterstitialClosed(String name) {
        // The back ad closes the screen. For other ads, returningFromAd makes the next onResume
        // resume the clock instead of showing the menu.
        if (name.equalsIgnoreCase(getString(R.string.cms_back))) {
            finish();
        } else {
            returningFromAd = true;
            showAdIfNeeded();
        }
        if (adScroller != null) {
            adScroller.start();
        }
        // After any interstitial closes, the clock is restored, but only if a level is running
        // (timerStarted).
        timerPaused = false;
        resumeTimer();
    }

    public void setSoundEnabled(boolean on) {
        SoundManager.getInstance(getApplicationContext()).setSoundEnabled(on);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Board creation waits for the first focus because computeCardSize needs measured view
        // heights, which are not set yet in onCreate.
        if (firstFocus) {
            buildBoard();
            // The rate dialog appears only on the 1-based level named by show_rate_after and only
            // if it was never shown; when it does appear, its dismiss listener installs the tick
            // formatter instead of this branch.
            if (GameManager.getInstance().levels.indexOf(currentLevel) + 1 == Integer.valueOf(getString(R.string.show_rate_after))) {
                if (rateDialog.wasShown()) {
                    levelTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                            String text = DateFormat.format("mm:ss", time).toString();
                            chronometer.setText(text);
                            chronometer.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    rateDialog.show();
                }
            } else {
                levelTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                        String text = DateFormat.format("mm:ss", time).toString();
                        chronometer.setText(text);
                        chronometer.setVisibility(View.VISIBLE);
                    }
                });
            }
            // firstFocus is cleared so later focus changes, e.g. after a dialog, do not rebuild
            // the board.
            timerPaused = false;
            firstFocus = false;
        }
    }

    /**
     * Builds a card game board.
     *
     * @see #prepareCards()
     */
    public void buildBoard() {
        // Cell size is recomputed on every build, because the next level can have a different
        // grid.
        cardSize =  computeCardSize();

        cardBackResId = getResources().getIdentifier("cards_bg_" + levelPack.getTheme(), "drawable",
                getPackageName());

        // The container is exactly the grid size and centered; e.g. 4 columns, 5 rows and 216 px
        // cards give 864 by 1080 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(boardColumns * cardSize, boardRows * cardSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cardsContainer.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        maskLayout.setLayoutParams(maskParams);

        // Drawables of the old cards are released before their views are removed, so a rebuild
        // does not keep the previous board's images.
        unbindDrawables(cardsContainer);

        cardsContainer.removeAllViews();

        inflater = LayoutInflater.from(getApplicationContext());

        // prepareCards must run before the loop, which reads one shuffled id per cell at index
        // boardColumns * i + j, so rows times columns must not exceed twice the pair count.
        prepareCards();

        for (int i = 0; i < boardRows; i++) {
            for (int j = 0; j < boardColumns; j++) {
                // inflate the cards
                cardView = (RelativeLayout) inflater.inflate(
                        R.layout.item_grid_play, null);

                // Cards are placed by left and top margins inside the RelativeLayout; e.g. row 2,
                // column 3 with 216 px cards sits at left 648, top 432.
                cardParams = new RelativeLayout.LayoutParams(cardSize, cardSize);
                cardParams.setMargins(cardSize * j, cardSize * i, 0, 0);
                cardView.setLayoutParams(cardParams);

                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setInterpolator(new AccelerateDecelerateInterpolator());
                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setActivity(this);

                // The back image is shown through ImageLoader, then the back and face drawables
                // are given to the card, and the face id is also stored as the tag that checkPair
                // compares to tell pairs apart.
                ImageLoader.getInstance().displayImage("drawable://" + cardBackResId, (FlipImageView) cardView.findViewById(R.id.card));

                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setDrawable(getResources().getDrawable(cardBackResId));

                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setFlippedDrawable(getResources().getDrawable(
                                        cardIds.get(boardColumns * i + j)
                                )
                        );
                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setTag(cardIds.get(boardColumns * i + j));

                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setOnFlipListener(this);
                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setIsFlippingEnabled(true);
                ((FlipImageView) cardView.findViewById(R.id.card))
                        .setForeverDisableFlipping(false);

                ((FlipImageView) cardView.findViewById(R.id.card)).setDuration(200);
                ((FlipImageView) cardView.findViewById(R.id.card)).setSoundEffectsEnabled(false);

                // Each cell inflates its own layout, so a board of rows times columns cards holds
                // that many card views.
                cardsContainer.addView(cardView);
            }
        }
    }

    /**
     * The base is set to now, so the clock counts from 00:00; timerStarted lets resumeTimer
     * restore it after a pause.
     */
    public void startTimer() {
        levelTimer.setFormat("mm:ss");
        levelTimer.setBase(SystemClock.elapsedRealtime());
        levelTimer.start();
        timerStarted = true;
    }

    /**
     * Prepares the set of card pairs for the game board and randomly
     * shuffles them.
     */
    public void prepareCards() {
        // choose cards and put them in list
        if (cardIds == null) {
            // The list is created once and cleared on every call, so restarts and new levels reuse
            // it.
            cardIds = new ArrayList<Integer>();
        }
        cardIds.clear();
        // Card images rotate across boards: numbering continues from the stored last_used and
        // wraps to 1 after cardTypeCount; e.g. last_used 7, 8 types and 3 pairs give cards 7, 8
        // and 1 and store 2.
        int lastCardUsed = SettingsStore.getInstance(getApplicationContext())
                .getInt("last_used", 1);
        for (int i = 0; i < levelConfig.getPairs(); i++) {
            if (lastCardUsed > cardTypeCount) {
                lastCardUsed = 1;
            }

            cardIds.add(getResources().getIdentifier("card_" + lastCardUsed, "drawable", getPackageName()));
            // The post-increment is on the second add, so both copies of a pair get the same
            // number before it moves on.
            cardIds.add(getResources().getIdentifier("card_" + lastCardUsed++, "drawable", getPackageName()));
        }

        // Storing the next number makes the following board, even a restart, start with different
        // images.
        SettingsStore.getInstance(getApplicationContext()).putInt(
                "last_used", lastCardUsed);

        // randomly shuffle
        Random rand = new Random();
        // Shuffling the whole list splits each pair across random cells.
        Collections.shuffle(cardIds, rand);
    }

    /**
     * Restarts the current level. Re-prepares the whole board.
     *
     * @see #buildBoard()
     */
    public void restartLevel() {
        // A pair check still waiting belongs to the old board.
        if (flipHandler != null) {
            // Canceling here keeps a check scheduled for the old board from running against the
            // new one.
            flipHandler.removeCallbacks(hideCardsRunnable);
        }
        // The mask may still be up from a failure on the last move, so it is hidden before play
        // resumes.
        maskLayout.setVisibility(View.GONE);

        matchedPairs = 0;
        flippedCount = 0;
        clickCount = 0;
        restarting = false;
        selectedCount = 0;
        movesLeft = currentLevel.getExtraMoves() + levelConfig.getPairs();
        movesLeftText.setText(String.valueOf(movesLeft));
        // The clock text returns to the start value, and the clock stays stopped until the first
        // flip because timerStarted is cleared below.
        levelTimer.setText(getString(R.string.startTime));
        // buildBoard reshuffles and draws the next images from last_used, so a restart does not
        // repeat the same layout.
        buildBoard();
        waitingForFirstMove = true;
        timerPaused = false;
        timerStarted = false;

    }

    /**
     * Advances to the next level.
     */
    public void advanceToNextLevel() {

        // When the next pack is missing or locked, the player goes home and the level-finished ad
        // is requested.
        if (!isNextLevelUnlocked()) {
            goHome();
            CmsHelper.showAd(this, getString(R.string.cms_level_finished));
        } else {
            matchedPairs = 0;

            maskLayout.setVisibility(View.GONE);
            // On the last level there is no next one, so the player goes home instead.
            int currentLevelNumber = GameManager.getInstance().levels.indexOf(currentLevel);
            if (GameManager.getInstance().levels.size() > currentLevelNumber + 1) {
                currentLevel = GameManager.getInstance().levels.get(currentLevelNumber + 1);
                currentLevel.setLocked(false);
                levelNumberText.setText(String.valueOf(GameManager.getInstance().levels.indexOf(currentLevel)+1));
            } else {
                goHome();
                CmsHelper.showAd(this, getString(R.string.cms_level_finished));
                return;
            }

            // Same rate-dialog rule as in onWindowFocusChanged, checked against the new level's
            // 1-based number.
            if (GameManager.getInstance().levels.indexOf(currentLevel) + 1 == Integer.valueOf(getString(R.string.show_rate_after))) {
                if (rateDialog.wasShown()) {
                    waitingForFirstMove = true;
                    levelTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                            String text = DateFormat.format("mm:ss", time).toString();
                            chronometer.setText(text);
                            chronometer.setVisibility(View.VISIBLE);
                        }
                    });
                    CmsHelper.showAd(this, getString(R.string.cms_level_finished));
                } else {
                    rateDialog.show();
                }
            }

            // The pack index of the new level is its index / 15; the board is rebuilt in place
            // only if that is still the current pack, e.g. old index 13 gives 14 / 15 = 0, while
            // old index 14 gives pack 1 and sends the player home.
            if (levelPack == GameManager.getInstance().levelPacks.get((currentLevelNumber + 1) / 15)) {
                levelPack = GameManager.getInstance().levelPacks.get((currentLevelNumber + 1) / 15);
                levelConfig = currentLevel.getConfig();
                boardRows = levelConfig.getRows();
                boardColumns = levelConfig.getColumns();

                cardSize = computeCardSize();

                matchedPairs = 0;
                clickCount = 0;

                // The move budget is recomputed from the new level's extra moves and pair count
                // before the rebuild.
                movesLeft = currentLevel.getExtraMoves() + levelConfig.getPairs();
                movesLeftText.setText(String.valueOf(movesLeft));
                buildBoard();
                waitingForFirstMove = true;
                timerPaused = false;

                CmsHelper.showAd(this, getString(R.string.cms_level_finished));
            } else {
                goHome();
                CmsHelper.showAd(this, getString(R.string.cms_level_finished));
            }
        }
    }

    public boolean isNextLevelUnlocked() {
        // A level's pack is its index / 15, so the next level is reachable when that pack exists
        // and is unlocked; e.g. index 29 needs pack 30 / 15 = 2, i.e. at least three packs with
        // pack 2 unlocked.
        int currentLevelNumber = GameManager.getInstance().levels.indexOf(currentLevel);
        // each level pack holds 15 levels; after the last pack there is no next level
        if ((currentLevelNumber + 1) / 15 < GameManager.getInstance().levelPacks.size()
                && !GameManager.getInstance().levelPacks.get((currentLevelNumber + 1) / 15).isLocked(getApplicationContext())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the card can be flipped or not. We don't get in the way
     * of the FlipImageViews' way of deciding whether card can be flipped or
     * not.
     *
     * @param view
     * @return true
     */
    @Override
    public boolean canFlipCard(FlipImageView view) {
        return true;
    }

    /**
     * Starts the timer on the first move and disables flipping of this card.
     *
     * @param view
     */
    @Override
    public void onFlipStarted(FlipImageView view) {
        // Only the first flip of a level starts the clock; later flips leave it running.
        if (waitingForFirstMove) {
            waitingForFirstMove = false;
            startTimer();
        }
        // An open card cannot be flipped again, so tapping it twice never counts as two cards;
        // checkPair re-enables it on a mismatch.
        view.setIsFlippingEnabled(false);
    }

    /**
     * Keeps track of clicked cards. If a third card is clicked while a pair
     * is still waiting to be checked, the pair is checked right away.
     */
    @Override
    public void onCardSelected(FlipImageView view) {
        // Taps on cards whose flipping is disabled, such as open or matched cards, are ignored.
        if (view.isEnabledForFlip()) {
            selectedCount++;

            // selectedCount tracks taps, unlike flippedCount, which counts finished reveals; a
            // third tap can come while the first pair is still waiting for its delayed check.
            if (selectedCount == 1) {
                firstCard = view;
            } else if (selectedCount == 2) {
                secondCard = view;
            } else if (selectedCount == 3) {
                // cancel the pending pair check and do it now
                if (flipHandler != null) {
                    flipHandler.removeCallbacks(hideCardsRunnable);
                    Log.i("TAG", "stopirao runnable");
                }
                // E.g. with A and B open and their check pending, tapping C cancels the pending
                // check, checks A and B now, and starts a new pair with C as firstCard.
                checkPair();
                flippedCount = 0;
                selectedCount = 1;
                firstCard = view;
            }
            // The flip sound plays once for each accepted tap.
            SoundManager.getInstance(getApplicationContext()).playSounds(
                    new int[]{R.raw.filp_card});
        }
    }

    /**
     * Counts revealed cards; once two are open, the pair is checked after a
     * short delay.
     *
     * @param view
     * @see #checkPair()
     */
    @Override
    public void onCardRevealed(FlipImageView view) {
        if (view.isEnabledForFlip()) {
            // Only a card that is enabled and not already flipped is counted, so one card cannot
            // be counted twice.
            if (!view.isFlipped()) {
                flippedCount++;

                Log.i("TAG", "numOfFlipped: " + flippedCount);

                if (flippedCount == 1) {
                    firstCard = view;
                } else if (flippedCount == 2) {
                    secondCard = view;

                    // A new Handler is made for each pair, bound to the current thread's Looper,
                    // so checkPair runs on the thread that delivered the reveal.
                    flipHandler = new Handler();
                    hideCardsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            checkPair();
                            // Clearing flipHandler marks that no check is pending, so a later
                            // third tap or restart has nothing to cancel.
                            flipHandler = null;
                        }
                    };

                    // Keep the cards open for a moment.
                    Log.i("TAG", "pauzira na kratko");
                    // The delay is read in milliseconds from a string resource, so both cards stay
                    // visible for that long before they are checked.
                    flipHandler.postDelayed(hideCardsRunnable,
                            Integer.valueOf(getString(R.string.sleep_interval_to_view_cards)));

                }
            }
        }
    }

    /**
     * Checks whether we have a pair or not.
     */
    private void checkPair() {

        // NO MATCH
        if (((Integer) secondCard.getTag()).intValue() != ((Integer) firstCard.getTag()).intValue()) {

            // On a mismatch with one move left the mask goes up before the cards close, blocking
            // taps while the level fails.
            if (movesLeft == 1) {
                maskLayout.setVisibility(View.VISIBLE);
            }

            secondCard.flip(false, true);
            firstCard.flip(false, true);

            // Both cards can be tapped again after they are turned face down.
            secondCard.setIsFlippingEnabled(true);
            firstCard.setIsFlippingEnabled(true);

            // Every checked pair costs a move, whether it matches or not.
            movesLeft--;
            movesLeftText.setText(String.valueOf(movesLeft));

            if (movesLeft <= 0)
                onLevelFailed();
            else {
                SoundManager.getInstance(getApplicationContext()).playSounds(
                        new int[]{R.raw.wrong_move});
            }

        } else {
            // MATCH

            movesLeft--;
            movesLeftText.setText(String.valueOf(movesLeft));
            // Matched pairs count toward the win; the sound depends on how many pairs have been
            // found.
            matchedPairs++;

            Log.i("TAG", "Broj resenih:" + matchedPairs + ", potrebno:"
                    + levelConfig.getPairs());

            playCardsGuessedSound(matchedPairs);

            // Matched cards stay open and can never be flipped again.
            secondCard.setForeverDisableFlipping(true);
            firstCard.setForeverDisableFlipping(true);


            // A win is checked before a loss, so finding the last pair with the last move
            // (movesLeft 1 to 0) still solves the level.
            if (matchedPairs == levelConfig.getPairs())
                onLevelSolved();
            else {
                if (movesLeft <= 0)
                    onLevelFailed();

            }
        }
        // Both slots are cleared so the next tap starts a new pair.
        firstCard = null;
        secondCard = null;
        // In the third-tap path selectedCount is 3 here, and the caller resets flippedCount itself
        // right after.
        if (selectedCount != 3) {
            flippedCount = 0;
        }
        selectedCount = 0;
        clickCount = 0;
    }

    private void playCardsGuessedSound(int guessed) {
        // The first three matches each get their own sound; the fourth and every later one share
        // cards_guessed4.
        if (guessed == 1) {
            SoundManager.getInstance(getApplicationContext()).playSounds(
                    new int[]{R.raw.cards_guessed1});
        } else if (guessed == 2) {
            SoundManager.getInstance(getApplicationContext()).playSounds(
                    new int[]{R.raw.cards_guessed2});
        } else if (guessed == 3) {
            SoundManager.getInstance(getApplicationContext()).playSounds(
                    new int[]{R.raw.cards_guessed3});
        } else {
            SoundManager.getInstance(getApplicationContext()).playSounds(
                    new int[]{R.raw.cards_guessed4});
        }
    }

    /**
     * Invoked when player wins
     */
    public void onLevelSolved() {
        // stop the clock
        long time = SystemClock.elapsedRealtime() - levelTimer.getBase();
        // Elapsed time is measured before stopping, from the same base the tick formatter uses.
        levelTimer.stop();

        long bestTime = currentLevel.getBestTime();

        // A best time of 0 means none is recorded yet; e.g. a stored 52,000 ms is replaced by
        // 47,000 ms but not by 60,000 ms.
        if (bestTime == 0 || time < bestTime) {
            currentLevel.setBestTime(time);
        }

        // The level's own star count from remaining moves and time becomes the coin reward; the
        // time-only count from calculateStars below is what gets stored and shown.
        int stars = (int) currentLevel.calculateStars(movesLeft, time);
        addCoins(stars);


        int levelNumber = GameManager.getInstance().levels.indexOf(currentLevel);
        // The last level has no next one to unlock.
        if (levelNumber + 1 < GameManager.getInstance().levels.size()) {
            // Unlocking the next level here lets progress be saved at the end of this method.
            GameManager.getInstance().levels.get(levelNumber + 1).setLocked(false);
        }

        resultDialog = new ResultDialog(this, stars,
                levelTimer.getText().toString(), calculateStars(time));

        resultDialog.show();
        // dialogOpen makes onResume restore the clock instead of opening the pause menu while the
        // result dialog is up.
        dialogOpen = true;
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

                dialogOpen = false;
                SoundManager.getInstance(getApplicationContext()).playSounds(
                        new int[]{R.raw.popup_exit});
                // Action 1 restarts the level with an ad, action 2 moves on, and any other action
                // unlocks the next level and goes home.
                if (((ResultDialog) dialog).action == 1) {
                    restartLevel();
                    CmsHelper.showAd(PlayActivity.this, getString(R.string.cms_level_finished));
                } else if (((ResultDialog) dialog).action == 2) {
                    advanceToNextLevel();
                } else {
                    isNextLevelUnlocked();
                    int currentLevelNumber = GameManager.getInstance().levels.indexOf(currentLevel);
                    if (currentLevelNumber + 1 < GameManager.getInstance().levels.size()) {
                        currentLevel = GameManager.getInstance().levels.get(currentLevelNumber + 1);
                        currentLevel.setLocked(false);
                    }
                    goHome();
                }

            }
        });

        SoundManager.getInstance(getApplicationContext()).playSounds(
                new int[]{R.raw.level_solved});

        // timerStarted is cleared so a later resumeTimer does not restart the finished clock.
        timerStarted = false;

        levelTimer.setText(getString(R.string.startTime));

        // Saving comes last, after the best time, stars and unlock have been updated.
        GameManager.getInstance().saveProgress(getApplicationContext());
    }

    /**
     * Calculates stars earned for the given time and adds the newly earned
     * ones to "stars_earned"
     *
     * @param timeInMils time it took for the user to complete the level
     * @return stars earned for this time
     */
    public int calculateStars(long timeInMils) {

        // Time is cut to whole seconds; e.g. 41,500 ms with limits 30, 45 and 60 s gives 41 s and
        // 2 stars, and over 60 s gives 0.
        int timeInSecs = (int) (timeInMils / 1000);

        int stars = 0;
        if (timeInSecs <= levelConfig.getThreeStarTime()) {
            stars = 3;
        } else if (timeInSecs > levelConfig.getThreeStarTime() && timeInSecs <= levelConfig.getTwoStarTime()){
            stars = 2;
        } else if (timeInSecs > levelConfig.getTwoStarTime() && timeInSecs <= levelConfig.getOneStarTime()){
            stars = 1;
        }


        int starsEarned = SettingsStore.getInstance(getApplicationContext()).getInt(
                "stars_earned", 0);

        // Only improvement is added to the total; e.g. a level that had 1 star and now earns 2
        // adds 1, and a worse result adds 0.
        SettingsStore.getInstance(getApplicationContext()).putInt(
                "stars_earned",  starsEarned + ((stars - currentLevel.getStars() >= 0) ? stars - currentLevel.getStars() : 0));

        // The level keeps its best star count ever.
        currentLevel.setStars(Math.max(stars, currentLevel.getStars()));
        return stars;
    }

    /**
     * Adds coins to "coins_earned"
     *
     * @param coinsEarned
     */
    public void addCoins(int coinsEarned) {
        // Coins accumulate across levels under coins_earned, starting from 0.
        int coins = SettingsStore.getInstance(getApplicationContext()).getInt(
                "coins_earned", 0);
        SettingsStore.getInstance(getApplicationContext()).putInt("coins_earned",
                coins + coinsEarned);
    }

    /**
     * Occurs when user fails the level.
     */
    public void onLevelFailed() {
        // The mask blocks the board while the fail dialog is up.
        maskLayout.setVisibility(View.VISIBLE);
        maskLayout.requestLayout();

        // The current mm:ss text is split at ':'; e.g. "01:25" saves 1 minute and 25 seconds for a
        // possible continue, and text in any other form makes Integer.valueOf throw.
        savedMinutes = Integer.valueOf(levelTimer.getText().toString().split(":")[0]);
        savedSeconds = Integer.valueOf(levelTimer.getText().toString().split(":")[1]);

        levelTimer.stop();

        failDialog = new FailDialog(this);
        failDialog.show();
        // dialogOpen makes onResume restore the clock rather than show the menu while this dialog
        // is open.
        dialogOpen = true;
        failDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
                SoundManager.getInstance(getApplicationContext()).playSounds(
                        new int[]{R.raw.popup_exit});
                maskLayout.setVisibility(View.GONE);
                // Action 1 restarts with an ad, 2 goes home, 3 and 4 continue with 1 or 5 extra
                // moves, and any other action goes home.
                if (((FailDialog) dialog).action == 1) {
                    restartLevel();
                    CmsHelper.showAd(PlayActivity.this, getString(R.string.cms_level_finished));
                } else if (((FailDialog) dialog).action == 2) {
                    goHome();
                } else if (((FailDialog) dialog).action == 3) {
                    timerStarted = true;
                    movesLeft++;
                    movesLeftText.setText(String.valueOf(movesLeft));
                    // Setting the base back by the saved time resumes the clock where it stopped;
                    // e.g. 1:25 moves the base 85,000 ms into the past.
                    levelTimer.setBase(SystemClock.elapsedRealtime()
                            - (savedMinutes * 60 + savedSeconds)
                            * 1000);
                    levelTimer.start();
                } else if (((FailDialog) dialog).action == 4) {

                    timerStarted = true;
                    movesLeft += 5;
                    movesLeftText.setText(String.valueOf(movesLeft));
                    levelTimer.setBase(SystemClock.elapsedRealtime()
                            - (savedMinutes * 60 + savedSeconds)
                            * 1000);
                    levelTimer.start();

                } else {
                    goHome();
                }

            }
        });

        SoundManager.getInstance(getApplicationContext()).playSounds(
                new int[]{R.raw.level_failed});
        // The clock is marked not running until a continue action sets timerStarted again.
        timerStarted = false;
    }

    public void pauseTimer() {
        // Repeated calls, such as onPause and then onStop, stop the clock only once.
        if (timerPaused == false) {
            timerPaused = true;
            levelTimer.stop();
        }

    }

    public void resumeTimer() {
        // Before the first flip, or after a win or loss, timerStarted is false and the clock stays
        // stopped.
        if (timerStarted) {
            restoreTimer();
        }
        timerPaused = false;
    }

    private void restoreTimer() {
        // The displayed mm:ss text is the source of the resume time; if it cannot be parsed, the
        // clock restarts from 00:00.
        int restoredMinutes = 0, restoredSeconds = 0;

        try {
            restoredMinutes = Integer.valueOf(levelTimer.getText()
                    .toString().split(":")[0]);
            restoredSeconds = Integer.valueOf(levelTimer.getText()
                    .toString().split(":")[1]);
        } catch (Exception e) {
            // timer text could not be parsed
            restoredMinutes = 0;
        }

        // A pending saved time from a failure replaces the parsed text, and the flag is cleared so
        // it applies once.
        if (restoreSavedTime) {
            restoredMinutes = savedMinutes;
            restoredSeconds = savedSeconds;
            restoreSavedTime = false;
        }
        // The base is moved back by the restored time; e.g. "02:10" means 130,000 ms before now.
        levelTimer.setBase(SystemClock.elapsedRealtime()
                - (restoredMinutes * 60 + restoredSeconds) * 1000);
        levelTimer.start();
    }

    @Override
    public void onBackPressed() {
        // Back toggles the pause menu: if paused, it closes the menu and resumes; otherwise it
        // clears pending actions, opens the menu and pauses.
        if (timerPaused == true) {
            hideMenu();
            resumeTimer();
        } else {
            pendingActions = new ArrayList<Integer>();
            showMenu();
            pauseTimer();
        }
    }

    @Override
    protected void onStop() {
        // The clock is paused before stopping, so time off screen is not counted.
        pauseTimer();
        super.onStop();
        if (adScroller != null){
            adScroller.refresh();
        }
    }

    @Override
    public void onPause() {
        Log.wtf("onPause", "usao u pause");
        pauseTimer();

        super.onPause();
    }

    @Override
    public void onResume() {
        // The ad scroller is refreshed on every resume, including the first one.
        if (adScroller != null){
            adScroller.refresh();
        }
        super.onResume();
        // The first call, right after onCreate, is skipped; later resumes either restore the clock
        // after an ad or dialog or show the pause menu.
        if (!firstResume) {
            if (returningFromAd || dialogOpen) {
                resumeTimer();
            } else {
                showMenu();
            }
            returningFromAd = false;
        }
        firstResume = false;
    }

    @Override
    public void onBannerLoaded(String name) {
        // A loaded banner replaces whatever the ad container held and makes it visible.
        ViewGroup bannerView = CmsHelper.getBannerView(PlayActivity.this, getString(R.string.cms_banner));
        if (bannerView != null) {
            RelativeLayout adParent = (RelativeLayout) PlayActivity.this.findViewById(R.id.adView);
            adParent.setVisibility(View.VISIBLE);
            adParent.removeAllViews();
            adParent.addView(bannerView);
        }
    }

    @Override
    public void onBannerFailed(String name) {
        RelativeLayout adParent = (RelativeLayout) PlayActivity.this.findViewById(R.id.adView);
        // On failure the banner area is hidden so it takes no space.
        if (adParent != null) {
            adParent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInterstitialShown(String name) {

        // The interstitial flag is set while the ad is up and cleared in goHome when no back ad is
        // shown.
        UIAplication.interstitialVisible = true;

        dismissAdOverlay();
        // The clock and the ad scroller pause while the interstitial covers the screen.
        pauseTimer();
        if (adScroller != null) {
            adScroller.pause();
        }
    }

    @Override
    public void onNativeAdsLoaded(String name) {
        super.onNativeAdsLoaded(name);
        // Only the native ad placement named by cms_native is handled here.
        if (name.equalsIgnoreCase(getString(R.string.cms_native))) {
            nativeAds = CmsHelper.getNativeAds(this, name);

            // Native ads go into the game screen only when the nativesGame color setting is
            // exactly "YES".
            if (ColorSettings.getInstance(getApplicationContext()).getColor("nativesGame") != null &&
                    (ColorSettings.getInstance(getApplicationContext()).getColor("nativesGame").equals("YES"))) {
                if (adScroller != null && nativeAds != null) {
                    // Each receiver gets its own cloned list, so the scroller and the dialogs do
                    // not share one list object.
                    adScroller.loadAds(this, (ArrayList) nativeAds.clone());
                }

                // A dialog already on screen gets the ads too, so it does not wait for the next
                // load.
                if (resultDialog != null && resultDialog.isShowing()) {
                    if (resultDialog.getNativeAdView() != null) {
                        resultDialog.getNativeAdView().loadAds(this, (ArrayList) nativeAds.clone());
                    }
                }

                if (failDialog != null && failDialog.isShowing()) {
                    if (failDialog.getNativeAdView() != null) {
                        failDialog.getNativeAdView().loadAds(this, (ArrayList) nativeAds.clone());
                    }
                }
            }
        }
    }

}
