/*
 * Binds nine view fields of HeadsetInfoActivity by id from its layout and nulls them on unbind.
 * The fields are two image views, a toolbar, three ScollViewListView lists, two no-data text views
 * and a banner view. No click listeners are set. A second unbind throws because target is cleared
 * first.
 */
package com.garnerel.audio.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lany.banner.BannerView;
import com.garnerel.audio.R;
import com.garnerel.audio.widget.ScollViewListView;

public class HeadsetInfoActivity_ViewBinding implements Unbinder {
  private HeadsetInfoActivity target;

  /**
   * Uses the decor view, so the layout must be set before binding.
   */
  public HeadsetInfoActivity_ViewBinding(HeadsetInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HeadsetInfoActivity_ViewBinding(HeadsetInfoActivity target, View source) {
    this.target = target;

    // mImageView uses iv_banner_default1, while mDefaultImageView below uses iv_banner_default;
    // they are two different views.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.iv_banner_default1, "field 'mImageView'", ImageView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // Bound as the custom ScollViewListView type; a view of another class under this id makes the
    // lookup throw.
    target.mLVImportantInfo = Utils.findRequiredViewAsType(source, R.id.lv_important_info, "field 'mLVImportantInfo'", ScollViewListView.class);
    target.mLVBaseInfo = Utils.findRequiredViewAsType(source, R.id.lv_base_info, "field 'mLVBaseInfo'", ScollViewListView.class);
    // The no-data text views sit next to the base-info and additional-info lists; the
    // important-info list has no such view.
    target.mTVBaseInfoNoData = Utils.findRequiredViewAsType(source, R.id.tv_baseinfo_nodata, "field 'mTVBaseInfoNoData'", TextView.class);
    target.mLVAdditionalInfo = Utils.findRequiredViewAsType(source, R.id.lv_additional_info, "field 'mLVAdditionalInfo'", ScollViewListView.class);
    target.mTVAdditionalInfoNoData = Utils.findRequiredViewAsType(source, R.id.tv_additional_nodata, "field 'mTVAdditionalInfoNoData'", TextView.class);
    target.mProductBannerView = Utils.findRequiredViewAsType(source, R.id.banner_view, "field 'mProductBannerView'", BannerView.class);
    target.mDefaultImageView = Utils.findRequiredViewAsType(source, R.id.iv_banner_default, "field 'mDefaultImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    HeadsetInfoActivity target = this.target;
    // Nulling target right after this check makes a repeated unbind fail fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mToolbar = null;
    target.mLVImportantInfo = null;
    target.mLVBaseInfo = null;
    target.mTVBaseInfoNoData = null;
    target.mLVAdditionalInfo = null;
    target.mTVAdditionalInfoNoData = null;
    target.mProductBannerView = null;
    target.mDefaultImageView = null;
  }
}
