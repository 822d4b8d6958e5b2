package com.hikvision.hatomplayer;

import com.hikvision.hpsclient.WaterConfig;

/**
 * 播放配置
 */
public class PlayConfig {
    /**
     * 对讲时是否使用系统回声消除
     */
    public boolean useSysAEC = false;
    /**
     * RTSP 超时时间（秒），不大于 0 时不设置
     */
    public int timeout = 0;
    /**
     * 水印配置，可为 null
     */
    public WaterConfig waterConfig;
    /**
     * 是否硬解码
     */
    public boolean hardDecode = false;
    /**
     * 智能信息字体路径，文件不存在时用系统字体
     */
    public String fontPath;
    /**
     * 是否显示智能信息
     */
    public boolean showOsd = false;
    /**
     * 是否全屏显示
     */
    public boolean displayFullScreen = false;
    /**
     * 是否显示目标框
     */
    public boolean showTrackFrame = false;
}
