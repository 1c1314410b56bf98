/*
 * Binds the channel-test activity's annotated fields to views in its layout and routes clicks to
 * its handler. The constructor finds the toolbar, status label and three channel views by id. It
 * keeps the three clickable views in its own fields too and gives each a debouncing listener that
 * calls onViewClicked. unbind nulls the activity's fields and detaches those listeners; because it
 * clears target first, a second call throws IllegalStateException.
 */
package com.garnerel.audio.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garnerel.audio.R;

public class AudioChannelTestActivity_ViewBinding implements Unbinder {
  private AudioChannelTestActivity target;

  private View viewAudioAll;

  private View viewAudioLeft;

  private View viewAudioRight;

  /**
   * Searches the window's decor view, so the activity must already have called setContentView
   * before binding, as onCreate does.
   */
  public AudioChannelTestActivity_ViewBinding(AudioChannelTestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AudioChannelTestActivity_ViewBinding(final AudioChannelTestActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTVPlayStatus = Utils.findRequiredViewAsType(source, R.id.tv_play_status, "field 'mTVPlayStatus'", TextView.class);
    View view;
    // The description string goes into the error message when the id is not found in the layout.
    view = Utils.findRequiredView(source, R.id.view_audio_all, "field 'mViewAudioAll' and method 'onViewClicked'");
    target.mViewAudioAll = view;
    // Kept here as well so unbind can still detach the listener after the activity's field is
    // nulled.
    viewAudioAll = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks, so one tap starts one
    // playAudio call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_audio_left, "field 'mViewAudioLeft' and method 'onViewClicked'");
    target.mViewAudioLeft = view;
    viewAudioLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_audio_right, "field 'mViewAudioRight' and method 'onViewClicked'");
    target.mViewAudioRight = view;
    viewAudioRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AudioChannelTestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the rest makes unbind one-shot.
    this.target = null;

    target.mToolbar = null;
    target.mTVPlayStatus = null;
    target.mViewAudioAll = null;
    target.mViewAudioLeft = null;
    target.mViewAudioRight = null;

    // Removing the listeners drops their references to the activity through target.
    viewAudioAll.setOnClickListener(null);
    viewAudioAll = null;
    viewAudioLeft.setOnClickListener(null);
    viewAudioLeft = null;
    viewAudioRight.setOnClickListener(null);
    viewAudioRight = null;
  }
}
