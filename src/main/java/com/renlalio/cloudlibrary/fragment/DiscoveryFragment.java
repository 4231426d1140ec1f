/*
 * Shows the discovery tab, with entry rows that open other activities and a magazine row that
 * downloads, unpacks and then opens a magazine. bindListeners picks one of three states for the
 * install button: a download already running in this fragment's downLoadUtil, a magazine already
 * on disk, or neither. In the last state, tapping starts a DownLoadUtil whose callbacks drive the
 * round progress bar and save the download map through JsonDataManager. When the download
 * finishes, unzipMagazine extracts the archive on a background task and swaps the button for an
 * arrow. onActivityDestroy stops any download still held in downLoadUtil.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.customview.RoundProgressBar;
import com.renlalio.cloudlibrary.dao.DataPathManager;
import com.renlalio.cloudlibrary.dao.JsonDataManager;
import com.renlalio.common.utils.DownLoadUtil;
import com.renlalio.common.utils.FileOperateUtil;
import com.renlalio.common.utils.ZipUtil;

import java.io.IOException;
import java.util.Map;

/**
 * 发现Fragment
 */
public class DiscoveryFragment extends ViewPagerFrament {

	public static ViewPagerFrament newInstance() {
		return new DiscoveryFragment();
	}

	private RelativeLayout rl_hxck;
	private RelativeLayout rl_gtb;
	private RelativeLayout rl_lc_magazine;
	private RelativeLayout rl_sjal;
	private RelativeLayout rl_jyb;

	private TextView tv_install;
	private RoundProgressBar roundProgressBar;

	// 杂志下载地址
	private final String magazine_url = com.renlalio.common.PreferenceStore.get().getString("key_url_magazine", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_magazine));

	/**
	 * Null until the user first taps install; after that it is kept, so a later bindListeners can
	 * show the running download's progress.
	 */
	private DownLoadUtil downLoadUtil;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_discovery, container, false);
		rl_hxck = (RelativeLayout) v.findViewById(R.id.rl_hxck);
		rl_gtb = (RelativeLayout) v.findViewById(R.id.rl_gtb);
		rl_lc_magazine = (RelativeLayout) v.findViewById(R.id.rl_lc_magazine);
		rl_sjal = (RelativeLayout) v.findViewById(R.id.rl_sjal);
		rl_jyb = (RelativeLayout) v.findViewById(R.id.rl_jyb);

		// Both views are looked up inside the magazine row, so that row's layout must contain
		// them.
		tv_install = (TextView) rl_lc_magazine.findViewById(R.id.tv_install);
		roundProgressBar = (RoundProgressBar) rl_lc_magazine.findViewById(R.id.roundProgressBar);
		return v;
	}

	@Override
	protected void bindListeners() {
		rl_hxck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The type extra value 1 is passed unchanged to the launched activity.
				intent.putExtra("type", 1);
				launchActivity("com.renlalio.cloudlibrary.activity.MeasurereferenceActivity", intent);
			}
		});

		rl_gtb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.GoutongbaoActivity");
			}
		});

		rl_lc_magazine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果已下载，则跳转到杂志
				if (JsonDataManager.isMagazineDownloaded()) {
					openActivity("com.renlalio.cloudlibrary.activity.MagazineActivity");
				} else {
					showShortToastResource(R.string.common_no_magazine);
				}
			}
		});

		// This branch only applies when this same fragment instance has already started a download
		// and bindListeners runs again.
		if (downLoadUtil != null && !downLoadUtil.isFinish()) {
			// 正在下载
			tv_install.setVisibility(View.GONE);
			roundProgressBar.setVisibility(View.VISIBLE);
			Map<String, Object> completeRate = downLoadUtil.getCompleteRate();
			// The progress entry must hold a Double. The cast to int truncates, so 42.7 is shown
			// as 42.
			double progress = (Double) completeRate.get("progress");
			roundProgressBar.setProgress((int) progress);
		} else if (JsonDataManager.isMagazineDownloaded()) {
			// 已经下载完成
			tv_install.setText("");
			// No install listener is attached in this state, so the button only shows the arrow
			// while the row tap opens the magazine.
			tv_install.setBackgroundResource(R.drawable.next_arrow);
		} else {
			// 还没有下载
			tv_install.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String magazinePath = DataPathManager.getMagazinePath(magazine_url);
					final Map<String, Object> downloadConfigurationMap = JsonDataManager.getMagazineMap();
					downLoadUtil = new DownLoadUtil(magazine_url,
							magazinePath, downloadConfigurationMap);
					downLoadUtil.startInThread(new DownLoadUtil.OnDownloadListener() {

						@Override
						public void onStart(double progress) {
							tv_install.setVisibility(View.GONE);
							roundProgressBar.setVisibility(View.VISIBLE);
							roundProgressBar.setProgress((int) progress);
						}

						@Override
						public void onUpdateProgress(
								Map<String, Object> downloadMap) {
							double progress = (Double) downloadMap
									.get("progress");
							roundProgressBar.setProgress((int) progress);
						}

						@Override
						public void onCancel(String reasion) {
							showShortToast(reasion);
						}

						@Override
						public void onFail(String reasion,
								Map<String, Object> downloadMap) {
							showShortToast(reasion);
							tv_install.setVisibility(View.VISIBLE);
							roundProgressBar.setVisibility(View.GONE);

							// The partial download map is saved, so getMagazineMap returns it when
							// the user taps install again.
							JsonDataManager.putMagazineValue(downloadMap);
						}

						@Override
						public void onStop(Map<String, Object> downloadMap) {
							JsonDataManager.putMagazineValue(downloadMap);
						}

						@Override
						public void onFinish(Map<String, Object> downloadMap) {
							// Forced to 100 so the bar reads full even if the last progress update
							// was lower.
							roundProgressBar.setProgress(100);
							JsonDataManager.putMagazineValue(downloadMap);
							// 解压缩
							unzipMagazine(magazinePath);
						}

						@Override
						public String shouldContinue() {
							// With no saved configuration the method returns null. With a saved
							// configuration that isDownloadComplete accepts, it returns a non-null
							// message instead.
							if (downloadConfigurationMap != null) {
								boolean isDownloaded = JsonDataManager.isDownloadComplete(downloadConfigurationMap);
								if (isDownloaded) {
									// 已经下载过
									return "has downloaded";
								}
							}
							return null;
						}
					});
				}
			});
		}

	}

	@Override
	public void onActivityDestroy() {
		if (downLoadUtil != null) {
			downLoadUtil.stop();
		}
	}

	/**
	 * 解压缩杂志
	 * @param magazinePath
	 */
	private void unzipMagazine(final String magazinePath) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean isSuccess = true;
				try {
					// Extracts into the magazine root directory. An IOException marks the task
					// failed instead of escaping the background thread.
					ZipUtil.unZip(magazinePath, DataPathManager.getMagazineRootPath());
				} catch (IOException e) {
					e.printStackTrace();
					isSuccess = false;
				}
				// 如果解压成功，则删除压缩包
				if (isSuccess) {
					// The archive is deleted only after a successful unzip, so a failed extraction
					// leaves it on disk.
					FileOperateUtil.deleteDirOrFile(magazinePath);
				}
				return isSuccess;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				roundProgressBar.setVisibility(View.GONE);
				tv_install.setVisibility(View.VISIBLE);
				if (!aBoolean) {
					showShortToastResource(R.string.common_unzip_fail);
					// 删除杂志的配置数据
					FileOperateUtil.deleteDirOrFile(DataPathManager.getMagazineJsonPath());
				} else {
					tv_install.setText("");
					tv_install.setBackgroundResource(R.drawable.next_arrow);
					// Setting clickable to false after the arrow appears stops taps on the button
					// from reaching the install listener and starting another download.
					tv_install.setClickable(false);
				}
			}
		}.execute();
	}

}
