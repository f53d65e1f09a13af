/*
 * Builds a start screen entirely in code, choosing its layout on every resume by asking the
 * package manager whether one specific other package is installed. If it is, the screen shows a
 * web page above a play button. If not, it shows a full-screen image with a close button and an
 * install button. The install button copies an APK out of assets into the app's files directory
 * and passes it to the system installer through an ACTION_VIEW intent. Play and close both go
 * through Runstart, which launches a fixed activity of this same package once and then finishes
 * this screen.
 */
package com.example.assetexam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Welcome extends Activity{
	/**
	 * Asset bitmaps are cached in fields and decoded lazily, so rebuilding the layout on later
	 * resumes reuses them instead of decoding again.
	 */
	private Bitmap btn_play;
	private ImageView button;
	private Bitmap guanbi;
	private Bitmap verticalBitmap;
	private Bitmap horizontalBitmap;
	private Bitmap crackDefault;
	private Bitmap crackPressed;

	private static String package_name = "com.zalvera.wargame";
	/**
	 * Fully qualified activity class that startActivity pairs with this app's own package name, so
	 * the class must exist inside this APK.
	 */
	private static String class_name = "com.zalvera.wargame.GameActivity";

	 /**
	  * Set on the first launch and never cleared, so repeated taps on play or close start the
	  * target activity only once.
	  */
	 private Boolean isStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before any setContentView; content is only set later from
		// onResume, so calling it here is early enough.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题

	}

	// 初始化界面
	private void init() {
		// 如果安装第一个游戏
		if (isAppInstall(getPackageManager())) {
			Welcome();

		} else {
			Ads();
		}
	}

	// 从Asset中复制apk到指定路径
	public boolean copyApkFromAssets(Context context, String fileName,
			String path) {
		// Becomes true only when the copy loop finishes without an IOException; any failure leaves
		// it false and installApk then does nothing.
		boolean copyIsFinish = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getResources().getAssets().open(fileName);
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			} // 删除已存在的同名文件
			file.createNewFile();
			fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			// Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as
			// 1024, 1024 and 452 bytes.
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			copyIsFinish = true;

			// After the loop i is at most 0, so this closes both streams on success; on failure
			// the catch block closes them instead.
			if (i <= 0) {
				is.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException e1) {
			}
		}
		return copyIsFinish;
	}

	private void installApk() {
		String fileName = getFilesDir() + "/VqsPhone.apk";
		// 复制成功后调用系统安装程序
		if (copyApkFromAssets(this, "VqsPhone.apk", fileName)) {
			// Made readable by all users so the installer, running as a different process, can
			// open a file kept in this app's private directory.
			new File(fileName).setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(fileName)),
					"application/vnd.android.package-archive");// 显示后缀为.apk格式的文件
			startActivity(intent);
		}
	}

	// 设置投放的界面
	private void Ads() {
		RelativeLayout relative = new RelativeLayout(this);
		ImageView imageView = new ImageView(this);
		final ImageView imageView_close = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView_close.setScaleType(ImageView.ScaleType.FIT_XY);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		guanbi = getImageFromAssetsFile("guanbi.png");

		imageView_close.setImageBitmap(guanbi);

		// 点击关闭
		imageView_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Runstart();
			}
		});

		// Close button is fixed at 60 by 60 pixels in the top end corner.
		RelativeLayout.LayoutParams param_close = new RelativeLayout.LayoutParams(
				60, 60);
		param_close.addRule(RelativeLayout.ALIGN_PARENT_END);
		param_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams param;
		int x = dm.widthPixels;

		 if (getResources().getConfiguration().orientation ==
		 Configuration.ORIENTATION_PORTRAIT)
		{
			if (verticalBitmap == null) {
				verticalBitmap = getImageFromAssetsFile("vertical_bg.png");
			}
			// 竖屏
			imageView.setImageBitmap(verticalBitmap);
			param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 50, 0, 100);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		} else {
			if (horizontalBitmap == null) {
				horizontalBitmap = getImageFromAssetsFile("horizontal_bg.png");
			}
			// 横屏
			imageView.setImageBitmap(horizontalBitmap);
			// In landscape the install button spans half the screen width, for example 960 pixels
			// on a 1920-pixel-wide display.
			param = new RelativeLayout.LayoutParams(x / 2,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 50, 70);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		button = new ImageView(this);
		relative.addView(imageView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		relative.addView(imageView_close, param_close);
		// Added last so the install button draws above the full-screen background image.
		relative.addView(button, param);
		setContentView(relative);

		// 点击投放，安装
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				installApk();
			}
		});
		
		// Both images load together, but only the default one is ever shown on the button.
		if (crackDefault == null) {
			crackDefault = getImageFromAssetsFile("crack_d.png");
			crackPressed = getImageFromAssetsFile("crack_p.png");
		}
		button.setImageBitmap(crackDefault);
	}

	private void Welcome() {
		RelativeLayout relative = new RelativeLayout(this);
		// Matches the web view's background so the strip below the page blends in.
		relative.setBackgroundColor(0xfff4f4f4);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int x = dm.widthPixels;
		int y = dm.heightPixels;

		WebView web = new WebView(this);
		// Leaves 200 pixels under the page for the play button; a 1920-pixel-high display gives a
		// 1720-pixel web view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(x,
				y - 200);
		web.setBackgroundColor(0xfff4f4f4);
		web.setLayoutParams(params);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl("https://www.vendor.example/gamestart/");
		relative.addView(web);

		RelativeLayout.LayoutParams param = null;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 0, 50);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			// 横屏
			param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 50, 70);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		ImageView bt = new ImageView(this);

		if (btn_play == null) {
			btn_play = getImageFromAssetsFile("ic_play_media_pressed.png");
		}

		bt.setImageBitmap(btn_play);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Runstart();
			}
		});
		relative.addView(bt, param);
		setContentView(relative);
	}

	// 根据Asset路径获取图片
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap bitmap = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns the orientation constant from another package's configuration, or 0 when that
	 * package is not found.
	 */
	private int checktype() {
		int type = 0;
		Context ct = null;
		try {
			ct = createPackageContext("com.imangi.templerun2.paid",
					Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_IGNORE_SECURITY);
			return ct.getResources().getConfiguration().orientation;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * 判断某一应用是否安装
	 * 
	 * @param pm
	 * @return
	 */
	public boolean isAppInstall(PackageManager pm) {

		// Any exception while querying is treated as not installed.
		boolean result = false;
		try {
			PackageInfo appInfo = queryPackageInfo(pm, "com.vqs.iphoneassess");

			if (appInfo != null) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	public PackageInfo queryPackageInfo(PackageManager pm, String packageName) {
		// A null manager or blank name returns null without querying.
		if (pm == null || isEmpty(packageName)) {
			return null;
		}
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packageName.trim(), 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		return pi;
	}

	public boolean isEmpty(Object o) {
		boolean f = true;
		try {
			// String.valueOf turns null into "null", so null, the text "null" and "" all count as
			// empty; a single space does not.
			String s = String.valueOf(o);
			if (s != null && !s.equals("null") && !s.equals("")) {
				f = false;
			} else {
				f = true;
			}
		} catch (Exception e) {
		}
		return f;
	}

	@Override
	protected void onResume() {
		// init runs before super.onResume and rebuilds the whole content view each time the screen
		// returns to the foreground.
		init();
		super.onResume();
	}

	private void Runstart() {
		if(!isStart){
			isStart = true;
			// Calls the private String overload below, not Activity.startActivity(Intent).
			startActivity(class_name);
		}


	}

	@SuppressLint("InlinedApi")
	private void startActivity(String activityName) {
		Intent mIntent = new Intent();
		try {
			mIntent.setClassName(getPackageName(), activityName);
			mIntent.setAction("android.intent.action.MAIN");
			mIntent.addCategory("android.intent.category.LAUNCHER");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.e("test", "start");
			startActivity(mIntent);
			Log.e("test", "startOver");
			// Finishing removes this screen from the back stack, so Back from the game does not
			// return here.
			finish();
			Log.e("test", "finish");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
