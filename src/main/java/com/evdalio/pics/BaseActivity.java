/*
 * Provides the shared setup for the app's screens: a title-less, edge-to-edge window with a
 * transparent status bar and dark status-bar icons, plus a private preferences store named "bt"
 * that the helper methods read and write. Subclasses call checkSign to decide whether the launch
 * parameters t, c and v are valid, and checkFile to turn the launching intent's data URI into a
 * readable local path. checkSign needs the preferences opened in onCreate, so it must run after
 * super.onCreate. checkFile may copy the target into the app's external files directory through
 * readUriFile.
 */
package com.evdalio.pics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.evdalio.pics.utils.FileUtils;
import com.evdalio.pics.utils.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseActivity extends AppCompatActivity {

    /**
     * Opened in onCreate; every preference helper below dereferences it, so none may be called
     * before super.onCreate has run.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before a subclass calls setContentView, which is why it sits directly after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
        this.fullScreen(this, false);
        // Runs after fullScreen because fullScreen replaces the whole system-UI flag set; ORing
        // the light-status-bar flag in afterwards keeps the layout flags and adds dark status-bar
        // icons, which the false argument left out.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        mSharedPreferences = getSharedPreferences("bt", MODE_PRIVATE);
    }

    /**
     * Lays content out behind a transparent status bar, with a fixed light grey navigation bar;
     * isblack adds the light-status-bar flag here instead of at the caller.
     */
    private void fullScreen(Activity activity, boolean isblack) {

        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (isblack) {
            option = option | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(option);
        // 状态栏透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.rgb(238, 238, 238));
    }

    public void delayMethod(Runnable runnable, long mills) {
        // A Handler built without a Looper binds to the calling thread's looper, so this must be
        // called from a thread that has one, normally the main thread.
        new Handler().postDelayed(runnable, mills);
    }

    public String getSharedPre(String key) {
        // Missing keys read as the empty string, never null, which checkSign's emptiness tests
        // rely on.
        return mSharedPreferences.getString(key, "");
    }

    public void setSharePre(String key, String value) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(key, value);
        // commit writes synchronously on the calling thread; its success result is ignored.
        edit.commit();
    }

    /**
     * Android 11 及以上申请所有文件访问权限
     */
    protected void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            // MainActivity's onActivityResult has no case for request code 9999, so the result of
            // this screen is not acted on.
            startActivityForResult(intent, 9999);
        }
    }

    /**
     * 校验启动参数 t、c、v（缺失时取已保存的值），校验通过则保存
     */
    protected boolean checkSign() {
        try {
            String t = getIntent().getStringExtra("t");
            String c = getIntent().getStringExtra("c");
            String v = getIntent().getStringExtra("v");
            // If any one of the three extras is missing or empty, all three are replaced by the
            // saved values, so fresh and stored values are never mixed.
            if (t == null || c == null || v == null || "".equals(t) || "".equals(c) || "".equals(v)) {
                t = getSharedPre("t");
                c = getSharedPre("c");
                v = getSharedPre("v");
            }
            if (t != null && c != null && v != null && !"".equals(t) && !"".equals(c) && !"".equals(v)) {
                // Passes only when the age (now minus c) does not exceed t and v equals
                // MD5Util.encrypt of t, the fixed separator and c; with c = 1000 and t = 500 the
                // age check passes at time 1400 (age 400) and fails at 1600 (age 600). A
                // non-numeric t or c throws and ends in false.
                if (
                        !(System.currentTimeMillis() - Long.parseLong(c) > Long.parseLong(t) || !v.equals(MD5Util.encrypt(t + "_AAAAACD_" + c)))
                ) {
                    // Saving the accepted triple lets later launches without extras pass until the
                    // age exceeds t.
                    setSharePre("t", t);
                    setSharePre("c", c);
                    setSharePre("v", v);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected String checkFile() {
        Uri uri = getIntent().getData();

        String path = null;
        if (uri != null) {
            try {
                path = FileUtils.getRealPath(this, getIntent().getData());

                if (path != null) {
                    File f = new File(path);
                    if (f.exists()) {
                        return path;
                    } else if (path.contains("Android/data")) {
                        String copied = readUriFile(getApplicationContext(), uri, path);
                        if (copied != null) {
                            return copied;
                        }
                    }
                }

            } catch (Exception ee) {
            }

            // Second attempt, reached when the first gives no usable path or throws: a media host
            // is resolved to a path, any other host goes through the copying resolver. A null host
            // throws and the method ends with null.
            try {
                String scheme = uri.getScheme();
                System.out.println(scheme);
                String host = uri.getHost();
                System.out.println(host);
                String port = uri.getPort() + "";
                System.out.println(port);
                String path1 = uri.getPath();
                System.out.println(path1);
                String query = uri.getQuery();
                System.out.println(query);
                String ret = "";
                if (host.equals("media")) {
                    ret = FileUtils.getFilePathFromUri(this, uri);
                } else {
                    ret = FileUtils.getCopiedFilePathFromUri(this, uri);
                }
                if (ret != null) {
                    File f = new File(ret);
                    if (f.exists()) {
                        return ret;
                    } else if (ret.contains("Android/data")) {
                        String copied = readUriFile(getApplicationContext(), uri, ret);
                        if (copied != null) {
                            return copied;
                        }
                    }
                }
            } catch (Exception ee) {
            }
        }
        return null;
    }

    /**
     * 把 URI 指向的文件复制到应用外部文件目录，返回复制后的路径
     *
     * @param context
     * @param uri
     * @param path 原路径，用于取文件名
     * @return
     */
    public static String readUriFile(Context context, Uri uri, String path) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // 超过4M不读取
            if (in.available() > 1024 * 1024 * 4) {
                in.close();
                return null;
            }
            byte[] content = new byte[in.available()];
            in.read(content);
            in.close();

            File localFile = context.getExternalFilesDir(null);
            // The copy keeps the source's file name and overwrites any same-named file already in
            // the external files directory.
            File file = new File(localFile.getAbsolutePath() + File.separator
                    + getFileName(path));
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(content);
            outputStream.close();
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text after the last slash, so "/a/b/c.png" gives "c.png"; with no slash
     * lastIndexOf gives -1 and the whole string comes back.
     */
    public static String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        return pathandname.substring(start + 1);
    }
}
