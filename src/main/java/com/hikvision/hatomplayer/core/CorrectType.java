/*
 * An IntDef with source retention: lint limits fisheye correction mode ints to the four values 1
 * to 4, and nothing remains at run time.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 鱼眼矫正方式
 */
@IntDef({CorrectType.PTZ, CorrectType.PANORAMA_180, CorrectType.PANORAMA_360, CorrectType.SEMISPHERE})
@Retention(RetentionPolicy.SOURCE)
public @interface CorrectType {
    int PTZ = 1;
    int PANORAMA_180 = 2;
    int PANORAMA_360 = 3;
    int SEMISPHERE = 4;
}
