/*
 * Fills every view field of HeadsetInfoActivityNew by id from its layout and nulls the same fields
 * on unbind. It covers a banner view, back and settings images, a title, text views for
 * manufacturer, product name, pid, vid and sn, and text-view groups for play channel, depth and
 * rate, sample channel, depth and rate, DSD and chips. No click listeners are set, so unbind only
 * clears fields. A second unbind throws IllegalStateException because target is nulled first.
 */
package com.garnerel.audio.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lany.banner.BannerView;
import com.garnerel.audio.R;

public class HeadsetInfoActivityNew_ViewBinding implements Unbinder {
  private HeadsetInfoActivityNew target;

  /**
   * Searches the window's decor view, so the activity's layout must be set before this runs.
   */
  public HeadsetInfoActivityNew_ViewBinding(HeadsetInfoActivityNew target) {
    this(target, target.getWindow().getDecorView());
  }

  public HeadsetInfoActivityNew_ViewBinding(HeadsetInfoActivityNew target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the given class. The quoted
    // field name is used in that error message.
    target.mProductBannerView = Utils.findRequiredViewAsType(source, R.id.banner_view, "field 'mProductBannerView'", BannerView.class);
    // The back and settings images are bound as plain fields only; any click handling for them has
    // to be set elsewhere.
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.ivSetting = Utils.findRequiredViewAsType(source, R.id.iv_setting, "field 'ivSetting'", ImageView.class);
    // Product detail text views; each field name matches its id, apart from case.
    target.tvManufacturerName = Utils.findRequiredViewAsType(source, R.id.tv_manufacturerName, "field 'tvManufacturerName'", TextView.class);
    target.tvProductName = Utils.findRequiredViewAsType(source, R.id.tv_productName, "field 'tvProductName'", TextView.class);
    target.tvPid = Utils.findRequiredViewAsType(source, R.id.tv_pid, "field 'tvPid'", TextView.class);
    target.tvVid = Utils.findRequiredViewAsType(source, R.id.tv_vid, "field 'tvVid'", TextView.class);
    target.tvSn = Utils.findRequiredViewAsType(source, R.id.tv_sn, "field 'tvSn'", TextView.class);
    // Play group: two channel views, three depth views, then ten rate views from tv_play44 to
    // tv_play768.
    target.tvPlayChannel1 = Utils.findRequiredViewAsType(source, R.id.tv_play_channel1, "field 'tvPlayChannel1'", TextView.class);
    target.tvPlayChannel2 = Utils.findRequiredViewAsType(source, R.id.tv_play_channel2, "field 'tvPlayChannel2'", TextView.class);
    target.tvPlayDepth16 = Utils.findRequiredViewAsType(source, R.id.tv_play_depth16, "field 'tvPlayDepth16'", TextView.class);
    target.tvPlayDepth24 = Utils.findRequiredViewAsType(source, R.id.tv_play_depth24, "field 'tvPlayDepth24'", TextView.class);
    target.tvPlayDepth32 = Utils.findRequiredViewAsType(source, R.id.tv_play_depth32, "field 'tvPlayDepth32'", TextView.class);
    // The rate views are assigned in ascending order of their id suffix, matching the order unbind
    // clears them.
    target.tvPlay44 = Utils.findRequiredViewAsType(source, R.id.tv_play44, "field 'tvPlay44'", TextView.class);
    target.tvPlay48 = Utils.findRequiredViewAsType(source, R.id.tv_play48, "field 'tvPlay48'", TextView.class);
    target.tvPlay88 = Utils.findRequiredViewAsType(source, R.id.tv_play88, "field 'tvPlay88'", TextView.class);
    target.tvPlay96 = Utils.findRequiredViewAsType(source, R.id.tv_play96, "field 'tvPlay96'", TextView.class);
    target.tvPlay176 = Utils.findRequiredViewAsType(source, R.id.tv_play176, "field 'tvPlay176'", TextView.class);
    target.tvPlay192 = Utils.findRequiredViewAsType(source, R.id.tv_play192, "field 'tvPlay192'", TextView.class);
    target.tvPlay352 = Utils.findRequiredViewAsType(source, R.id.tv_play352, "field 'tvPlay352'", TextView.class);
    target.tvPlay384 = Utils.findRequiredViewAsType(source, R.id.tv_play384, "field 'tvPlay384'", TextView.class);
    target.tvPlay705 = Utils.findRequiredViewAsType(source, R.id.tv_play705, "field 'tvPlay705'", TextView.class);
    target.tvPlay768 = Utils.findRequiredViewAsType(source, R.id.tv_play768, "field 'tvPlay768'", TextView.class);
    // Sample group, laid out like the play group: two channel views, three depth views, then ten
    // rate views.
    target.tvSampleChannel1 = Utils.findRequiredViewAsType(source, R.id.tv_sample_channel1, "field 'tvSampleChannel1'", TextView.class);
    target.tvSampleChannel2 = Utils.findRequiredViewAsType(source, R.id.tv_sample_channel2, "field 'tvSampleChannel2'", TextView.class);
    target.tvSampleDepth16 = Utils.findRequiredViewAsType(source, R.id.tv_sample_depth16, "field 'tvSampleDepth16'", TextView.class);
    target.tvSampleDepth24 = Utils.findRequiredViewAsType(source, R.id.tv_sample_depth24, "field 'tvSampleDepth24'", TextView.class);
    target.tvSampleDepth32 = Utils.findRequiredViewAsType(source, R.id.tv_sample_depth32, "field 'tvSampleDepth32'", TextView.class);
    // The sample rate views begin at tv_sample16 and end at tv_sample384, a different range from
    // the play rate views.
    target.tvSample16 = Utils.findRequiredViewAsType(source, R.id.tv_sample16, "field 'tvSample16'", TextView.class);
    target.tvSample32 = Utils.findRequiredViewAsType(source, R.id.tv_sample32, "field 'tvSample32'", TextView.class);
    target.tvSample44 = Utils.findRequiredViewAsType(source, R.id.tv_sample44, "field 'tvSample44'", TextView.class);
    target.tvSample48 = Utils.findRequiredViewAsType(source, R.id.tv_sample48, "field 'tvSample48'", TextView.class);
    target.tvSample88 = Utils.findRequiredViewAsType(source, R.id.tv_sample88, "field 'tvSample88'", TextView.class);
    target.tvSample96 = Utils.findRequiredViewAsType(source, R.id.tv_sample96, "field 'tvSample96'", TextView.class);
    target.tvSample176 = Utils.findRequiredViewAsType(source, R.id.tv_sample176, "field 'tvSample176'", TextView.class);
    target.tvSample192 = Utils.findRequiredViewAsType(source, R.id.tv_sample192, "field 'tvSample192'", TextView.class);
    target.tvSample352 = Utils.findRequiredViewAsType(source, R.id.tv_sample352, "field 'tvSample352'", TextView.class);
    target.tvSample384 = Utils.findRequiredViewAsType(source, R.id.tv_sample384, "field 'tvSample384'", TextView.class);
    // Four DSD views, with id suffixes from 64 to 512.
    target.tvDsd64 = Utils.findRequiredViewAsType(source, R.id.tv_dsd64, "field 'tvDsd64'", TextView.class);
    target.tvDsd128 = Utils.findRequiredViewAsType(source, R.id.tv_dsd128, "field 'tvDsd128'", TextView.class);
    target.tvDsd256 = Utils.findRequiredViewAsType(source, R.id.tv_dsd256, "field 'tvDsd256'", TextView.class);
    target.tvDsd512 = Utils.findRequiredViewAsType(source, R.id.tv_dsd512, "field 'tvDsd512'", TextView.class);
    // The last binding; unbind clears the fields in the same order, ending with this one.
    target.tvChips = Utils.findRequiredViewAsType(source, R.id.tv_chips, "field 'tvChips'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copies target to a local so the field can be nulled before the activity's views are cleared.
    HeadsetInfoActivityNew target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this line, any further unbind call fails the null check above.
    this.target = null;

    // Nulls each field set in the constructor, so the activity no longer holds views after
    // unbinding.
    target.mProductBannerView = null;
    target.ivBack = null;
    target.tvTitle = null;
    target.ivSetting = null;
    target.tvManufacturerName = null;
    target.tvProductName = null;
    target.tvPid = null;
    target.tvVid = null;
    target.tvSn = null;
    // Play group cleared in the same order it was bound.
    target.tvPlayChannel1 = null;
    target.tvPlayChannel2 = null;
    target.tvPlayDepth16 = null;
    target.tvPlayDepth24 = null;
    target.tvPlayDepth32 = null;
    target.tvPlay44 = null;
    target.tvPlay48 = null;
    target.tvPlay88 = null;
    target.tvPlay96 = null;
    target.tvPlay176 = null;
    target.tvPlay192 = null;
    target.tvPlay352 = null;
    target.tvPlay384 = null;
    target.tvPlay705 = null;
    target.tvPlay768 = null;
    // Sample group cleared in the same order it was bound.
    target.tvSampleChannel1 = null;
    target.tvSampleChannel2 = null;
    target.tvSampleDepth16 = null;
    target.tvSampleDepth24 = null;
    target.tvSampleDepth32 = null;
    target.tvSample16 = null;
    target.tvSample32 = null;
    target.tvSample44 = null;
    target.tvSample48 = null;
    target.tvSample88 = null;
    target.tvSample96 = null;
    target.tvSample176 = null;
    target.tvSample192 = null;
    target.tvSample352 = null;
    target.tvSample384 = null;
    // DSD views and the chips view complete the list of fields set in the constructor.
    target.tvDsd64 = null;
    target.tvDsd128 = null;
    target.tvDsd256 = null;
    target.tvDsd512 = null;
    target.tvChips = null;
  }
}
