/*
 * Binds an AudioListAdapter.AudioViewHolder to the views in its item view: two text fields, a
 * download button and a radio button. The holder's ButterKnife.bind(this, itemView) call supplies
 * the item view as source. The button's clicks go to onDownloadAudio and the radio button's clicks
 * to onChangeAudio. unbind may run once, clearing the holder's fields and both listeners.
 */
package com.garnerel.audio.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garnerel.audio.R;

public class AudioListAdapter$AudioViewHolder_ViewBinding implements Unbinder {
	  private AudioListAdapter.AudioViewHolder target;

	  /**
	   * view7f080051 and view7f0800ec keep the two clickable views so unbind can detach their
	   * listeners.
	   */
	  private View view7f080051;

	  private View view7f0800ec;

	  public AudioListAdapter$AudioViewHolder_ViewBinding(final AudioListAdapter.AudioViewHolder target, View source) {
	    this.target = target;

	    View view;
	    target.name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'name'", TextView.class);
	    target.status = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'status'", TextView.class);
	    // Found untyped, then cast for the field; the raw view also receives the listener.
	    view = Utils.findRequiredView(source, R.id.btn_download, "field 'btn' and method 'onDownloadAudio'");
	    target.btn = Utils.castView(view, R.id.btn_download, "field 'btn'", Button.class);
	    view7f080051 = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onDownloadAudio(p0);
	      }
	    });
	    view = Utils.findRequiredView(source, R.id.rb_use, "field 'rb' and method 'onChangeAudio'");
	    target.rb = Utils.castView(view, R.id.rb_use, "field 'rb'", RadioButton.class);
	    view7f0800ec = view;
	    view.setOnClickListener(new DebouncingOnClickListener() {
	      @Override
	      public void doClick(View p0) {
	        target.onChangeAudio(p0);
	      }
	    });
	  }

	  @Override
	  public void unbind() {
	    AudioListAdapter.AudioViewHolder target = this.target;
	    // A second unbind finds target null and throws.
	    if (target == null) throw new IllegalStateException("Bindings already cleared.");
	    this.target = null;

	    target.name = null;
	    target.status = null;
	    target.btn = null;
	    target.rb = null;

	    // The listeners capture the holder, so removing them stops the views from referencing it.
	    view7f080051.setOnClickListener(null);
	    view7f080051 = null;
	    view7f0800ec.setOnClickListener(null);
	    view7f0800ec = null;
	  }
	}
