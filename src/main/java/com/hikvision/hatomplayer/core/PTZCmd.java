/*
 * Holds int constants for the four kinds of PTZ argument, each with its own IntDef so lint checks
 * the parameter it annotates. Values repeat across groups: 1 is ACTION_STOP, UP, PRESET_SET and
 * CRUISE_START, so a number only has meaning together with its parameter.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 云台控制命令
 */
public class PTZCmd {
    /**
     * ACTION_START is 0, unlike the first member of every other group, which is 1.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    public static final int ZOOM_IN = 5;
    public static final int ZOOM_OUT = 6;
    public static final int FOCUS_NEAR = 7;
    public static final int FOCUS_FAR = 8;
    public static final int IRIS_OPEN = 9;
    public static final int IRIS_CLOSE = 10;

    public static final int PRESET_SET = 1;
    public static final int PRESET_CLEAR = 2;
    public static final int PRESET_GOTO = 3;

    public static final int CRUISE_START = 1;
    public static final int CRUISE_STOP = 2;

    /**
     * Source retention means these are checked by lint only, never at run time.
     */
    @IntDef({ACTION_START, ACTION_STOP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    @IntDef({UP, DOWN, LEFT, RIGHT, ZOOM_IN, ZOOM_OUT, FOCUS_NEAR, FOCUS_FAR, IRIS_OPEN, IRIS_CLOSE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Control {
    }

    @IntDef({PRESET_SET, PRESET_CLEAR, PRESET_GOTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Preset {
    }

    @IntDef({CRUISE_START, CRUISE_STOP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Cruise {
    }
}
