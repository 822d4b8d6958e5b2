/*
 * DefaultVideoDecoder.screenshot writes exactly mJpegSize bytes from the start of the buffer to a
 * file.
 */
package com.hikvision.hatomplayer.core;

/**
 * 截图数据，mJpegBuffer 前 mJpegSize 字节为图片数据
 */
public class JPEGData {
    public int mOriginalWidth;
    public int mOriginalHeight;
    public byte[] mJpegBuffer;
    public int mJpegSize;
}
