/*
 * Connects AboutActivity's views to its fields and click handler. The constructor finds each view
 * under the given root, assigns the annotated fields, and attaches a DebouncingOnClickListener to
 * each of the five clickable views that forwards to onViewClicked. unbind reverses this by
 * clearing the fields and listeners, and it may run only once.
 */
package com.garnerel.audio.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garnerel.audio.R;

public class AboutActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private AboutActivity target;

  /**
   * Kept so unbind can detach the listener. view7f080196 is held only here, because its view has
   * no field in the activity.
   */
  private View view7f080195;

  private View view7f080198;

  private View view7f08019e;

  private View view7f080196;

  private View view7f08016d;

  /**
   * Uses the window's decor view as the search root, so lookups cover the whole activity layout.
   */
  public AboutActivity_ViewBinding(AboutActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is absent, and the quoted text names the field in the
    // error message.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.view_check_version, "field 'mViewCheckVersion' and method 'onViewClicked'");
    target.mViewCheckVersion = view;
    view7f080195 = view;
    // DebouncingOnClickListener ignores clicks that come right after an accepted one, so a quick
    // double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_faq, "field 'mViewFaq' and method 'onViewClicked'");
    target.mViewFaq = view;
    view7f080198 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_share_app, "field 'mViewShareApp' and method 'onViewClicked'");
    target.mViewShareApp = view;
    view7f08019e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTVCurrentVersion = Utils.findRequiredViewAsType(source, R.id.tv_current_version, "field 'mTVCurrentVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_privacy, "field 'privacyTxt' and method 'onViewClicked'");
    // privacyTxt needs both the raw view, for the listener, and a TextView cast for the field,
    // hence the separate castView.
    target.privacyTxt = Utils.castView(view, R.id.tv_privacy, "field 'privacyTxt'", TextView.class);
    view7f08016d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.downloadProgressTxt = Utils.findRequiredViewAsType(source, R.id.tv_download_progress, "field 'downloadProgressTxt'", TextView.class);
    view = Utils.findRequiredView(source, R.id.view_clear_data, "method 'onViewClicked'");
    view7f080196 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // A second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mViewCheckVersion = null;
    target.mViewFaq = null;
    target.mViewShareApp = null;
    target.mTVCurrentVersion = null;
    target.privacyTxt = null;
    target.downloadProgressTxt = null;

    // Removing the listeners drops their references to the activity before the views are released.
    view7f080195.setOnClickListener(null);
    view7f080195 = null;
    view7f080198.setOnClickListener(null);
    view7f080198 = null;
    view7f08019e.setOnClickListener(null);
    view7f08019e = null;
    view7f08016d.setOnClickListener(null);
    view7f08016d = null;
    view7f080196.setOnClickListener(null);
    view7f080196 = null;
  }
}
