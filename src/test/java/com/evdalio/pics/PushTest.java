/*
 * Robolectric tests of the band transfer through the shared static MainActivity.nodeHelper,
 * PushActivity, PushPojo and TxtUtil, all talking to Band. They check that connecting reports the
 * step that failed, that a running transfer locks out init and sendFile, and that a full push
 * writes the main image and the preview into Band.storage(). They also cover cancelling and
 * refused exits, failures that end a push, chunk numbering and progress, chunk cutting, and
 * scaling and cropping. Background work and Band's answers both come back through the main looper,
 * so the tests step it with runUntil until the expected state appears.
 */
package com.evdalio.pics;

import static com.evdalio.pics.TestSupport.launch;
import static com.evdalio.pics.TestSupport.picture;
import static com.evdalio.pics.TestSupport.runUntil;
import static com.evdalio.pics.TestSupport.solid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdalio.pics.utils.TxtUtil;
import com.evdalio.pics.xiaomi.NodeHelper;
import com.evdalio.pics.xiaomi.PushPojo;
import com.evdalio.pics.xiaomi.TASK_CODE;
import com.xiaomi.xms.wearable.Band;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Band's switches, permissions and listeners are static, so every test starts from a
        // connected band with the app installed and no permissions granted.
        Band.reset();
    }

    private static TestSupport.Recorder init() throws InterruptedException {
        final TestSupport.Recorder result = new TestSupport.Recorder();
        // The same Recorder is passed as both listeners. Every caller launches MainActivity before
        // using nodeHelper, then waits until at least one code has arrived and reads the first.
        MainActivity.nodeHelper.init(result, result);
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !result.codes.isEmpty();
            }
        });
        return result;
    }

    private static TASK_CODE connectWith(boolean connected, boolean installed, boolean refuse) throws InterruptedException {
        // The switches are set after the reset and before the launch, so the launch and init both
        // see them.
        Band.reset();
        Band.connected = connected;
        Band.installed = installed;
        Band.refusePermission = refuse;
        launch(new Intent());
        return init().codes.get(0);
    }

    @Test
    public void connectsToTheBandOrTellsWhichStepFailed() throws Exception {
        assertEquals(TASK_CODE.SUCCESS, connectWith(true, true, false));
        assertEquals("XiaomiSmartBand8", MainActivity.nodeHelper.nodeName);
        // Each failing switch gives its own code: no connection gives CONNECT, no app gives
        // NOTINSTALL and a refused permission gives PERMISSION.
        assertEquals(TASK_CODE.CONNECT, connectWith(false, true, false));
        assertEquals(TASK_CODE.NOTINSTALL, connectWith(true, false, false));
        assertEquals(TASK_CODE.PERMISSION, connectWith(true, true, true));
    }

    @Test
    public void initAndSendFileAreRefusedWhileATransferRuns() throws Exception {
        launch(new Intent());
        NodeHelper helper = MainActivity.nodeHelper;
        final TestSupport.Recorder transfer = new TestSupport.Recorder();
        TestSupport.Recorder second = new TestSupport.Recorder();
        assertEquals(TASK_CODE.SUCCESS, init().codes.get(0));
        // Data of "00" is one byte of hex, which keeps the transfer started but still running when
        // the next init is called.
        helper.sendFile("00", "/pages/push", "a.png", "internal://mass/", transfer, transfer);
        assertEquals(TASK_CODE.BUSY, init().codes.get(0));
        // each refusal goes to its own caller and keeps the running transfer's lock
        helper.sendFile("00", "/pages/push", "b.png", "internal://mass/", second, second);
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return transfer.codes.contains(TASK_CODE.SUCCESS);
            }
        });
        // The second sender gets exactly one BUSY and nothing else, and the running transfer never
        // gets BUSY.
        assertEquals(Arrays.asList(TASK_CODE.BUSY), second.codes);
        assertFalse(transfer.codes.contains(TASK_CODE.BUSY));
    }

    /** Picks the picture on the main screen, presses push and starts the PushActivity it asks for. */
    private PushActivity startPush(String name, Bitmap bitmap) throws Exception {
        MainActivity main = launch(new Intent());
        // The connection is made before PushActivity starts, so the push it begins has a band to
        // send to.
        assertEquals(TASK_CODE.SUCCESS, init().codes.get(0));
        File file = picture(folder.getRoot(), name, bitmap);
        main.onActivityResult(MainActivity.FILE_SELECT_REQUESTCODE_FROM_ACTIVITY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        main.findViewById(R.id.selectPush).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // PushActivity is built from the Intent the push button started, so it gets the "filePath"
        // and "fileInfo" extras the main screen set.
        return Robolectric.buildActivity(PushActivity.class, intent).setup().get();
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height of the written file are read, not its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void pushesThePictureAndItsPreviewToTheBand() throws Exception {
        File main = new File(Band.storage(), "mass/cat.png");
        File preview = new File(Band.storage(), "mass/prew/cat.png");
        // Band.storage() is not a temporary folder, so files left from earlier runs are deleted
        // first; otherwise they could pass the checks below on their own.
        main.delete();
        preview.delete();
        final PushActivity push = startPush("cat.jpg", solid(1200, 800, Color.rgb(30, 136, 229)));
        final Button button = push.findViewById(R.id.selectBtn);
        // The button's text turns to "完成" only when the push has ended, so the test waits for it
        // before checking.
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "完成".equals(button.getText().toString());
            }
        });
        assertEquals(100, ((ProgressBar) push.findViewById(R.id.progressBar)).getProgress());
        assertEquals("推送完成", ShadowToast.getTextOfLatestToast());
        // The 1200x800 picture arrives 600 wide and 800 * 600 / 1200 = 400 high, and the preview
        // arrives at 80x80. Both are stored on the band as cat.png even though the phone file is
        // cat.jpg.
        assertEquals(600, bounds(main).outWidth);
        assertEquals(400, bounds(main).outHeight);
        assertEquals(80, bounds(preview).outWidth);
        assertEquals(80, bounds(preview).outHeight);
    }

    @Test
    public void cancelDropsTheTransferAndLeavingIsRefusedWhileBusy() throws Exception {
        File main = new File(Band.storage(), "mass/dog.png");
        main.delete();
        Bitmap noise = solid(300, 200, Color.RED); // noise: a PNG of many chunks
        java.util.Random random = new java.util.Random(1);
        // Each pixel is random but opaque, because of the OR with 0xff000000. The PNG hardly
        // compresses, so it needs many chunks, and Random(1) makes it the same on every run.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt());
            }
        }
        final PushActivity push = startPush("dog.png", noise);
        final TextView process = push.findViewById(R.id.textProcess);
        // Waiting for the main-image-pushed text means the cancel below comes in the middle of the
        // push.
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return process.getText().toString().startsWith("主图已推送");
            }
        });
        // While busy, the back key is consumed, returning true, and only toasts; the title back
        // button does the same and the activity keeps running.
        assertTrue(push.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("推送中，请勿退出应用", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        push.findViewById(R.id.iv_back).performClick();
        assertEquals("推送中，请勿退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(push.isFinishing());

        // During a push, the select button acts as cancel. It finishes the activity and toasts,
        // and idling the looper lets the queued messages run, after which no dog.png is left on
        // the band.
        push.findViewById(R.id.selectBtn).performClick();
        assertTrue(push.isFinishing());
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(main.exists());

        // a cancel before the delayed "start" messages go out drops them too
        File early = new File(Band.storage(), "mass/early.png");
        early.delete();
        TestSupport.Recorder transfer = new TestSupport.Recorder();
        MainActivity.nodeHelper.sendFile("00", "/pages/push", "early.png", "internal://mass/", transfer, transfer);
        // The cancel comes straight after sendFile. Running five seconds of delayed messages then
        // shows that the transfer delivers no result and writes no file.
        MainActivity.nodeHelper.cancelUploadFile();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(0, transfer.codes.size());
        assertFalse(early.exists());
    }

    @Test
    public void aPictureThatCannotBeEncodedEndsThePushWithAMessage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from a non-picture
        launch(new Intent());
        File broken = folder.newFile("broken.png");
        Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
        // PushActivity is started with text bytes under a .png name; idling lets it fail. It must
        // toast both the read failure and the processing failure and leave nodeHelper not busy, so
        // the lock is released.
        Robolectric.buildActivity(PushActivity.class, new Intent()
                .putExtra("filePath", broken.getPath()).putExtra("fileInfo", "0.01K")).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("文件读取失败"));
        assertTrue(ShadowToast.showedToast("文件处理失败"));
        assertFalse(MainActivity.nodeHelper.isBusy());

        // the picture is deleted while the main image is pushed, so the preview fails and ends it
        PushActivity push = startPush("fox.png", solid(300, 200, Color.GREEN));
        final TextView process = push.findViewById(R.id.textProcess);
        final Button button = push.findViewById(R.id.selectBtn);
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return process.getText().toString().startsWith("主图已推送");
            }
        });
        // Deleting the source after the main image is pushed makes the preview step fail. The push
        // must still end, with the processing-failure toast, and clear FLAG_KEEP_SCREEN_ON.
        new File(folder.getRoot(), "fox.png").delete();
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "完成".equals(button.getText().toString());
            }
        });
        assertEquals("文件处理失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, push.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void chunksCarryAnEightDigitIndexAndReportProgress() throws Exception {
        launch(new Intent());
        assertEquals(TASK_CODE.SUCCESS, init().codes.get(0));
        byte[] bytes = new byte[10 * 5120 + 50]; // 11 chunks of hex
        for (int i = 0; i < bytes.length; i++) {
            // The (byte)(i * 7) values vary along the file, so a chunk that is lost or put out of
            // order changes the bytes written.
            bytes[i] = (byte) (i * 7);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        File file = new File(Band.storage(), "mass/eleven.bin");
        file.delete();
        final TestSupport.Recorder transfer = new TestSupport.Recorder();
        // 51250 bytes make 102500 hex characters, which is ten chunks of 10240 and one of 100,
        // each sent as "d" with an 8-digit index.
        MainActivity.nodeHelper.sendFile(hex.toString(), "/pages/push", "eleven.bin", "internal://mass/", transfer, transfer);
        runUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return transfer.codes.contains(TASK_CODE.SUCCESS);
            }
        });
        // There are 13 callbacks: 0 first, one percentage per chunk equal to i * 100 / 11 rounded
        // up (1 * 100 / 11 = 9.09 gives 10) ending at 100, and a null last.
        assertEquals(Arrays.<Object>asList(0, 10, 19, 28, 37, 46, 55, 64, 73, 82, 91, 100, null), transfer.values);
        // The band joins the chunks and decodes the hex, and the result must equal the original
        // bytes.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pushPojoCutsTheTextIntoChunks() {
        PushPojo pojo = new PushPojo();
        char[] text = new char[25000];
        Arrays.fill(text, 'a');
        pojo.sendStr = new String(text);
        // packLength is only updated by reset, so reset must follow each change of sendStr. 25000
        // characters at 10240 per chunk is 3 chunks, the last being 25000 - 20480 = 4520 long, and
        // an empty string gives 0.
        pojo.reset();
        assertEquals(3, pojo.packLength);
        assertEquals(10240, pojo.getSubStr(0).length());
        assertEquals(25000 - 20480, pojo.getSubStr(2).length());
        pojo.sendStr = "";
        pojo.reset();
        assertEquals(0, pojo.packLength);
    }

    private static Bitmap decodeHex(String hex) {
        // Two hex digits make one byte, so an odd final digit would be dropped by the division by
        // 2.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void txtUtilScalesTo600WideAndCropsTheCentreTo80() throws Exception {
        // A 400x900 picture comes back 600 wide and 900 * 600 / 400 = 1350 high, while the 300x200
        // one keeps its width of 300.
        Bitmap tall = decodeHex(TxtUtil.getPngHex(picture(folder.getRoot(), "tall.png", solid(400, 900, Color.RED)).getPath()));
        assertEquals(600, tall.getWidth());
        assertEquals(1350, tall.getHeight());
        Bitmap small = decodeHex(TxtUtil.getPngHex(picture(folder.getRoot(), "small.png", solid(300, 200, Color.RED)).getPath()));
        assertEquals(300, small.getWidth());

        // 200x100: red, then green from x 50 to 150, then blue; the centre crop keeps the green
        Bitmap stripes = solid(200, 100, Color.RED);
        for (int x = 50; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                stripes.setPixel(x, y, x < 150 ? Color.GREEN : Color.BLUE);
            }
        }
        // The centre square of a 200x100 picture has side 100 and spans x 50 to 149, exactly the
        // green band. Scaled to 80x80, both corners are green.
        Bitmap crop = decodeHex(TxtUtil.getPreviewPngHex(picture(folder.getRoot(), "stripes.png", stripes).getPath()));
        assertEquals(80, crop.getWidth());
        assertEquals(80, crop.getHeight());
        assertEquals(Color.GREEN, crop.getPixel(0, 0));
        assertEquals(Color.GREEN, crop.getPixel(79, 79));
    }
}
