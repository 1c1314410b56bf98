/*
 * Assigns the settings activity's RecyclerView and toolbar fields by id from its layout and nulls
 * them on unbind. There are no click bindings. A second unbind throws because target is cleared
 * first.
 */
package com.garnerel.audio.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garnerel.audio.R;

public class AudioSettingActivity_ViewBinding implements Unbinder {
  private AudioSettingActivity target;

  /**
   * Uses the decor view, so setContentView must come before binding.
   */
  public AudioSettingActivity_ViewBinding(AudioSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AudioSettingActivity_ViewBinding(AudioSettingActivity target, View source) {
    this.target = target;

    target.mAudioListView = Utils.findRequiredViewAsType(source, R.id.list_audio, "field 'mAudioListView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    AudioSettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAudioListView = null;
    target.mToolbar = null;
  }
}
