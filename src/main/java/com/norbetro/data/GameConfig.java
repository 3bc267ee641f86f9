/*
 * Immutable board settings from the level data: the size and the three time limits that
 * LevelInfo.calculateStars compares a solve time with.
 */
package com.norbetro.data;

/**
 * Size of a board and the times (in seconds) that earn three, two and one star.
 */
public class GameConfig {

    private final int rows, columns;
    private final int threeStarTime, twoStarTime, oneStarTime;

    public GameConfig(int rows, int columns, int threeStarTime, int twoStarTime, int oneStarTime) {
        this.rows = rows;
        this.columns = columns;
        this.threeStarTime = threeStarTime;
        this.twoStarTime = twoStarTime;
        this.oneStarTime = oneStarTime;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    // each pair takes two cards of the board
    public int getPairs() {
        // Integer division: 4 x 4 gives 8 pairs, and an odd size such as 3 x 5 gives 7, covering
        // 14 of the 15 places.
        return rows * columns / 2;
    }

    public int getThreeStarTime() {
        return threeStarTime;
    }

    public int getTwoStarTime() {
        return twoStarTime;
    }

    public int getOneStarTime() {
        return oneStarTime;
    }
}
