/*
 * Holds the Application passed to init and checks paths, returning true only for a non-empty path
 * that names an existing regular file, so directories give false.
 */
package com.hikvision.hatomplayer.util;

import android.app.Application;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {
    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
