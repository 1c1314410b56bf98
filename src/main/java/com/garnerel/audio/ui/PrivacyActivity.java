/*
 * Shows the bundled privacy page in a WebView below a toolbar whose back arrow closes the screen
 * with a fade.
 */
package com.garnerel.audio.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;

public class PrivacyActivity extends BaseActivity {
  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  @BindView(R.id.wv_privacy)
  WebView mWebViewPrivacy;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_privacy);
    ButterKnife.bind(this);

    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
            // Called right after finish so the exit uses the platform fade animations instead of
            // the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          }
        });

    mWebViewPrivacy.getSettings().setJavaScriptEnabled(true);
    // Renders page text at 80 percent of its normal size.
    mWebViewPrivacy.getSettings().setTextZoom(80);
    // Loads from the app's assets folder, so privacy.html must be packaged there.
    mWebViewPrivacy.loadUrl("file:///android_asset/privacy.html");
  }
}
