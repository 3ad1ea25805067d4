/*
 * Helpers the tests share. launch adds a primary external storage folder and starts MainActivity
 * through setup, picture writes a bitmap to a file, solid makes a one-colour bitmap, and Recorder
 * keeps each listener callback. runUntil advances the main looper one task at a time, sleeping
 * briefly when nothing is queued so that background threads can post work, until a condition holds
 * or 60 seconds pass.
 */
package com.evdalio.pics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.evdalio.pics.view.TaskListener;
import com.evdalio.pics.xiaomi.TASK_CODE;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: a device with primary storage, pictures, and the main looper run task by
 * task until a condition holds.
 */
class TestSupport {

    interface Condition {
        boolean holds();
    }

    /** Records what a NodeHelper listener gets. */
    static class Recorder implements TaskListener {
        /**
         * codes and values are appended together, so values.get(i) is the message that came with
         * codes.get(i).
         */
        final List<TASK_CODE> codes = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        @Override
        public void onTaskResult(TASK_CODE code, Object msg) {
            codes.add(code);
            values.add(msg);
        }
    }

    static MainActivity launch(Intent intent) {
        // The "sdcard" external folder is added before every launch, so the activity finds primary
        // storage.
        ShadowEnvironment.addExternalDir("sdcard");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static File picture(File dir, String name, Bitmap bitmap) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a name ending in ".png" is written as PNG. Every other name, such as ".jpg" or
            // ".gif", gets JPEG at quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Runs the main looper's tasks one at a time, waiting for background work when none is queued. */
    static void runUntil(Condition condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The limit is wall-clock time: after 60000 ms the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A next-task time of Duration.ZERO is taken here as an empty queue, so the loop
            // sleeps 5 ms for background threads to post. Otherwise it runs exactly one task, so
            // the condition is checked again after each one.
            if (main.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
    }
}
