/*
 * IntDef for setFishEyeMode's place argument, limiting it to 1 through 3; with source retention,
 * only lint checks it.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 鱼眼安装方式
 */
@IntDef({PlaceType.WALL, PlaceType.FLOOR, PlaceType.CEILING})
@Retention(RetentionPolicy.SOURCE)
public @interface PlaceType {
    int WALL = 1;
    int FLOOR = 2;
    int CEILING = 3;
}
