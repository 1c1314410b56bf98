/*
 * Binding class for PrivacyActivity. It finds the toolbar and the WebView by id under the decor
 * view or a given root, and on unbind clears both fields and its own reference to the activity.
 */
package com.garnerel.audio.ui;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garnerel.audio.R;

public class PrivacyActivity_ViewBinding implements Unbinder {
  private PrivacyActivity target;

  public PrivacyActivity_ViewBinding(PrivacyActivity target) {
    // The decor view holds the layout only after setContentView has run.
    this(target, target.getWindow().getDecorView());
  }

  public PrivacyActivity_ViewBinding(PrivacyActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'",
        Toolbar.class);
    target.mWebViewPrivacy = Utils.findRequiredViewAsType(source, R.id.wv_privacy, "field 'mWebViewPrivacy'",
        WebView.class);
  }

  @Override
  public void unbind()  {
    PrivacyActivity target = this.target;
    // Guards against a second unbind.
    if (target == null)  {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mToolbar = null;
    target.mWebViewPrivacy = null;
  }
}
