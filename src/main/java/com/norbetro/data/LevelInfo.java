/*
 * Pairs an immutable board and move allowance with mutable progress that GameManager loads and
 * saves; calculateStars only computes and leaves the stored stars alone.
 */
package com.norbetro.data;

/**
 * One level: its board, the moves given beyond one a pair, the two-player turns mode and the
 * player's progress (locked, best time stars, best time in ms).
 */
public class LevelInfo {

    private final GameConfig config;
    private final int extraMoves, turnsMode;
    private boolean locked;
    private int stars;
    private long bestTime;

    public LevelInfo(GameConfig config, int extraMoves, int turnsMode) {
        this.config = config;
        this.extraMoves = extraMoves;
        this.turnsMode = turnsMode;
    }

    /**
     * Stars for a solved level: the mean of the time stars (3, 2, 1 or 0 by the config's times)
     * and of the spare moves scaled to 3 (all extra moves left gives 3).
     */
    public float calculateStars(int movesLeft, long time) {
        // Truncated to whole seconds, so 30999 ms counts as 30.
        int timeInSecs = (int) (time / 1000);
        int timeStars = 0;
        // Limits are checked from the strictest up, so they are expected to rise; slower than the
        // one-star time gives 0.
        if (timeInSecs <= config.getThreeStarTime()) {
            timeStars = 3;
        } else if (timeInSecs <= config.getTwoStarTime()) {
            timeStars = 2;
        } else if (timeInSecs <= config.getOneStarTime()) {
            timeStars = 1;
        }
        // Worked case: 40 s against limits 45, 60, 90 gives 3 time stars; 2 of 4 extra moves left
        // gives 3 * 2 / 4 = 1.5; the result is (3 + 1.5) / 2 = 2.25.
        return (timeStars + 3f * movesLeft / extraMoves) / 2;
    }

    public GameConfig getConfig() {
        return config;
    }

    public int getExtraMoves() {
        return extraMoves;
    }

    public int getTurnsMode() {
        return turnsMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public long getBestTime() {
        return bestTime;
    }

    public void setBestTime(long bestTime) {
        this.bestTime = bestTime;
    }
}
