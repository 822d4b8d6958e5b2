/*
 * Runs the sample stream through a DefaultHatomPlayer the way an app would. It initializes the
 * SDK, gives the player a config, a SurfaceTexture and a status callback, sets the data source and
 * starts. It then waits up to five seconds for a SUCCESS status. It takes a screenshot only if
 * that status arrived, then stops the player and finishes the library. Nothing is asserted;
 * results go to standard output.
 */
package com.hikvision.example;

import android.graphics.SurfaceTexture;

import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayerSDK;
import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: live view of the sample stream, then a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void liveViewAndScreenshot() throws InterruptedException {
        HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "", false);

        DefaultHatomPlayer player = new DefaultHatomPlayer();
        player.setPlayConfig(new PlayConfig());
        player.setSurfaceTexture(new SurfaceTexture(0));
        // A count of one means the first SUCCESS releases the wait, and any later SUCCESS changes
        // nothing.
        CountDownLatch shown = new CountDownLatch(1);
        player.setPlayStatusCallback((status, message) -> {
            System.out.println(status + " " + message);
            if (status == PlayCallback.Status.SUCCESS) {
                shown.countDown();
            }
        });
        player.setDataSource("stubs/media/sample.jpegs", null);
        player.start();

        if (shown.await(5, TimeUnit.SECONDS)) {
            JPEGData picture = player.screenshot();
            System.out.println("screenshot " + picture.mOriginalWidth + "x" + picture.mOriginalHeight
                    + ", " + picture.mJpegSize + " bytes of JPEG");
        }
        // These run whether or not the wait timed out.
        player.stop();
        HatomPlayerSDK.finishLib();
    }
}
