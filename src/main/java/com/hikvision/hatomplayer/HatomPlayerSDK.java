package com.hikvision.hatomplayer;

import android.app.Application;

import com.hikvision.hatomplayer.log.Logger;
import com.hikvision.hatomplayer.util.FileUtil;
import com.hikvision.hpsclient.HPSClient;

/**
 * Hatom播放库SDK初始化类
 */
public class HatomPlayerSDK {

    /**
     * SDK初始化
     *
     * @param appKey   未使用
     * @param isDebug  是否调试信息
     * @return boolean 初始化返回值
     */
    public static boolean init(Application application, String appKey, boolean isDebug) {
        // File utilities are set up before logging and the HPS library. The result is whatever
        // HPSClient.initLib returns; appKey is never read.
        FileUtil.init(application);
        Logger.setDebug(isDebug);
        Logger.setLevel(0);
        return HPSClient.initLib(isDebug);
    }

    /**
     * 设置 AccessToken，当前为空实现
     *
     * @param accessToken accessToken
     */
    public static void setAccessToken(String accessToken) {
    }

    /**
     * 获取指定 AppKey 的 accessToken 值，当前固定返回空字符串
     *
     * @param appKey appKey
     * @return AccessToken string
     */
    public static String getAccessToken(String appKey) {
        return "";
    }

    /**
     * SDK销毁，进程销毁时调用
     */
    public static void finishLib() {
        HPSClient.finishLib();
    }

    /**
     * 获取版本号
     */
    public static String getVersion() {
        return "2023-12-13 16:57:52";
    }

}
