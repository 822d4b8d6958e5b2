/*
 * Guards that hand back their argument unchanged, so a caller can check and assign in one
 * expression, and throw NullPointerException carrying the given message otherwise.
 */
package com.hikvision.hatomplayer.util;

import android.text.TextUtils;

import java.util.List;

/**
 * 参数检查工具，检查失败时抛出 NullPointerException
 */
public class Util {

    public static <T> T checkNotNull(T res, String msg) {
        if (res == null) {
            throw new NullPointerException(msg);
        }
        return res;
    }

    /**
     * 空字符串与 null 一样被拒绝
     */
    public static String checkStringNotNull(String res, String msg) {
        if (TextUtils.isEmpty(res)) {
            throw new NullPointerException(msg);
        }
        return res;
    }

    /**
     * 空列表与 null 一样被拒绝
     */
    public static <T> List<T> checkListNotNull(List<T> list, String msg) {
        if (checkListEmpty(list)) {
            throw new NullPointerException(msg);
        }
        return list;
    }

    /**
     * Unlike the check methods this only reports and never throws; null and an empty list both
     * give true.
     */
    public static boolean checkListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
