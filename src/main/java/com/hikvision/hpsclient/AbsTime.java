/*
 * Plain calendar fields, one int each, with no validation, protected from shrinking by @Keep.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 绝对时间
 */
@Keep
public class AbsTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
