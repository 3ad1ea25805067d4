package com.evdalio.pics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdalio.pics.utils.MessageUtil;
import com.evdalio.pics.utils.TxtUtil;
import com.evdalio.pics.view.CustomTitleBar;
import com.evdalio.pics.view.TaskListener;
import com.evdalio.pics.xiaomi.NodeHelper;
import com.evdalio.pics.xiaomi.TASK_CODE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class PushActivity extends BaseActivity {

	/**
	 * This is the instance held statically by MainActivity, so its uploads, listeners and busy
	 * flag are shared with that screen.
	 */
	NodeHelper nodeHelper = MainActivity.nodeHelper;

	TextView textViewProcess;

	ProgressBar pBar;

	// 预览图是否发送完成
	boolean isPreviewSent = false;

	ImageView imageViewStatus;

	/**
	 * First stage: it encodes the path passed to execute() with a width of 600 when the image is
	 * larger, then hands the text to sendProcessedFile on the main thread.
	 */
	private class CompressImageTask extends AsyncTask<String, Void, String> {
		private WeakReference<PushActivity> activityRef;

		public CompressImageTask(PushActivity context) {
			activityRef = new WeakReference<>(context);
		}


		@Override
		protected String doInBackground(String... params) {
			String imagePath = params[0];
			nodeHelper.removeMsgListener();
			return TxtUtil.getPngHex(imagePath);
		}

		@Override
		protected void onPostExecute(String result) {
			PushActivity activity = activityRef.get();
			// A null or empty result stops here and no upload is started.
			if (activity == null || result == null || "".equals(result)) {
				Toast.makeText(activity, "文件处理失败", Toast.LENGTH_SHORT).show();
				return;
			}
			imageViewStatus.setImageResource(R.drawable.pushing);
			activity.sendProcessedFile(result, "internal://mass/");
		}
	}

	/**
	 * Second stage, started only from the main upload's SUCCESS callback: it encodes a
	 * center-cropped 80x80 preview and passes it to sendProcessedPreview.
	 */
	private class CompressPreviewTask extends AsyncTask<String, Void, String> {
		private WeakReference<PushActivity> activityRef;

		public CompressPreviewTask(PushActivity context) {
			activityRef = new WeakReference<>(context);
		}


		@Override
		protected String doInBackground(String... params) {
			String imagePath = params[0];
			nodeHelper.removeMsgListener();
			return TxtUtil.getPreviewPngHex(imagePath);
		}

		@Override
		protected void onPostExecute(String result) {
			PushActivity activity = activityRef.get();
			if (activity == null || result == null || "".equals(result)) {
				Toast.makeText(activity, "文件处理失败", Toast.LENGTH_SHORT).show();
				activity.setDone();
				return;
			}
			imageViewStatus.setImageResource(R.drawable.pushing);
			activity.sendProcessedPreview(result, "internal://mass/prew/");
		}
	}

	/**
	 * The target name is the intent's file name with its last four characters replaced by ".png",
	 * so "photo.jpg" gives "photo.png". A SUCCESS here ends the whole push with setDone, and any
	 * error code is shown and also ends it.
	 */
	public void sendProcessedPreview(final String hex, final String aimPath) {
		try {
			byte[] bodyBytes = TxtUtil.getTxtBytes(hex, "Unicode");
			String file = getIntent().getStringExtra("filePath");
			String fileName = new File(file).getName().substring(0, new File(file).getName().length()-4) + ".png";

			nodeHelper.sendFile(hex, "/pages/push", fileName, aimPath, new TaskListener() {
				@Override
				public void onTaskResult(TASK_CODE code, Object value) {
					if (TASK_CODE.PROCESS_PUSH.equals(code)) {
						// The PROCESS_PUSH value is unboxed as an Integer percentage, so any other
						// type would throw ClassCastException.
						int percent = (int) value;
						pBar.setProgress(percent);
						textViewProcess.setText("预览图已推送 " + percent + "%");
					} else if (TASK_CODE.SUCCESS.equals(code)) {
						MessageUtil.showToast(getApplicationContext(), "推送完成");
						imageViewStatus.setImageResource(R.drawable.pushsuccess);
						setDone();
					}
				}
			}, new TaskListener() {
				@Override
				public void onTaskResult(TASK_CODE code, Object value) {
					MessageUtil.showToast(getApplicationContext(), "ERROR " + code.getCode() + ":" + code.getMsg());
					imageViewStatus.setImageResource(R.drawable.error);
					setDone();
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
			MessageUtil.showToast(getApplicationContext(), "文件读取失败");
		}
	}

	/**
	 * SUCCESS does not call setDone here; it starts CompressPreviewTask instead, so the button
	 * keeps its cancel label until the preview finishes or an error arrives.
	 */
	public void sendProcessedFile(final String hex, final String aimPath) {
		try {
			byte[] bodyBytes = TxtUtil.getTxtBytes(hex, "Unicode");
			String file = getIntent().getStringExtra("filePath");
			String fileName = new File(file).getName().substring(0, new File(file).getName().length()-4) + ".png";

			nodeHelper.sendFile(hex, "/pages/push", fileName, aimPath, new TaskListener() {
				@Override
				public void onTaskResult(TASK_CODE code, Object value) {
					if (TASK_CODE.PROCESS_PUSH.equals(code)) {
						int percent = (int) value;
						pBar.setProgress(percent);
						textViewProcess.setText("主图已推送 " + percent + "%");
					} else if (TASK_CODE.SUCCESS.equals(code)) {
						textViewProcess.setText("预览图处理中");
						imageViewStatus.setImageResource(R.drawable.processing);
						// This reads the intent's filePath, not the tmp.txt copy that onCreate may
						// have written.
						new CompressPreviewTask(PushActivity.this).execute(file);
					}
				}
			}, new TaskListener() {
				@Override
				public void onTaskResult(TASK_CODE code, Object value) {
					MessageUtil.showToast(getApplicationContext(), "ERROR " + code.getCode() + ":" + code.getMsg());
					imageViewStatus.setImageResource(R.drawable.error);
					setDone();
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
			MessageUtil.showToast(getApplicationContext(), "文件读取失败");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);

		imageViewStatus = findViewById(R.id.imgStatus);
		imageViewStatus.setImageResource(R.drawable.pushing);

		CustomTitleBar titleBar = findViewById(R.id.titlebar);
		titleBar.setLeftIconOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nodeHelper.isBusy()) {
					MessageUtil.showToast(getApplicationContext(), "推送中，请勿退出应用");
				} else {
					finish();
				}
			}
		});

		pBar = findViewById(R.id.progressBar);

		pBar.setProgress(0);

		String filePath = getIntent().getStringExtra("filePath");

		String fileInfo = getIntent().getStringExtra("fileInfo");
		TextView fileName = findViewById(R.id.fileName);
		TextView fileSize = findViewById(R.id.fileSize);
		ImageView imageView = findViewById(R.id.imageView2);

		Bitmap bmp = BitmapFactory.decodeFile(filePath);

		imageView.setImageBitmap(bmp);
		textViewProcess = findViewById(R.id.textProcess);
		fileName.setText(new File(filePath).getName());
		fileSize.setText(fileInfo);

		Button button = findViewById(R.id.selectBtn);

		// Starts the first stage and waits for its text. The upload itself begins from onPostExecute.
		String result = null;
		try {
			// get() blocks the main thread until encoding ends. onPostExecute is posted to the
			// main thread, so it runs only after onCreate returns, and the "图片处理中" text set below
			// is then replaced by upload progress.
			result = new CompressImageTask(PushActivity.this).execute(filePath).get();
		} catch (Exception ignore) {}

		// If the path could not be encoded, the content behind MainActivity.selectUri is copied to
		// tmp.txt in the external files directory and that copy is encoded instead.
		if (result == null || "".equals(result)) {
			if (MainActivity.selectUri != null) {
				InputStream inputStream;
				try {
					inputStream = getContentResolver().openInputStream(MainActivity.selectUri);
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					inputStream.close();
					File dir = this.getExternalFilesDir(null);
					File outFile = new File(dir.getAbsolutePath() + File.separator + "tmp.txt");
					FileOutputStream outputStream = new FileOutputStream(outFile);
					outputStream.write(buffer);
					outputStream.close();
					result = new CompressImageTask(PushActivity.this).execute(outFile.getAbsolutePath()).get();
				} catch (Exception ignore) {}
			}
			// When both attempts fail, onCreate returns here, so the cancel listener and the
			// keep-screen-on flag are never set.
			if (result == null || "".equals(result)) {
				MessageUtil.showToast(getApplicationContext(), "文件读取失败");
				return;
			}
		}

		textViewProcess.setText("图片处理中");
		imageViewStatus.setImageResource(R.drawable.processing);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A busy NodeHelper is cancelled before the screen closes; once setDone has
				// relabelled the button, it only closes.
				if (nodeHelper.isBusy()) {
					nodeHelper.cancelUploadFile();
					MessageUtil.showToast(getApplicationContext(), "操作已取消");
					finish();
				} else {
					finish();
				}
			}
		});
		button.setText("取消");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Marks the push finished by letting the screen sleep and relabelling the button; the progress
	 * bar and text are left as they are.
	 */
	private void setDone() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Button button = findViewById(R.id.selectBtn);
		button.setText("完成");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (nodeHelper.isBusy()) {
				MessageUtil.showToast(getApplicationContext(), "推送中，请勿退出应用");
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared again here in case setDone never ran.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		nodeHelper.removeMsgListener();
		super.onDestroy();
	}
}
