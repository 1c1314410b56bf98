/*
 * Wires HomeActivity's views and listeners from a root view, and later undoes that wiring. The
 * constructor looks up each required view by id, casts it and stores it in the activity's fields.
 * It also attaches click or checked-change listeners that forward to the activity's onViewClicked
 * and OnCheckedChangeListener methods. Views that carry a listener are also kept in this object's
 * own fields. unbind may run only once; afterwards the activity's view fields are null and those
 * listeners are detached.
 */
package com.garnerel.audio;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lany.banner.BannerView;
import com.garnerel.audio.widget.AudioWaveView;
import com.garnerel.audio.widget.NumberProgressBar;

public class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, which is how a second unbind call is detected.
   */
  private HomeActivity target;

  /**
   * These view fields exist only so unbind can detach the listeners; views that get no listener
   * are not kept here.
   */
  private View view7f080150;

  private View view7f0800b5;

  private View view7f0800ea;

  private View view7f0800e9;

  private View view7f0800eb;

  private View view7f080187;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    // Uses the window's decor view as the search root, so each id may sit anywhere in the
    // activity's whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType throws IllegalStateException when the id is missing or the view
    // has the wrong type, and the quoted description appears in that message. A layout that drops
    // one of these ids therefore fails here rather than later with a null field.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTVHeadsetTitle = Utils.findRequiredViewAsType(source, R.id.tv_headset_title, "field 'mTVHeadsetTitle'", TextView.class);
    target.mTVHeadsetState = Utils.findRequiredViewAsType(source, R.id.tv_headsetstate, "field 'mTVHeadsetState'", TextView.class);
    // Lookup and cast are split here because the same view both fills a field and receives a
    // listener; it is stored in a field before the listener is attached so unbind can reach it.
    view = Utils.findRequiredView(source, R.id.tv_headset_detail, "field 'mTVHeadsetDetail' and method 'onViewClicked'");
    target.mTVHeadsetDetail = Utils.castView(view, R.id.tv_headset_detail, "field 'mTVHeadsetDetail'", TextView.class);
    view7f080150 = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself through a post
    // to the main thread, so a fast double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mNPVolume = Utils.findRequiredViewAsType(source, R.id.np_volume, "field 'mNPVolume'", NumberProgressBar.class);
    view = Utils.findRequiredView(source, R.id.iv_playpause, "field 'mIVPlayPause' and method 'onViewClicked'");
    target.mIVPlayPause = Utils.castView(view, R.id.iv_playpause, "field 'mIVPlayPause'", ImageView.class);
    view7f0800b5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTVKeyCheckResult = Utils.findRequiredViewAsType(source, R.id.tv_keycheck_result, "field 'mTVKeyCheckResult'", TextView.class);
    target.mTVChannelCheckResult = Utils.findRequiredViewAsType(source, R.id.tv_channelcheck_result, "field 'mTVChannelCheckResult'", TextView.class);
    target.mTVMicCheckResult = Utils.findRequiredViewAsType(source, R.id.tv_miccheck_result, "field 'mTVMicCheckResult'", TextView.class);
    target.mAudioWaveView = Utils.findRequiredViewAsType(source, R.id.view_audiowave, "field 'mAudioWaveView'", AudioWaveView.class);
    target.mTVNoWave = Utils.findRequiredViewAsType(source, R.id.tv_nowave, "field 'mTVNoWave'", TextView.class);
    target.mProductBannerView = Utils.findRequiredViewAsType(source, R.id.banner_view, "field 'mProductBannerView'", BannerView.class);
    target.mDefaultImageView = Utils.findRequiredViewAsType(source, R.id.iv_banner_default, "field 'mDefaultImageView'", ImageView.class);
    // The three channel buttons have no field in the activity; they are looked up only to attach a
    // listener, and the cast assumes each is a CompoundButton.
    view = Utils.findRequiredView(source, R.id.rb_audiochannel_left, "method 'OnCheckedChangeListener'");
    view7f0800ea = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.OnCheckedChangeListener(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_audiochannel_all, "method 'OnCheckedChangeListener'");
    view7f0800e9 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.OnCheckedChangeListener(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_audiochannel_right, "method 'OnCheckedChangeListener'");
    view7f0800eb = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.OnCheckedChangeListener(p0, p1);
      }
    });
    // The upgrade view also shares onViewClicked, so the activity must tell the sources apart by
    // the view it is passed.
    view = Utils.findRequiredView(source, R.id.upgrade, "method 'onViewClicked'");
    view7f080187 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // A second call throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field the constructor filled, so the activity holds no views after unbind.
    target.mToolbar = null;
    target.mTVHeadsetTitle = null;
    target.mTVHeadsetState = null;
    target.mTVHeadsetDetail = null;
    target.mNPVolume = null;
    target.mIVPlayPause = null;
    target.mTVKeyCheckResult = null;
    target.mTVChannelCheckResult = null;
    target.mTVMicCheckResult = null;
    target.mAudioWaveView = null;
    target.mTVNoWave = null;
    target.mProductBannerView = null;
    target.mDefaultImageView = null;

    // Detaching the listeners drops the anonymous classes' references to the activity; each stored
    // view is then nulled.
    view7f080150.setOnClickListener(null);
    view7f080150 = null;
    view7f0800b5.setOnClickListener(null);
    view7f0800b5 = null;
    ((CompoundButton) view7f0800ea).setOnCheckedChangeListener(null);
    view7f0800ea = null;
    ((CompoundButton) view7f0800e9).setOnCheckedChangeListener(null);
    view7f0800e9 = null;
    ((CompoundButton) view7f0800eb).setOnCheckedChangeListener(null);
    view7f0800eb = null;
    view7f080187.setOnClickListener(null);
    view7f080187 = null;
  }
}
