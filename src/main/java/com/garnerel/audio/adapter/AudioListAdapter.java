/*
 * Lists Audio entries in a RecyclerView, with one AudioViewHolder per row. A default entry shows a
 * radio button. Other entries show a download button backed by an OkDownload task whose Progress
 * is saved by DownloadManager under the download URL. bind restores any saved task for the URL,
 * resumes it or shows its saved state, and registers the row's listener, which rewrites the row's
 * text as the download moves on. The radio button stores the chosen URL through AudioCheckService
 * and redraws every row so that only the chosen one is checked. onViewRecycled detaches the
 * listener before the holder is reused.
 */
package com.garnerel.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.garnerel.audio.R;
import com.garnerel.audio.model.Audio;
import com.garnerel.audio.service.AudioCheckService;
import com.garnerel.audio.util.FileUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {

	private Context context;

	/**
	 * Held by reference, so later changes to the caller's list show after a notify call.
	 */
	private List<Audio> datas;

	public class AudioViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_name)
		TextView name;
		@BindView(R.id.tv_status)
		TextView status;
		@BindView(R.id.btn_download)
		Button btn;
		@BindView(R.id.rb_use)
		RadioButton rb;

		/**
		 * Percent format with at least two decimals, so a fraction of 0.5 prints as 50.00%.
		 */
		private NumberFormat numberFormat = NumberFormat.getPercentInstance();

		/**
		 * Download task of the row currently bound, or null; bind resets it for each row.
		 */
		private DownloadTask task;

		/**
		 * Row last bound; the click handlers and onFinish read its URL.
		 */
		private Audio audio;

		public AudioViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			numberFormat.setMinimumFractionDigits(2);
		}

		public void bind(Audio audio) {
			this.audio = audio;
			name.setText(audio.getName());
			String url = audio.getDownloadUrl();

			// Default files need no download, so only the radio button is shown.
			if (audio.isDefault()) {
				status.setText("默认测试文件");
				btn.setVisibility(View.GONE);
				rb.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.VISIBLE);
				rb.setVisibility(View.GONE);
				// The URL is the same tag onDownloadAudio gives the task, so this finds progress
				// saved by any earlier row or session.
				Progress progress = DownloadManager.getInstance().get(url);
				task = null;
				if (progress != null) {
					task = OkDownload.restore(progress);
					task.register(mDownloadListener);
				}
				if (task != null) {
					// Set first as the "downloading" state; the error and finish cases below
					// overwrite it.
					btn.setEnabled(false);
					btn.setText("正在下载");
					switch (progress.status) {
						case Progress.NONE:
							XLog.d("last download status none");
							// NONE, PAUSE and WAITING all restart the restored task.
							task.start();
							break;
						case Progress.PAUSE:
							XLog.d("last download status pause");
							task.start();
							break;
						// Error shows what the listener's onError shows, so the sound can be
						// downloaded again; loading leaves the task untouched.
						case Progress.ERROR:
							XLog.d("last download status error");
							mDownloadListener.onError(progress);
							break;
						case Progress.WAITING:
							XLog.d("last download status waiting");
							task.start();
							break;
						case Progress.LOADING:
							XLog.d("last download status loading");
							break;
						case Progress.FINISH:
							XLog.d("last download status finish");
							status.setText(" 已下载完成");
							btn.setText("下载");
							btn.setEnabled(true);
							btn.setVisibility(View.GONE);
							rb.setVisibility(View.VISIBLE);
							// A finished download swaps the button for the radio button, checked
							// only when this URL is the selected one.
							if (AudioCheckService.getInstance().getSelectedAudio(context).equals(url)) {
								rb.setChecked(true);
							} else {
								rb.setChecked(false);
							}
							break;
						default:
							break;
					}
				} else {
					// No saved progress means the file was never requested.
					status.setText("未下载");
					btn.setText("下载");
					btn.setEnabled(true);
				}
			}

			//当前正在使用的单选为选中 其他取消选中
			if (AudioCheckService.getInstance().getSelectedAudio(context).equals(url)) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
		}

		/**
		 * 下载事件监听
		 */
		private DownloadListener mDownloadListener = new DownloadListener("AudioDownloadListener") {
			@Override
			public void onStart(Progress progress) {
				XLog.d("download onstart");
				// Appends to the status text the row already shows instead of replacing it.
				status.append("已开始");
				btn.setText("正在下载");
				btn.setEnabled(false);
			}

			@Override
			public void onProgress(Progress progress) {
				XLog.d("download onprogress " + numberFormat.format(progress.fraction));
				// Sizes go through FileUtils.formetFileSize; the speed is per second.
				String currentSize = "共 " + FileUtils.formetFileSize(progress.totalSize);
				currentSize += " 已下载 " + numberFormat.format(progress.fraction);
				currentSize += " 当前速度 " + FileUtils.formetFileSize(progress.speed) + "/s";
				status.setText(currentSize);
			}

			@Override
			public void onError(Progress progress) {
				XLog.d("download onerror");
				status.setText("下载失败");
				// Re-enabling the button lets onDownloadAudio start a fresh task.
				btn.setText("重新下载");
				btn.setEnabled(true);
			}

			@Override
			public void onFinish(File file, Progress progress) {
				XLog.d("download onfinish");
				status.setText(" 已下载完成");
				btn.setText("下载");
				btn.setEnabled(true);
				btn.setVisibility(View.GONE);
				rb.setVisibility(View.VISIBLE);
				// Uses the bound Audio's URL because the listener has no URL of its own.
				if (AudioCheckService.getInstance().getSelectedAudio(context).equals(audio.getDownloadUrl())) {
					rb.setChecked(true);
				} else {
					rb.setChecked(false);
				}
			}

			@Override
			public void onRemove(Progress progress) {
				// Removal only logs; the row keeps its current text.
				XLog.d("download onremove");
			}
		};

		@OnClick(R.id.btn_download)
		public void onDownloadAudio(View v) {
			String url = audio.getDownloadUrl();
			GetRequest<File> request = OkGo.get(url);
			// save() stores the task so a later bind can restore it by URL; the listener is
			// registered before start so onStart reaches the row.
			task = OkDownload.request(url, request).save().register(mDownloadListener);
			task.start();
		}

		@OnClick(R.id.rb_use)
		public void onChangeAudio(View v) {
			XLog.d("onChangeAudio");
			// Clicking the already selected entry does nothing; a new choice is saved and the
			// whole list rebinds so every radio button is re-evaluated.
			if (!AudioCheckService.getInstance().getSelectedAudio(context).equals(audio.getDownloadUrl())) {
				AudioCheckService.getInstance().setSelectedAudio(context, audio.getDownloadUrl());
				notifyDataSetChanged();
			}
		}
	}

	public AudioListAdapter(Context context) {
		this.context = context;
	}

	public AudioListAdapter(Context context, List<Audio> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against the parent without attaching, so RecyclerView can add the row itself
		// with the parent's layout params.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_audio_list, parent, false);
		return new AudioViewHolder(view);
	}

	@Override
	public void onBindViewHolder(AudioViewHolder holder, int position) {
		holder.bind(datas.get(position));
	}

	@Override
	public void onViewRecycled(AudioViewHolder holder) {
		// The holder stops listening to its row's task before it shows another row.
		if (holder.task != null) {
			// Otherwise the old task's progress would keep overwriting the text of whichever row
			// the holder shows next.
			holder.task.unRegister(holder.mDownloadListener);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it changes when items move.
		return position;
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}

}
