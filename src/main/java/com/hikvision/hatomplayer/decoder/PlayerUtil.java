/*
 * Static helpers around the PlayM4 Player singleton for one player port. captureJpegData sizes a
 * buffer from the picture size, or asks the decoder for the size, then fills it and returns the
 * bytes with the real length. setupOverlay chooses a font and turns private-data overlay types on
 * or off. setDisplayCallback reports the first displayed frame's size once through the status
 * callback.
 */
package com.hikvision.hatomplayer.decoder;

import android.os.Environment;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.log.Logger;
import com.hikvision.hatomplayer.util.FileUtil;

import java.io.File;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public class PlayerUtil {

  // capture a picture in BMP or JPEG format and return its array BYTE data
  public static JPEGData captureJpegData(int playerPort) {
    JPEGData info = new JPEGData();
    Player.MPInteger width = new Player.MPInteger();
    Player.MPInteger height = new Player.MPInteger();
    // Without a picture size no buffer can be sized, so failure returns null after logging the
    // mapped error code.
    boolean success = Player.getInstance().getPictureSize(playerPort, width, height);
    if (!success) {
      int errorCode = PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(playerPort));
      Logger.debug("Player getPictureSize fail! playerPort=" + playerPort
          + " errorCode is " + errorCode);
      return null;
    }
    info.mOriginalHeight = height.value;
    info.mOriginalWidth = width.value;
    // The default size is 4 bytes per pixel plus a 54-byte header. For example, 1920x1080 gives
    // 8,294,400 + 54 = 8,294,454 bytes.
    int space = width.value * height.value * 4;
    int bmpHeadLen = 54;
    int bufSize = bmpHeadLen + space;

    Player.MPInteger bufferSizeJPEG = new Player.MPInteger();
    // For decoder type 1, a first getBmpEx call with a null buffer only asks for the needed size.
    // That size replaces the default even if the query failed, which is only logged, and the
    // bufSize check below then rejects non-positive values.
    if (Player.getInstance().getDecoderType(playerPort) == 1) {
      success = Player.getInstance().getBmpEx(playerPort, null, 0, bufferSizeJPEG);
      if (!success) {
        int errorCode = PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(playerPort));
        Logger.debug("Player getJPEG fail! playerPort=" + playerPort
            + " errorCode is " + errorCode);
      }
      bufSize = bufferSizeJPEG.value;
    }
    if (bufSize <= 0) {
      int errorCode = PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(playerPort));
      Logger.debug("Player getJPEG size <= 0 ! playerPort=" + playerPort
          + " errorCode is " + errorCode);
      return null;
    }
    byte[] picBuf = new byte[bufSize];
    // The second call fills picBuf and writes the bytes actually produced into bufferSizeJPEG.
    // This can be fewer than bufSize, so callers must use mJpegSize, not the array length.
    success = Player.getInstance().getBmpEx(playerPort, picBuf, bufSize, bufferSizeJPEG);
    if (!success) {
      int errorCode = PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(playerPort));
      Logger.debug("Player getBMP() fail! playerPort=" + playerPort
          + " errorCode is " + errorCode);
      return null;
    }
    int realSize = bufferSizeJPEG.value;
    if (realSize <= 0) {
      int errorCode = PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(playerPort));
      Logger.debug("Player  jpegSize.value <= 0 ! playerPort=" + playerPort
          + " errorCode is " + errorCode);
      return null;
    }
    info.mJpegBuffer = picBuf;
    info.mJpegSize = realSize;

    Logger.info("Player getJPEGData success! playerPort=" + playerPort);
    return info;
  }

  public static void setupOverlay(final String fontPath, final int playerPort, final boolean showOsd,
      final boolean displayFullScreen, final boolean showTrackFrame,
      final PlayCallback.PrivateDataCallback privateDataCallback) {
    String path = fontPath;
    // If the given font file does not exist, the Roboto-Black.ttf path under the system fonts
    // directory is used.
    if (!FileUtil.isFileExists(path)) {
      path = Environment.getRootDirectory().getAbsolutePath()
          + File.separator + "fonts"
          + File.separator + "Roboto-Black.ttf";
    }

    // The ratio is set only for full screen. Otherwise whatever ratio the port already has is left
    // unchanged.
    if (displayFullScreen) {
      Player.getInstance().setPrivateFatio(playerPort, 1.0F);
    }
    Player.getInstance().setOverlayPriInfoFlag(playerPort, 32, 1, path);
    // Without OSD, private-data types 1, 2, 8, 16 and 32 are switched off. In both branches, type
    // 4 follows showTrackFrame alone.
    if (!showOsd) {
      Player.getInstance().renderPrivateData(playerPort, 1, 0);
      Player.getInstance().renderPrivateData(playerPort, 2, 0);
      if (showTrackFrame) {
        Player.getInstance().renderPrivateData(playerPort, 4, 1);
      } else {
        Player.getInstance().renderPrivateData(playerPort, 4, 0);
      }
      Player.getInstance().renderPrivateData(playerPort, 8, 0);
      Player.getInstance().renderPrivateData(playerPort, 16, 0);
      Player.getInstance().renderPrivateData(playerPort, 32, 0);
    } else {
      // With OSD, every top-level type is enabled, along with sub-flags 1, 2, 4 and 8 of type 16
      // and sub-flags 1, 2 and 4 of type 32.
      Player.getInstance().renderPrivateData(playerPort, 1, 1);
      Player.getInstance().renderPrivateData(playerPort, 2, 1);
      if (showTrackFrame) {
        Player.getInstance().renderPrivateData(playerPort, 4, 1);
      } else {
        Player.getInstance().renderPrivateData(playerPort, 4, 0);
      }

      Player.getInstance().renderPrivateData(playerPort, 8, 1);
      Player.getInstance().renderPrivateData(playerPort, 16, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 16, 1, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 16, 2, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 16, 4, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 16, 8, 1);

      Player.getInstance().renderPrivateData(playerPort, 32, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 32, 1, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 32, 2, 1);
      Player.getInstance().renderPrivateDataEx(playerPort, 32, 4, 1);
      // The draw callback is registered only in the OSD branch and only when a callback is
      // supplied. objectId is not forwarded, and the other values pass through in order.
      if (privateDataCallback != null) {
        Player.getInstance().setIVSDrawFunCallback(playerPort, new PlayerCallBack.PlayerIVSDrawFunCB() {
          @Override
          public void onIVSDrawFun(int objectId, int sdkdrawhandle, int width, int height, int dataType, int time_stamp, int frame_count, int reserved1, int reserved2, byte[] pIvsInfo) {
            privateDataCallback.onPrivateData(sdkdrawhandle, width, height, dataType, time_stamp, frame_count, reserved1, reserved2, pIvsInfo);
          }
        });
      }
    }
  }

  /**
   * 播放器显示回调
   */
  public static boolean setDisplayCallback(final int playerPort,
      final PlayCallback.PlayStatusCallback playerStatusCallback) {
    // A one-element array gives the anonymous callback a mutable flag, so the status is reported
    // only on the first displayed frame.
    final boolean[] hasCallback = new boolean[]{false};
    // This returns setDisplayCB's own result, so false means no callback was installed.
    return Player.getInstance().setDisplayCB(playerPort, new PlayerCallBack.PlayerDisplayCB() {
      @Override
      public void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, int nReserved) {
        // Frames for other ports are ignored and do not consume the one-shot report.
        if (playerPort != nPort) {
          return;
        }

        if (playerStatusCallback != null && !hasCallback[0]) {
          hasCallback[0] = true;
          // For a 1280x720 frame, the message is {"displayWidth":1280,"displayHeight":720}.
          playerStatusCallback.onPlayerStatus(PlayCallback.Status.SUCCESS, "{\"displayWidth\":"
              + nWidth + ",\"displayHeight\":" + nHeight + "}");
          Logger.info("PlayerPort=" + playerPort + "正在为您播放本地视频中···········");
        }
      }
    });
  }
}
