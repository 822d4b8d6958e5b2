/*
 * Two callbacks keyed by session id: typed voice data with its length, and exceptions with two
 * codes.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 语音对讲会话数据与异常回调
 */
@Keep
public interface HPSVoiceDataCallBack {
    void onHPSVoiceData(int sid, int type, byte[] data, int len);

    void onHPSVoiceException(int sid, int msgcode, int msgdata);
}
