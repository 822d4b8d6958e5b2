/*
 * Stand-in for the maker's player library callbacks (decoder and renderer are not available
 * here). Only the callback types this project registers.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    /**
     * Called for each frame shown on a port.
     */
    public interface PlayerDisplayCB {
        void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, int nReserved);
    }

    /**
     * Called for each shown frame that carries private (intelligent) data.
     */
    public interface PlayerIVSDrawFunCB {
        void onIVSDrawFun(int objectId, int sdkdrawhandle, int width, int height, int dataType, int time_stamp, int frame_count, int reserved1, int reserved2, byte[] pIvsInfo);
    }
}
