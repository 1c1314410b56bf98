/*
 * Shows the app version and links, and drives a manual upgrade. A click calls
 * AppUpgradeService.checkNewVersion, and results come back as AppUpgradeCheckEvent and
 * AppDownloadEvent posts handled on the main thread. A new version opens a dialog whose confirm
 * button starts the download. Progress goes to the download text view, and a finished download is
 * passed to installApk. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy, so it receives events for its whole lifetime.
 */
package com.garnerel.audio.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.bean.AppVersionNew;
import com.garnerel.audio.service.AppDownloadEvent;
import com.garnerel.audio.service.AppUpgradeCheckEvent;
import com.garnerel.audio.service.AppUpgradeService;
import com.garnerel.audio.util.UITool;
import com.garnerel.audio.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseActivity {

    /**
     * These fields are filled by ButterKnife.bind in onCreate. They are not private so that the
     * binding class can assign them.
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.view_check_version)
    View mViewCheckVersion;
    @BindView(R.id.view_faq)
    View mViewFaq;
    @BindView(R.id.view_share_app)
    View mViewShareApp;
    @BindView(R.id.tv_current_version)
    TextView mTVCurrentVersion;
    @BindView(R.id.tv_privacy)
    TextView privacyTxt;
    @BindView(R.id.tv_download_progress)
    TextView downloadProgressTxt;

    private LoadingDialog mCheckVersionLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow closes the screen with a fade instead of the default transition.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        init();

        // Registered after binding, so subscriber methods that touch views find them set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * One handler serves all five views, and both FAQ and share open the same home page.
     */
    @OnClick({ R.id.view_check_version, R.id.view_faq, R.id.view_share_app, R.id.tv_privacy, R.id.view_clear_data })
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.view_check_version:
                checkVersion();
                break;
            case R.id.view_faq:
                gotoHomePage();
                break;
            case R.id.view_share_app:
                gotoHomePage();
                break;
            case R.id.tv_privacy:
                gotoPrivacyPage();
                break;
            case R.id.view_clear_data:
                break;
        }
    }

    private void init() {
        mTVCurrentVersion.setText(UITool.getVersionName(this));
    }

    private void gotoHomePage() {
        Uri uri = Uri.parse("http://www.vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void gotoPrivacyPage() {
        UITool.gotoActivity(this, PrivacyActivity.class);
    }

    /**
     * Only starts the request. The loading dialog and the outcome are handled in onEvent.
     */
    private void checkVersion() {
        String url = "https://app-api-test.example/app/app/latest";
        AppUpgradeService.getInstance().checkNewVersion(url, null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppUpgradeCheckEvent event) {
        XLog.d(event.what);
        switch (event.what) {
            case AppUpgradeCheckEvent.EVENT_CHECK_STARTED:
                // The dialog is created once and reused for later checks.
                if (mCheckVersionLoadingDialog == null) {
                    mCheckVersionLoadingDialog = new LoadingDialog(this, getString(R.string.str_loading));
                }
                mCheckVersionLoadingDialog.show();
                break;
            case AppUpgradeCheckEvent.EVENT_HASE_NEW_VERSION:
                // Each outcome dismisses the loading dialog if one was ever created. On error
                // nothing else is shown.
                if (mCheckVersionLoadingDialog != null) {
                    mCheckVersionLoadingDialog.dismiss();
                }
                showUpgradeDialog(event.appVersion);
                break;
            case AppUpgradeCheckEvent.EVENT_HASE_NO_NEW_VERSION:
                if (mCheckVersionLoadingDialog != null) {
                    mCheckVersionLoadingDialog.dismiss();
                }
                UITool.showTips(this, "已经是最新版本");
                break;
            case AppUpgradeCheckEvent.EVENT_ERROR:
                if (mCheckVersionLoadingDialog != null) {
                    mCheckVersionLoadingDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(AppDownloadEvent event) {
        switch (event.what) {
            case AppDownloadEvent.EVENT_DOWNLOAD_STARTED:
                XLog.d("下载开始");
                break;
            case AppDownloadEvent.EVENT_DOWNLOAD_SUCCESS:
                XLog.d("下载成功");
                downloadProgressTxt.setText("新版本已下载完成");
                AppUpgradeService.installApk(this, event.file);
                break;
            case AppDownloadEvent.EVENT_DOWNLOAD_FAILED:
                XLog.d("下载失败");
                break;
            case AppDownloadEvent.EVENT_DOWNLOAD_PROGRESS:
                // The percentage stays 0 unless totalSize is positive, which avoids dividing by
                // zero. For example, currentSize 512000 of totalSize 2048000 gives 100 * 512000 /
                // 2048000 = 25.
                int percent = 0;
                if(0 < event.totalSize) {
                    percent = (int) (100 * event.currentSize / event.totalSize);
                }
                // speed is divided by 1024 and truncated to an int for the KB/S label; for
                // example, 102400 gives 100.
                int kb = (int) (event.speed/1024);
                XLog.d("手动下载进度 " + percent + "%, 速度 " + kb + "KB/S");
                downloadProgressTxt.setText("已下载 " + percent + "%" + " (" + kb + "KB/S)");
                break;
            default:
                break;
        }
    }

    /**
     * The message lists the version name and change log from appVersion.data. Confirm shows a tip
     * and calls downloadApp with the server base joined to data.filePath, passing false. Cancel
     * only closes the dialog.
     */
    private void showUpgradeDialog(AppVersionNew appVersion) {
        String msg = "版本：" + appVersion.data.name;
        msg += "\n更新内容：\n" + appVersion.data.log;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UITool.showTips(AboutActivity.this,
                        "已进入后台下载APP中，请稍后");
                AppUpgradeService.getInstance().downloadApp("https://app-api-test.example" + appVersion.data.filePath,false);
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.setTitle("发现新版本");
        dialogBuilder.setMessage(msg);
        dialogBuilder.create().show();
    }
}
