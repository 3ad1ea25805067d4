/*
 * Robolectric tests of MainActivity, the main screen. They cover the login gate that reads the t,
 * c and v extras, the prompt for all-files access, and the name and size shown for a picked
 * picture along with its size and type limits. They also check that the push button starts
 * PushActivity with the picked file and that checkFile resolves the launch data. Picks are fed
 * straight into onActivityResult, and Band's static state is reset before each test.
 */
package com.evdalio.pics;

import static com.evdalio.pics.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.evdalio.pics.utils.MD5Util;
import com.xiaomi.xms.wearable.Band;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Band keeps static switches, granted permissions and listeners, so they would otherwise
        // carry over from the test before.
        Band.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Being logged out means three things here: the gate view is visible, the login view is gone
     * and no token is stored under "t" in the "bt" preferences.
     */
    private static void assertNotLoggedIn(MainActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notlogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        assertEquals("", activity.getSharedPreferences("bt", Context.MODE_PRIVATE).getString("t", ""));
    }

    private File file(String name, long size) throws IOException {
        File file = folder.newFile(name);
        // setLength gives a file of exactly size bytes of zeros, so size limits and formatting can
        // be checked without real picture data.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }

    private static void pick(MainActivity activity, File file) {
        // The result a file picker would return is delivered directly as a file Uri, so no picker
        // has to run.
        activity.onActivityResult(MainActivity.FILE_SELECT_REQUESTCODE_FROM_ACTIVITY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void startShowsTheGateAndAsksForAllFilesAccess() {
        Context app = RuntimeEnvironment.getApplication(); // all-files access not granted yet
        // With the MANAGE_EXTERNAL_STORAGE app op set to MODE_IGNORED, access counts as not
        // granted, so the launch has to open the all-files settings screen as its next activity.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertNotLoggedIn(activity);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("环间图库", text(activity, R.id.tv_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_more).getVisibility()); // show_view: text
        assertEquals(View.GONE, activity.findViewById(R.id.iv_more).getVisibility());
        // The title bar's back button finishes the activity.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gateRefusesAnExpiredTokenAndAForgedOne() {
        // the right v, but c is long ago and t is short
        assertNotLoggedIn(launch(new Intent().putExtra("t", "1000").putExtra("c", "1")
                .putExtra("v", MD5Util.encrypt("1000_AAAAACD_1"))));
        // A fresh c and a long t still leave the user logged out when v does not match, so the
        // gate checks the digest as well as the time.
        String now = String.valueOf(System.currentTimeMillis());
        assertNotLoggedIn(launch(new Intent().putExtra("t", "86400000").putExtra("c", now).putExtra("v", "x")));
    }

    @Test
    public void md5GivesTheKnownDigest() {
        // This is the standard MD5 test vector for "abc", which fixes MD5Util to plain lowercase
        // hex MD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.encrypt("abc"));
    }

    @Test
    public void pickingAPictureShowsItsNameAndSize() throws Exception {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.selectBtn).performClick();
        // Pressing select here only shows the not-ready toast.
        assertEquals("手环或快应用未准备就绪", ShadowToast.getTextOfLatestToast());

        // A real 64x64 JPEG is small enough that its size is shown in K.
        File picture = TestSupport.picture(folder.getRoot(), "cat.jpg", TestSupport.solid(64, 64, Color.BLUE));
        pick(activity, picture);
        assertEquals("cat.jpg", text(activity, R.id.textView3));
        assertTrue(text(activity, R.id.textView4).endsWith("K"));

        // A ".gif" is refused by its extension, and the earlier pick stays on screen.
        pick(activity, file("notes.gif", 10));
        assertEquals("请选择png或jpg文件", ShadowToast.getTextOfLatestToast());
        assertEquals("cat.jpg", text(activity, R.id.textView3));
    }

    @Test
    public void sizeTextTurnsToMAbove400KAndFilesOver20MAreRefused() throws Exception {
        MainActivity activity = launch(new Intent());
        pick(activity, file("a.png", 400 * 1024));
        // 400 * 1024 = 409600 bytes is still shown in K, as 400.00K. One byte more switches to M:
        // 409601 / 1048576 = 0.39M.
        assertEquals("400.00K", text(activity, R.id.textView4));
        pick(activity, file("b.png", 400 * 1024 + 1));
        assertEquals("0.39M", text(activity, R.id.textView4));
        // 20 * 1024 * 1024 + 1 bytes is one byte over the limit, so it is refused and b.png stays
        // shown.
        pick(activity, file("c.png", 20 * 1024 * 1024 + 1));
        assertEquals("文件不得大于20M", ShadowToast.getTextOfLatestToast());
        assertEquals("b.png", text(activity, R.id.textView3));
    }

    @Test
    public void pushNeedsAPickThenStartsPushActivityWithTheFile() throws Exception {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.selectPush).performClick();
        // Pushing before a pick only toasts and starts no activity.
        assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File picture = file("cat.png", 2048);
        pick(activity, picture);
        activity.findViewById(R.id.selectPush).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getPath(), intent.getStringExtra("filePath"));
        // 2048 bytes is 2.00K; PushActivity gets the path as "filePath" and this text as
        // "fileInfo".
        assertEquals("2.00K", intent.getStringExtra("fileInfo"));
    }

    @Test
    public void checkFileGivesThePathBehindTheLaunchData() throws Exception {
        File txt = file("book.txt", 100);
        assertEquals(txt.getPath(), launch(new Intent().setData(Uri.fromFile(txt))).checkFile());
        // A content Uri whose authority has no provider gives null.
        assertNull(launch(new Intent().setData(Uri.parse("content://com.example.none/book.txt"))).checkFile());
    }
}
