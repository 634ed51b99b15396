package com;

/**
 * Music volume levels, by the volume setting.
 */
public interface LevelThresholds {

    /**
     * Indexed by the volume setting, so valid settings are 0 to 5.
     */
    int[] volumeLevels = new int[]{
        0,
        10,
        30,
        50,
        70,
        90
    };
}
