/*
 * Binding class for MediaKeyTestActivity that follows the ButterKnife naming pattern. Its
 * constructor finds each required view by id under a root view and assigns it to the activity's
 * package-visible fields. unbind nulls the same fields and drops the reference to the activity,
 * and it can succeed only once.
 */
package com.garnerel.audio.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garnerel.audio.R;

public class MediaKeyTestActivity_ViewBinding implements Unbinder {
  private MediaKeyTestActivity target;

  public MediaKeyTestActivity_ViewBinding(MediaKeyTestActivity target) {
    // Uses the window's decor view as the root, so the layout must already be set; onCreate calls
    // setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  public MediaKeyTestActivity_ViewBinding(MediaKeyTestActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is not found or the view has another type; the
    // quoted text names the field in that failure.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'",
        Toolbar.class);
    target.mIVPrevious = Utils.findRequiredViewAsType(source, R.id.im_previous, "field 'mIVPrevious'",
        ImageView.class);
    target.mIVNext = Utils.findRequiredViewAsType(source, R.id.im_next, "field 'mIVNext'",
        ImageView.class);
    target.mIVUp = Utils.findRequiredViewAsType(source, R.id.im_up, "field 'mIVUp'",
        ImageView.class);
    target.mIVDown = Utils.findRequiredViewAsType(source, R.id.im_down, "field 'mIVDown'",
        ImageView.class);
    target.mIVPlay = Utils.findRequiredViewAsType(source, R.id.im_play, "field 'mIVPlay'",
        ImageView.class);
    target.mIVLogo = Utils.findRequiredViewAsType(source, R.id.im_logo, "field 'mIVLogo'",
        ImageView.class);
    target.mTVPlayPauseTestResult = Utils.findRequiredViewAsType(source, R.id.tv_playpause_test_result,
        "field 'mTVPlayPauseTestResult'", TextView.class);

    target.mTVVolumeUpTestResult = Utils.findRequiredViewAsType(source, R.id.tv_volumeup_test_result,
        "field 'mTVVolumeUpTestResult'", TextView.class);
    target.mTVVolumeDownTestResult = Utils.findRequiredViewAsType(source, R.id.tv_volumedown_test_result,
        "field 'mTVVolumeDownTestResult'", TextView.class);
  }

  @Override
  public void unbind()  {
    MediaKeyTestActivity target = this.target;
    // A second unbind throws here instead of clearing the fields again.
    if (target == null)  {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The target reference is cleared first, so this binder no longer holds the activity even if
    // the binder itself is kept.
    this.target = null;

    target.mToolbar = null;
    target.mIVPrevious = null;
    target.mIVNext = null;
    target.mIVUp = null;
    target.mIVDown = null;
    target.mIVPlay = null;
    target.mIVLogo = null;

    target.mTVPlayPauseTestResult = null;
    target.mTVVolumeUpTestResult = null;
    target.mTVVolumeDownTestResult = null;
  }
}
