/*
 * Binds MainActivity's view fields and click handlers to views found under a source view, and
 * undoes that binding in unbind. The constructor looks up each required view by id and stores it
 * in the activity's field. For six clickable views it also attaches a DebouncingOnClickListener
 * that forwards to target.onViewClicked, and keeps each of those views in its own field. unbind
 * may run only once after construction: it clears the activity's fields and detaches every
 * listener the constructor attached.
 */
package com.garnerel.audio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
	  /**
	   * Activity being bound; unbind sets it to null, which is how a second unbind is detected.
	   */
	  private MainActivity target;

	  /**
	   * view7f080150 and the five view fields below keep the clickable views so unbind can remove
	   * their listeners.
	   */
	  private View view7f080150;

	  private View view7f08019d;

	  private View view7f080199;

	  private View view7f080191;

	  private View view7f08019a;

	  private View view7f08018f;

	  public MainActivity_ViewBinding(MainActivity target) {
	    // Searches the whole window from its decor view, so the activity's content must already be
	    // set when this runs.
	    this(target, target.getWindow().getDecorView());
	  }

	  public MainActivity_ViewBinding(final MainActivity target, View source) {
	    this.target = target;

	    View view;
	    // Each lookup fails with an exception naming the quoted field if the id is missing or the
	    // view has the wrong type.
	    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
	    target.mTVHeadsetTitle = Utils.findRequiredViewAsType(source, R.id.tv_headset_title, "field 'mTVHeadsetTitle'", TextView.class);
	    target.mTVHeadsetState = Utils.findRequiredViewAsType(source, R.id.tv_headsetstate, "field 'mTVHeadsetState'", TextView.class);
	    // This view is both a field and a click target, so it is found untyped, cast for the
	    // field, and kept raw for the listener.
	    view = Utils.findRequiredView(source, R.id.tv_headset_detail, "field 'mTVHeadsetDetail' and method 'onViewClicked'");
	    target.mTVHeadsetDetail = Utils.castView(view, R.id.tv_headset_detail, "field 'mTVHeadsetDetail'", TextView.class);
	    view7f080150 = view;
	    // All six listeners call the same onViewClicked, which must tell them apart by the view
	    // passed in.
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onViewClicked(p0);
	      }
	    });
	    target.mTVMediaKeyTestResult = Utils.findRequiredViewAsType(source, R.id.tv_mediakey_test_result, "field 'mTVMediaKeyTestResult'", TextView.class);
	    target.mTVAudioChannelTestResult = Utils.findRequiredViewAsType(source, R.id.tv_audiochannel_test_result, "field 'mTVAudioChannelTestResult'", TextView.class);
	    target.mTVMicTestResult = Utils.findRequiredViewAsType(source, R.id.tv_mic_test_result, "field 'mTVMicTestResult'", TextView.class);
	    view = Utils.findRequiredView(source, R.id.view_restore_all_state, "field 'mViewRestoreAllState' and method 'onViewClicked'");
	    // Stored as a plain View, so no cast is needed.
	    target.mViewRestoreAllState = view;
	    view7f08019d = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onViewClicked(p0);
	      }
	    });
	    target.mNiceImageViewLogo = Utils.findRequiredViewAsType(source, R.id.niv_logo, "field 'mNiceImageViewLogo'", ImageView.class);
	    // This view and the two after it only get click handlers; the activity has no field for
	    // them.
	    view = Utils.findRequiredView(source, R.id.view_media_key_test, "method 'onViewClicked'");
	    view7f080199 = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onViewClicked(p0);
	      }
	    });
	    view = Utils.findRequiredView(source, R.id.view_audio_channel_test, "method 'onViewClicked'");
	    view7f080191 = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onViewClicked(p0);
	      }
	    });
	    view = Utils.findRequiredView(source, R.id.view_mic_test, "method 'onViewClicked'");
	    view7f08019a = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onViewClicked(p0);
	      }
	    });
	    view = Utils.findRequiredView(source, R.id.view_about, "method 'onViewClicked'");
	    view7f08018f = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onViewClicked(p0);
	      }
	    });
	  }

	  @Override
	  public void unbind() {
	    MainActivity target = this.target;
	    if (target == null) throw new IllegalStateException("Bindings already cleared.");
	    // Cleared first so a repeated unbind fails at the check above instead of running twice.
	    this.target = null;

	    target.mToolbar = null;
	    target.mTVHeadsetTitle = null;
	    target.mTVHeadsetState = null;
	    target.mTVHeadsetDetail = null;
	    target.mTVMediaKeyTestResult = null;
	    target.mTVAudioChannelTestResult = null;
	    target.mTVMicTestResult = null;
	    target.mViewRestoreAllState = null;
	    target.mNiceImageViewLogo = null;

	    // Each anonymous listener captures target, so removing it stops the views from holding the
	    // activity.
	    view7f080150.setOnClickListener(null);
	    view7f080150 = null;
	    view7f08019d.setOnClickListener(null);
	    view7f08019d = null;
	    view7f080199.setOnClickListener(null);
	    view7f080199 = null;
	    view7f080191.setOnClickListener(null);
	    view7f080191 = null;
	    view7f08019a.setOnClickListener(null);
	    view7f08019a = null;
	    view7f08018f.setOnClickListener(null);
	    view7f08018f = null;
	  }
	}
