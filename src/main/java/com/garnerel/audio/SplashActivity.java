/*
 * Shows the splash layout and then, for a returning user, opens HomeActivity after 3000 ms and
 * finishes. On first launch, as reported by DB, it instead shows a privacy dialog that cannot be
 * cancelled. Accepting requires the checkbox: it stores that the first launch is done and opens
 * HomeActivity after 500 ms. Declining just finishes. Back presses are swallowed for the whole
 * time.
 */
package com.garnerel.audio;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garnerel.audio.db.DB;
import com.garnerel.audio.util.UITool;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Delay in milliseconds before a returning user is sent on.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;

	/**
	 * Created in onCreate before showPrivacy, so the accept button's delayed jump can always use
	 * it.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除题目栏
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested before this call because window features can't be
		// requested once content is set.
		setContentView(R.layout.activity_splash);

		handler = new Handler();

		//判断应用是不是第一次登录
		if (DB.getInstance().isAppFirstLogin(this)) {//应用第一次启动
			// Nothing is scheduled on this path; only the accept button moves on.
			showPrivacy();
		} else {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					UITool.gotoActivity(SplashActivity.this, HomeActivity.class);
					finish();
				}
			}, SPLASH_DISPLAY_LENGHT);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//使启动页不可以按返回键返回
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming Back keeps the user on the splash screen; every other key gets the default
			// handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showPrivacy() {
		View view = getLayoutInflater().inflate(R.layout.item_privacy, null);
		CheckBox cb = view.findViewById(R.id.cb_agree);
		Button btn = view.findViewById(R.id.btn);
		Button btn2 = view.findViewById(R.id.btn2);

		WebView wvPrivacy = view.findViewById(R.id.wv_privacy);
		// JavaScript is enabled and text is shown at 80 percent of normal size for the bundled
		// privacy page.
		WebSettings webSettings = wvPrivacy.getSettings();
		//支持Javascript
		webSettings.setJavaScriptEnabled(true);
		//设置文字缩放
		webSettings.setTextZoom(80);

		/** 加载html格式的文件:file:///android_asset/html文件名 **/
		wvPrivacy.loadUrl("file:///android_asset/privacy.html");

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cb.isChecked()) {
					// The flag is saved before moving on, so the next launch skips the dialog.
					DB.getInstance().setAppFirstLogin(SplashActivity.this, false);

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							UITool.gotoActivity(SplashActivity.this, HomeActivity.class);
							finish();
						}
					}, 500);
				} else {
					UITool.showTips(SplashActivity.this, "请先勾选阅读并同意用户协议和隐私条款");
				}
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining leaves the first-launch flag set, so the dialog shows again next time.
				finish();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Back and outside taps can't close the dialog, so the user can only leave it through its
		// two buttons.
		builder.setCancelable(false);
		builder.setView(view);
		builder.create().show();
	}
}
