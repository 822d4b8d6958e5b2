/*
 * Two callbacks keyed by session id: typed stream data with its length, and exceptions with two
 * codes.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 取流会话数据与异常回调
 */
@Keep
public interface HPSDataCallback {
    void onHPSStreamData(int sid, int type, byte[] data, int len);

    void onHPSException(int sid, int msgcode, int msgdata);
}
