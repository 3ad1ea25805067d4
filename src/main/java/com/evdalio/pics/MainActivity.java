/*
 * Drives the main screen: once BaseActivity.checkSign passes, it connects to the band through a
 * shared NodeHelper, shows the connection status, and lets the user pick a png or jpg image whose
 * path and size are handed to PushActivity. onCreate and onResume both repeat the sign check,
 * connection start and intent-file check, so returning to the screen re-evaluates the launch
 * parameters and may re-read the launching file. Image paths arrive either from the launching
 * intent via checkFile or from the picker via onActivityResult, and both go through dealFile,
 * which records the selection shown on screen. The pick button does nothing but warn until
 * initConnect's success callback sets connectFlag.
 */
package com.evdalio.pics;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalio.pics.utils.FileUtils;
import com.evdalio.pics.utils.MessageUtil;
import com.evdalio.pics.view.CustomTitleBar;
import com.evdalio.pics.view.TaskListener;
import com.evdalio.pics.xiaomi.NodeHelper;
import com.evdalio.pics.xiaomi.TASK_CODE;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class MainActivity extends BaseActivity {

    /**
     * Request code shared by both picker intents and matched in onActivityResult.
     */
    public static final int FILE_SELECT_REQUESTCODE_FROM_ACTIVITY = 1001;

    ImageView imageViewStatus;
    TextView textStatus;
    TextView textStatusDetail;

    ImageView imageViewFile;
    TextView textFileName;
    TextView textFileInfo;

    /**
     * Set only by dealFile after its size check; the push button refuses to continue while it is
     * null or empty.
     */
    private String selectFilePath = null;
    private String selectFileInfo = null;
    /**
     * Static, so it outlives this instance; every dealFile call in this class passes null, so each
     * accepted selection resets it.
     */
    public static Uri selectUri = null;
    /**
     * Becomes true only in initConnect's success callback and false in its failure callback.
     */
    private boolean connectFlag = false;

    /**
     * Static and replaced on each onCreate, so a recreated activity drops the previous helper.
     */
    public static NodeHelper nodeHelper;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CustomTitleBar customTitleBar = findViewById(R.id.titlebar);
        customTitleBar.setLeftIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });
        imageViewStatus = findViewById(R.id.imageView);
        textStatus = findViewById(R.id.textView1);
        textStatusDetail = findViewById(R.id.textView2);

        imageViewFile = findViewById(R.id.imageView4);
        textFileName = findViewById(R.id.textView3);
        textFileInfo = findViewById(R.id.textView4);

        Button button = findViewById(R.id.selectBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!connectFlag) {
                    MessageUtil.showToast(getApplicationContext(), "手环或快应用未准备就绪");
                    return;
                }
                MessageUtil.showToast(getApplicationContext(), "请选择一张png或jpg图片");
                // From API 33 the system content picker is shown through a chooser; older versions
                // use the document picker limited to single, openable images. Both return to
                // onActivityResult under the same request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    //只选择图片
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "Select Picture"), FILE_SELECT_REQUESTCODE_FROM_ACTIVITY);
                } else {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.setType("image/*");
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);//是否可以多选
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, FILE_SELECT_REQUESTCODE_FROM_ACTIVITY);
                }
            }
        });

        Button pushButton = findViewById(R.id.selectPush);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectFilePath == null || "".equals(selectFilePath)) {
                    MessageUtil.showToast(getApplicationContext(), "请先选择文件");
                } else {
                    Intent intent = new Intent(MainActivity.this, PushActivity.class);
                    intent.putExtra("filePath", selectFilePath);
                    intent.putExtra("fileInfo", selectFileInfo);
                    startActivity(intent);
                }
            }
        });
        textStatus.setText("手环连接中");
        textStatusDetail.setText("请确保小米运动健康后台运行");
        // Created before checkSign so that initConnect, reached only on success, has a helper to
        // use.
        nodeHelper = new NodeHelper(getApplicationContext());
        // The login and not-logged-in views are mutually exclusive; only a passing sign check
        // shows the working screen and starts the connection.
        if (checkSign()) {
            MainActivity.this.findViewById(R.id.notlogin).setVisibility(View.GONE);
            MainActivity.this.findViewById(R.id.login).setVisibility(View.VISIBLE);
            initConnect();
            String picFile = checkFile();
            if (picFile != null) {
                if (picFile.endsWith(".png") || picFile.endsWith(".jpg")) {
                    dealFile(picFile, null);
                } else {
                    MessageUtil.showToast(getApplicationContext(), "请选择png或jpg文件");
                }
            }
        } else {
            MainActivity.this.findViewById(R.id.notlogin).setVisibility(View.VISIBLE);
            MainActivity.this.findViewById(R.id.login).setVisibility(View.GONE);
        }
        // Asked on every creation regardless of the sign check; requestPermission does nothing
        // below Android 11 or when access is already granted.
        super.requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate flow so a return to the screen picks up newly saved parameters; the
        // busy check in initConnect keeps this from starting a second connection while one is
        // running.
        if (checkSign()) {
            MainActivity.this.findViewById(R.id.notlogin).setVisibility(View.GONE);
            MainActivity.this.findViewById(R.id.login).setVisibility(View.VISIBLE);
            initConnect();
            String picFile = checkFile();
            if (picFile != null) {
                if (picFile.endsWith(".png") || picFile.endsWith(".jpg")) {
                    dealFile(picFile, null);
                } else {
                    MessageUtil.showToast(getApplicationContext(), "请选择png或jpg文件");
                }
            }
        } else {
            MainActivity.this.findViewById(R.id.notlogin).setVisibility(View.VISIBLE);
            MainActivity.this.findViewById(R.id.login).setVisibility(View.GONE);
        }
    }

    private void initConnect() {
        // Prevents overlapping init calls when onCreate and onResume run back to back.
        if (nodeHelper.isBusy()) {
            return;
        }
        nodeHelper.init(new TaskListener() {
            @Override
            public void onTaskResult(TASK_CODE taskCode, Object data) {
                imageViewStatus.setImageResource(R.drawable.success);
                textStatus.setText("设备连接成功");
                textStatusDetail.setText(nodeHelper.nodeName + " 已连接");
                connectFlag = true;
            }
        }, new TaskListener() {
            @Override
            public void onTaskResult(TASK_CODE taskCode, Object data) {
                connectFlag = false;
                // These three codes are treated as the companion quick app being absent and get an
                // install prompt; every other code shows its own message.
                if (TASK_CODE.NOTINSTALL.equals(taskCode) || TASK_CODE.SEARCH.equals(taskCode) || TASK_CODE.PERMISSION.equals(taskCode)) {
                    imageViewStatus.setImageResource(R.drawable.info);
                    textStatus.setText("环间图库未安装");
                    textStatusDetail.setText("请先手动安装快应用【环间图库】后重启手环");
                    MessageUtil.showToast(getApplicationContext(), "ERROR " + taskCode.getCode() + ":请先手动安装快应用【环间图库】");
                } else {
                    imageViewStatus.setImageResource(R.drawable.error);
                    textStatus.setText("设备连接失败");
                    textStatusDetail.setText(taskCode.getMsg());
                    MessageUtil.showToast(getApplicationContext(), "ERROR " + taskCode.getCode() + ":" + taskCode.getMsg());
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picFile;
        // Cancelled or failed results are ignored, leaving the previous selection in place.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case FILE_SELECT_REQUESTCODE_FROM_ACTIVITY:
                //data中得到用户选择的图片
                picFile = FileUtils.getRealPath(this, data.getData());
                if (picFile != null) {
                    if (picFile.endsWith(".png") || picFile.endsWith(".jpg")) {
                        dealFile(picFile, null);
                    } else {
                        MessageUtil.showToast(getApplicationContext(), "请选择png或jpg文件");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理文件
     *
     * @param picFile 本地文件
     */
    private void dealFile(String picFile, Uri uri) {
        File file = new File(picFile);
        long fileSize = file.length();
        // Files over 20 MiB (20,971,520 bytes) are rejected before any field changes, so the
        // previous selection stays.
        if (fileSize > 1024 * 1024 * 20) {
            MessageUtil.showToast(getApplicationContext(), "文件不得大于20M");
            return;
        }
        this.selectFilePath = picFile;
        selectUri = uri;

        // Above 400 KiB (409,600 bytes) the size is shown in MiB, otherwise in KiB, both to two
        // decimals rounded half-up: 1,000,000 bytes gives 0.95M and 300,000 bytes gives 292.97K. A
        // missing file has length 0 and shows 0.00K.
        if (fileSize > 1024 * 400) {
            BigDecimal b = new BigDecimal(fileSize);
            this.selectFileInfo = (b.divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP)) + "M";
        } else {
            BigDecimal b = new BigDecimal(fileSize);
            this.selectFileInfo = (b.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP)) + "K";
        }
        // The icon is a fixed drawable, not a preview of the chosen image.
        imageViewFile.setImageResource(R.drawable.ebook);
        textFileName.setText(new File(this.selectFilePath).getName());
        textFileInfo.setText(selectFileInfo);
    }

}
