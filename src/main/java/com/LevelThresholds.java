package com;

/**
 * Levels thresholds.
 */
public interface LevelThresholds {

    int[] levelThresholds = new int[]{
        0,
        10,
        30,
        50,
        70,
        90
    };
}
