/*
 * Turns a player-library error into an SDK code by adding a fixed base to any nonzero value, so 5
 * becomes 0x3D20005.
 */
package com.hikvision.hatomplayer.decoder;

/**
 * 将播放库错误码映射为 SDK 错误码：0 不变，其他加上播放库错误码段的基数
 */
public class PlayerErrorMapper {
    /**
     * 播放库错误码段
     */
    public static final int PLAYER_ERROR_BASE = 0x3D20000;

    public static int convertErrorCode(int playerError) {
        if (playerError == 0) {
            return 0;
        }
        return PLAYER_ERROR_BASE + playerError;
    }
}
