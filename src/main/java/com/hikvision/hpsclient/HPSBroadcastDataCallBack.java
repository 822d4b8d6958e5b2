/*
 * Two callbacks keyed by session id: data blocks with their type and length, and exceptions with
 * two codes and text.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 广播会话数据与异常回调
 */
@Keep
public interface HPSBroadcastDataCallBack {
    void onHPSBroadcastData(int sid, int type, byte[] data, int len);

    void onHPSBroadcastException(int sid, int msgcode, int msgdata, String errInfo);
}
