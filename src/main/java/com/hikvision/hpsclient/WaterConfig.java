package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 水印配置，以 JSON 传给取流库
 */
@Keep
public class WaterConfig {
}
