/*
 * Shows a grid of 26 courses and downloads each course's per-unit audio files from the server into
 * a local directory, either one course at a time or all remaining courses in a chain. A tap on a
 * course opens it in UnitGongActivity when its files on disk reach the listed size; otherwise it
 * checks points and asks whether to download. A long press offers to delete the course's files.
 * Download threads add to shared counters (mLoadCount, succedCount, failedCount,
 * failedAllCourseCount) and post messages to myHandler, which drives the progress dialog, charges
 * 20 points per successful course, retries failed courses and starts the next course of a
 * download-all run. Course state is read from the files on disk: downloadBoolean is rebuilt after
 * each course and after deletion, and it colours the grid and decides which courses remain.
 */
package com.dormerel.adultzero;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dormerel.adultzero.bean.ChangePointBean;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyProgressDialog;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.gong.UnitGongActivity;
import com.dormerel.adultzero.more.RegisterActivity;
import com.dormerel.adultzero.net.LoadDataManager;
import com.dormerel.adultzero.wxapi.WXPayEntryActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The activity owns all download state; the inner DownloadThread, GongSubPointThread and delete
 * thread read and write its fields directly rather than through parameters.
 */
public class GongActivity extends BaseActivity {

	private GridView mGridView;
	private GridViewAdapter mGridAdapter;
	private MyProgressDialog progressDialog;
	private int succedCount, failedCount; // 一次下载过程中 成功，失败的链接数目
	private int failedTimes; // 在下载时，失败的次数
	private Activity act;
	private int failedAllCourseCount; // 不管下载是通过逐一课程还是全部下载，都将失败的次数累加到这里，统一处理
	private LoadDataManager loadManager;
	/** 已下载好的长度 */
	private long mLoadCount = 0;
	/**
	 * Loaded once in initView from R.array.fileSizeArray_gg; compared with mLoadCount to end a
	 * course and with the summed size of the files on disk to decide whether a course is complete.
	 */
	private int[] fileSizeArray_addword; // 保存各个课程的音频文件大小
	private TextView downloadAllTv; // 一键下载所有课程
	private int TERM_COUNT = 26; // 课程数量
	/**
	 * Unit count N of each course; units are numbered 0 to N-1 in both the server URL and the
	 * local file name.
	 */
	private int[] termCountArray; // 每个课程包括多少单元
	/**
	 * This initial all-false array is replaced in initView by the state read from disk, and again
	 * after each finished course or deletion.
	 */
	private boolean[] downloadBoolean = new boolean[TERM_COUNT]; // 记录各个课程的下载完成情况
	/**
	 * Set by the download-all click as total bytes minus bytes already on disk; the all-course
	 * DownloadThread uses it as the progress maximum and as the byte target that ends a pass.
	 */
	private long allShouldDownloadFileSize; // 全部下载，预计总共要下载的大小

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gong);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated on each return to the page, because points may have changed while another
		// activity was shown.
		checkDownloadAllState();
	}

	/**
	 * 初始化View
	 */
	public void initView() {
		act = this;
		loadManager = LoadDataManager.getInstance(this);
		// Keeps the screen on while this window is visible so the device does not sleep during a
		// long download.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		downloadAllTv = (TextView) findViewById(R.id.main_chu_download_all_tv);
		downloadAllTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both counters restart for a new download-all run; mLoadCount becomes the
				// progress value shown against allShouldDownloadFileSize.
				failedAllCourseCount = 0;
				mLoadCount = 0;

				// 首先计算需要积分的课程数，积分数量不足提示用户，并提供入口
				int shouldSpendCourseCount = 0;
				// Counts courses not marked downloaded; with 3 such courses the check below
				// requires 60 points.
				for (int i = 0; i < TERM_COUNT; i++) {
					if (shouldSpendPoints(i)) {
						shouldSpendCourseCount++;
					}
				}
				// The cost check applies only when getPoints() is below 20. Example: 3 remaining
				// courses need 60, and with 40 points from PrefUtil the dialog offers to get
				// points through message 5 and the run does not start.
				if (getPoints() < 20) {
					int allPoints = PrefUtil.getPoints(GongActivity.this);
					if (allPoints < shouldSpendCourseCount * 20) {
						new BuilderDialog(act) {
							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								myHandler.sendEmptyMessage(5);
							}
						}.show(
								"提示",
								"下载剩余所有课程至少需要 "
										+ shouldSpendCourseCount * 20
										+ " 积分，您当前剩余积分为 "
										+ PrefUtil
												.getPoints(GongActivity.this.mContext)
										+ "，积分不足。", "获取积分", "取消", false);
						return;
					}
				}

				// Remaining bytes are the sum of all listed course sizes minus the unit files
				// already on disk; 100 MB listed with 30 MB present gives 70 MB, shown in the
				// dialog and stored in the field below.
				long allShouldDownloadFileSize = 0; // 根据下载的课程数和文件大小，计算下载的总文件大小
				long hadDownloadFileSize = 0;
				for (int i = 0; i < TERM_COUNT; i++) {
					allShouldDownloadFileSize += fileSizeArray_addword[i];
					hadDownloadFileSize += getExistFileSize_addword(i);
				}
				GongActivity.this.allShouldDownloadFileSize = allShouldDownloadFileSize
						- hadDownloadFileSize; // 设置全局变量

				String title = "提示";
				BuilderDialog builderDialog = new BuilderDialog(act) {
					@Override
					public void positiveDo(Dialog dialog) {
						dialog.cancel();
						// The run starts at the first course not marked downloaded; later courses
						// are chained from myHandler as each one finishes.
						int nextDownloadIndex = getNextDownloadIndex(0);
						if (nextDownloadIndex == -1) {
							return;
						}
						// The first argument is the course's unit count, which DownloadThread uses
						// as its loop bound.
						download(termCountArray[nextDownloadIndex],
								nextDownloadIndex, true);
					}
				};
				if (CommonUtil.isWifi(GongActivity.this)) {
					builderDialog.show(title, "剩余课程文件总大小为："
							+ CommonUtil
									.formatFileSize(GongActivity.this.allShouldDownloadFileSize)
							+ "，当前为wifi网络，可放心下载。", "一键下载", "取消", false);
				} else {
					builderDialog
							.show(title, "剩余课程文件总大小为："
									+ CommonUtil
											.formatFileSize(GongActivity.this.allShouldDownloadFileSize)
									+ "，请留意手机流量。", "一键下载", "取消", false);
				}
			}
		});

		mGridAdapter = new GridViewAdapter();
		progressDialog = new MyProgressDialog(this);
		// The null checks let a repeated initView reuse the arrays already read from resources.
		if (termCountArray == null) {
			termCountArray = this.getResources().getIntArray(
					R.array.termCountArray_gg);
		}
		if (fileSizeArray_addword == null) {
			fileSizeArray_addword = this.getResources().getIntArray(
					R.array.fileSizeArray_gg);
		}
		titles = new String[TERM_COUNT];
		// Builds two-digit labels: i = 8 gives "课程09", i = 9 gives "课程10".
		for (int i = 0; i < TERM_COUNT; i++) {
			String s = "";
			if ((i + 1) < 10) {
				s = "0";
			}
			s = s + (i + 1);
			titles[i] = "课程" + s;
		}
		mGridView = (GridView) findViewById(R.id.group_exampractice_gridview);
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// A course opens only when the bytes on disk reach its listed size; otherwise
				// mLoadCount is preset to the bytes already present so the progress bar resumes
				// from there.
				if (!alreadyDownload_addword(position)) {
					mLoadCount = getExistFileSize_addword(position);
					final long shouldDownloadSize = fileSizeArray_addword[position]
							- mLoadCount;
					if (!CommonUtil.haveInternet(GongActivity.this)) {
						GongActivity.this.showToast("网络连接失败");
						return;
					} else {
						String content = "";
						BuilderDialog builderDialog = new BuilderDialog(
								mContext) {
							@Override
							public void positiveDo(Dialog dialog) {
								// Downloads when either point store holds 20 or more, or when no
								// download has been counted yet and downloadFull() is false.
								// Otherwise a registered user with fewer than 3 counted downloads
								// may still download unless downloadFull() is true; every other
								// case goes to message 5.
								int downloadCount = pref.getInt(
										"downloadcount_gong", 0);
								if (getPoints() >= 20
										|| PrefUtil
												.getPoints(GongActivity.this) >= 20
										|| (downloadCount < 1 && !downloadFull())) {
									download(termCountArray[position],
											position, false);
								} else {
									if (downloadCount < 3) {
										if (PrefUtil
												.getUsername(mContext) == null
												|| downloadFull()) {
											myHandler
													.sendEmptyMessage(5);
										} else {
											download(termCountArray[position],
													position, false);
										}
									} else {
										myHandler
												.sendEmptyMessage(5);
									}
								}
								dialog.cancel();
							}
						};
						String title = "提示";
						// Example: 2 MB of an 8 MB course present gives the percentage of 2 MB
						// against 8 MB and a remaining size of 6 MB in the dialog.
						if (shouldDownloadSize < fileSizeArray_addword[position]) { // 之前下载过，但是没下载完，要进行断点批量续传
							String percent = CommonUtil.getPercentStr(
									mLoadCount,
									fileSizeArray_addword[position]);
							if (CommonUtil.isWifi(GongActivity.this)) {
								content = "你已下载过该课程的部分文件(" + percent
										+ ")，剩余文件总大小为："
										+ CommonUtil.formatFileSize(shouldDownloadSize)
										+ "，当前为wifi网络，可放心下载。";
							} else {
								content = "你已下载过该课程的部分文件(" + percent
										+ ")，剩余文件总大小为："
										+ CommonUtil.formatFileSize(shouldDownloadSize)
										+ "，请留意手机流量。";
							}
							builderDialog.show(title, content, "继续下载", "取消",
									false);
						} else { // 该课程文件没有下载过
							if (CommonUtil.isWifi(GongActivity.this)) {
								content = "本课程包括" + termCountArray[position]
										+ "个单元，与课程配套的高清音频文件总大小为："
										+ CommonUtil
												.formatFileSize(fileSizeArray_addword[position])
										+ "，当前为wifi网络，可放心下载。";
							} else {
								content = "本课程包括" + termCountArray[position]
										+ "个单元，与课程配套的高清音频文件总大小为："
										+ CommonUtil
												.formatFileSize(fileSizeArray_addword[position])
										+ "，请留意手机流量。";
							}
							builderDialog.show(title, content, "下载", "取消",
									false);
						}
					}
				} else { // 已经下载过文件，进入对应的课程进行学习
					Bundle bundle = new Bundle();
					bundle.putInt("termIndex", position);
					// The grid position is passed as termIndex, the same index used in the file
					// names.
					gotoActivityFromMain(bundle, UnitGongActivity.class);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				deleteCourseFile(position);
				return true;
			}
		});
		// Read before setAdapter because getView colours each title from downloadBoolean.
		downloadBoolean = loadDownloadBoolean();
		mGridView.setAdapter(mGridAdapter);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * 检查是否可以一键下载剩余所有课程
	 */
	private void checkDownloadAllState() {
		// 是否还有未下载的课程
		boolean remainCourseDownload = false;
		for (int i = 0; i < downloadBoolean.length; i++) {
			if (!downloadBoolean[i]) {
				remainCourseDownload = true;
			}
		}
		if (remainCourseDownload) { // 还有课程没下载的提供下载全部的功能
			// With courses remaining but no points in either store, the button keeps whatever
			// visibility it already had.
			if (getPoints() > 0 || PrefUtil.getPoints(this) > 0) {
				downloadAllTv.setVisibility(View.VISIBLE);
			}
		} else { // 已经全部下载完了
			downloadAllTv.setVisibility(View.GONE);
		}
	}

	/**
	 * 返回下载列表中，哪些是已下载，哪些没下载<br>
	 * 只简单判断下载目录下是否存在主要的三个文件
	 */
	private boolean[] loadDownloadBoolean() {
		long t = System.currentTimeMillis();
		boolean[] result = new boolean[TERM_COUNT];
		for (int i = 0; i < result.length; i++) {
			// Uses the quick three-file presence check rather than byte sizes, so a partly
			// downloaded course whose first, middle and last units exist counts as downloaded
			// here.
			result[i] = alreadyDownload_onlyhave(i);
		}
		Log.v("info", System.currentTimeMillis() - t + "");
		return result;
	}

	/**
	 * 是否应该消耗积分来下载该课程
	 * 
	 * @param termIndex
	 * @return
	 */
	private boolean shouldSpendPoints(int termIndex) {
		if (downloadBoolean[termIndex]) { // 该课程已下载过，直接查看，不积分
			return false;
		}
		return true;
	}

	public void subPoints() {
		// Each charged course raises the shared count persisted through CommonUtil and the
		// "downloadcount_gong" preference, which the single-course dialog reads to limit
		// downloads.
		HomeGroupActivity.countFromFile++; // 将文件下载次数增1
		CommonUtil
				.inputDownloadCountToFile(HomeGroupActivity.countFromFile);
		int downloadCount = pref.getInt("downloadcount_gong", 0) + 1;
		pref.edit().putInt("downloadcount_gong", downloadCount).commit();
		// 积分减20
		int allLocalPoints = pref.getInt("myPoints", 0);
		// Local "myPoints" are spent first, clamped at zero: 15 local points become 0, not -5.
		// Only when local points are 0 or less are the PrefUtil points charged, saved, and then
		// reported to the server on a background thread.
		if (allLocalPoints > 0) { // 本地积分够，优先消耗本地积分
			allLocalPoints -= 20;
			if (allLocalPoints < 0) {
				allLocalPoints = 0;
			}
			pref.edit().putInt("myPoints", allLocalPoints).commit();
		} else { // 消费服务端积分，并同步到服务端
			int netPointCount = PrefUtil.getPoints(this);
			if (netPointCount > 0) {
				netPointCount -= 20;
				if (netPointCount < 0) {
					netPointCount = 0;
				}
				PrefUtil.savePoints(this, netPointCount);

				new GongSubPointThread().start();
			}
		}
	}

	/**
	 * Returns the first index from startIndex whose course is not marked downloaded, or -1 when
	 * none remain; a startIndex of 26 returns -1 at once.
	 */
	private int getNextDownloadIndex(int startIndex) {
		for (int i = startIndex; i < TERM_COUNT; i++) {
			if (!downloadBoolean[i]) {
				return i;
			}
		}
		return -1;
	}

	static class ViewHolder {
		TextView titleTv;
	}

	String[] titles;

	/**
	 * Shows one cell per title; getItem and getItemId are not used, since the click handlers work
	 * from the position alone.
	 */
	class GridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return titles == null ? 0 : titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled cell reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a cell is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_group_exampractice_gridview, parent,
						false);
				holder = new ViewHolder();
				holder.titleTv = (TextView) convertView
						.findViewById(R.id.item_group_gridview_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleTv.setText(titles[position]);
			// Downloaded courses use the common text colour and the rest a distinct colour, both
			// taken from downloadBoolean.
			if (downloadBoolean[position]) {
				holder.titleTv.setTextColor(GongActivity.this.getResources()
						.getColor(R.color.common_txt_color));
			} else {
				holder.titleTv.setTextColor(GongActivity.this.getResources()
						.getColor(R.color.gong_not_download_color));
			}
			return convertView;
		}
	}

	public void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// 关闭前把进度设为0，防止立即点击又出现进度一下
			progressDialog.setProgress(0);
			progressDialog.cancel();
		}
	}

	/**
	 * Runs on the main thread and receives every message from the download threads; it makes all
	 * UI changes and decides retries and the next course.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Once the page is closed, the downloads still running start no further course and show
			// nothing.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case Constant.MSG_SHOW_PROGRESS_DIALOG:
				if (msg.obj != null) {
					// msg.obj may be a Long or an Integer, so it is parsed from its string form;
					// it holds the byte total of the course or of the whole run.
					int max = Integer.valueOf(msg.obj.toString());
					progressDialog.setMax(max);
					if (mLoadCount == 0) { // 在连接时，进度为0
						progressDialog.setProgress(0);
						progressDialog.setTip("服务器连接中，请稍候...");
					} else {
						progressDialog.setProgress((int) mLoadCount); // 断点续传的时，第一次需要setprogress
						progressDialog.setTip("文件下载中，请稍候...");
					}
				}
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
				break;
			case Constant.MSG_CHANGE_PROGRESS:
				if (msg.obj != null) {
					// The value is the running mLoadCount, so the bar advances in bytes across all
					// units of the course.
					progressDialog.setProgress(Integer.valueOf(msg.obj.toString()));
					progressDialog.setTip("文件下载中，请稍候...");
				}
				break;
			case Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT: // 当前逐一下载的课程已下载完成，失败次数failedCount为0，成功个数大于0则扣减积分，否则换ip
					// 失败次数大于0，则提示用户重新尝试
				if (failedCount == 0) {
					if (succedCount > 0) {
						showToast("下载成功");
						subPoints();
					} else {
						CommonUtil.changeUriIp(mContext);
					}
					cancelProgressDialog();
				} else { // 至少一个文件下载失败，提示用户重新下载，或者不下载
					// Retries automatically twice: failedTimes values 1 and 2 restart the course,
					// and the third failure shows a dialog instead and resets the count.
					failedTimes++;
					final int downloadTermIndex = (int) msg.obj;
					if (failedTimes > 2) {
						cancelProgressDialog();
						new BuilderDialog(mContext) {
							@Override
							public void positiveDo(Dialog dialog) {
								download(termCountArray[downloadTermIndex],
										downloadTermIndex, false);
								dialog.cancel();
							}
						}.show("提示", "您已下载"
								+ CommonUtil.getPercentStr(mLoadCount,
										fileSizeArray_addword[downloadTermIndex])
								+ "，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。",
								"继续下载", "取消", false);
						failedTimes = 0;// 弹出提示对话框时，failedTimes设置为0,从头开始记
					} else {
						download(termCountArray[downloadTermIndex],
								downloadTermIndex, false);
					}
				}
				// Counters are cleared and the grid refreshed in every outcome, including a retry,
				// because the files on disk may have changed.
				failedCount = 0;
				succedCount = 0;
				downloadBoolean = loadDownloadBoolean();
				mGridAdapter.notifyDataSetChanged();
				checkDownloadAllState();
				break;
			// Sends users with no stored username to registration and all others to the payment
			// page to get points.
			case 5:
				if (PrefUtil.getUsername(mContext) == null) {
					gotoActivityFromMain(null, RegisterActivity.class);
				} else {
					gotoActivityFromMain(null, WXPayEntryActivity.class);
				}
				break;
			case Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT: // 一键下载所有课程，消息种类，跟一个课程下载完成有区别
				int downloadTermIndex = (int) msg.obj; // 记录刚下载完的课程索引
				// Each completed course of the run is charged separately, so a run over 3 courses
				// calls subPoints up to 3 times.
				if (failedCount == 0) { // 没有下载失败的文件时，成功的个数大于0，则扣减积分，否则换ip
					if (succedCount > 0) {
						subPoints();
					} else {
						CommonUtil.changeUriIp(mContext);
					}
				}
				failedCount = 0;
				succedCount = 0;

				downloadBoolean = loadDownloadBoolean();
				mGridAdapter.notifyDataSetChanged();
				// Searching from downloadTermIndex + 1 keeps a failed course from being retried straight away
				// inside the same pass. It is picked up again by the restart from 0.
				int nextDownTerm = getNextDownloadIndex(downloadTermIndex + 1);
				if (nextDownTerm == -1) { // 全部课程下载完成，课程数-1 代表课程全部下载完成
					if (failedAllCourseCount == 0) { // 无失败，则提示下载成功
						showToast("下载成功");
						cancelProgressDialog();
					} else { // 有失败，提示用户重新下载
						// After the first pass with failures the run restarts once from index 0 by
						// itself; a second failing pass shows a dialog and resets failedTimes.
						failedTimes++;
						if (failedTimes > 1) { // 相当于第二次失败，不可忍受
							cancelProgressDialog();
							new BuilderDialog(mContext) {
								@Override
								public void positiveDo(Dialog dialog) {
									int nextDownloadIndex = getNextDownloadIndex(0);
									if (nextDownloadIndex == -1) {
										return;
									}
									failedAllCourseCount = 0;
									download(
											termCountArray[nextDownloadIndex],
											nextDownloadIndex, true);
									dialog.cancel();
								}
							}.show("提示", "您已下载"
									+ CommonUtil.getPercentStr(mLoadCount,
											allShouldDownloadFileSize)
									+ "，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。",
									"继续下载", "取消", false);
							failedTimes = 0; // 弹出提示对话框时，failedTimes设置为0,从头开始记
						} else { // 相当于第一次失败，再给次机会
							int nextDownloadIndex = getNextDownloadIndex(0);
							if (nextDownloadIndex == -1) { // every course counts as present: the run ends
								cancelProgressDialog();
								checkDownloadAllState();
								return;
							}
							failedAllCourseCount = 0;
							download(termCountArray[nextDownloadIndex],
									nextDownloadIndex, true);
						}
					}
				} else { // 继续下载
					download(termCountArray[nextDownTerm], nextDownTerm, true);
				}
				checkDownloadAllState();
				break;
			}
		}
	};

	/**
	 * 下载音频文件
	 * 
	 * @param position 课程的单元数
	 * @param termIndex 课程索引
	 */
	public void download(int position, int termIndex, boolean downloadAllCourse) {
		// Returns at once; the outcome arrives later on myHandler as
		// MSG_DOWNLOAD_SINGLE_COURSE_RESULT or MSG_DOWNLOAD_ALL_COURSE_RESULT.
		new Thread(new DownloadThread(position, termIndex, downloadAllCourse))
				.start();
	}

	/**
	 * Downloads units 0 to position-1 of one course in order and then posts one result message
	 * carrying termIndex, which myHandler uses to retry or to pick the next course.
	 */
	class DownloadThread implements Runnable {

		private int position;
		private boolean downloadAllCourse;
		private int termIndex;

		public DownloadThread(int position, int termIndex,
				boolean downloadAllCourse) {
			this.position = position;
			this.downloadAllCourse = downloadAllCourse;
			this.termIndex = termIndex;
		}

		@Override
		public void run() {
			// Only failedCount is reset here; mLoadCount carries on from the value set by the
			// click or by earlier courses of the run, so progress is cumulative.
			failedCount = 0;
			Message msg1 = new Message();
			msg1.what = Constant.MSG_SHOW_PROGRESS_DIALOG;
			if (downloadAllCourse) {
				msg1.obj = allShouldDownloadFileSize;
			} else {
				msg1.obj = fileSizeArray_addword[termIndex];
			}
			myHandler.sendMessage(msg1);
			// After each unit, reaching the target byte count ends the course early. Example: an
			// 8,000,000-byte course ends as soon as mLoadCount equals 8,000,000; in a run the
			// target is the run total, so this exit fires only on the last bytes of the whole run.
			for (int i = 0; i < position; i++) {
				downloadSingle("/unittext_gong", termIndex, i);
				if (downloadAllCourse) { // 是否是全部下载
					if (mLoadCount == allShouldDownloadFileSize) { // 当前下载的单元已下载完成，跳出当前，进行下一次下载
						myHandler.obtainMessage(Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT, termIndex).sendToTarget();
						return;
					}
				} else { // 非全下
					if (mLoadCount == fileSizeArray_addword[termIndex]) { // 当前下载的单元已下载完成，跳出当前，进行下一次下载
						myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT, termIndex).sendToTarget();
						return;
					}
				}
			}
			if (downloadAllCourse) {
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT, termIndex).sendToTarget();
			} else {
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT, termIndex).sendToTarget();
			}
		}
	}

	/**
	 * Maps a unit to its server file and local file; termIndex 3 and unit 5 give
	 * "term_gong3/unit5.mp3" on the server and "unittext_gong3_5.mp3" in WORDS_DIR_PATH.
	 */
	public void downloadSingle(String subName, int termIndex, int i) {
		String itemUrl = Constant.URL_IP + "/englishadultzero/term_gong"
				+ termIndex;
		String filePath = Constant.WORDS_DIR_PATH + subName + termIndex + "_"
				+ i + ".mp3";
		boolean succedFile = downloadFile(itemUrl + "/unit" + i + ".mp3",
				filePath, false);
		// A failed unit counts in both counters, so both result handlers see it, and
		// CommonUtil.changeUriIp is called before the next unit.
		if (!succedFile) {
			failedCount++;
			failedAllCourseCount++; // 下载失败个数
			CommonUtil
					.changeUriIp(mContext);
		}
	}

	/**
	 * An existing file is resumed via downResumeFile unless isForceDown is set; downloadSingle
	 * passes false. A new file is streamed in 100 KB chunks, each adding to mLoadCount and posting
	 * a progress message.
	 */
	public boolean downloadFile(String str, String path, boolean isForceDown) {
		boolean succeed = false;
		URL url;
		File file = new File(path);
		if (file.exists()) {
			if (isForceDown == false) {
				return downResumeFile(str, path);
			} else {
				file.delete();
			}
		}
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			url = new URL(str);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(Constant.CONN_TIME_OUT);
			conn.setReadTimeout(Constant.READ_TIME_OUT);
			InputStream is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bos = new BufferedOutputStream(new FileOutputStream(file, false));
			byte[] byt = new byte[102400];
			int len = 0;
			while ((len = bis.read(byt, 0, byt.length)) != -1) {
				bos.write(byt, 0, len);
				mLoadCount += len;
				Message msg1 = new Message();
				msg1.obj = mLoadCount;
				msg1.what = Constant.MSG_CHANGE_PROGRESS;
				myHandler.sendMessage(msg1);
			}
			bos.flush();
			// A finished file under 10000 bytes is deleted and reported as failed, so a short
			// response body is not kept as a unit.
			if (file.length() < 10000) {
				file.delete();
			} else {
				succedCount++;
				succeed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
		return succeed;
	}

	/**
	 * 断点批量续传
	 * 
	 * @param downloadUrl
	 * @param local
	 * @return
	 */
	public boolean downResumeFile(String downloadUrl, String local) {
		// Appends the rest of an existing file by asking for bytes from its current length onward;
		// a 300,000-byte partial file sends "bytes=300000-" and writing continues at offset
		// 300000.
		URL url;
		HttpURLConnection conn = null;
		RandomAccessFile threadfile = null;
		try {
			File file = new File(local);
			if (!file.exists()) {
				file.createNewFile();
			}
			threadfile = new RandomAccessFile(new File(local), "rw");
			long offset = threadfile.length();
			threadfile.seek(offset);
			url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(Constant.CONN_TIME_OUT);
			conn.setReadTimeout(Constant.READ_TIME_OUT);
			conn.setRequestProperty("User-Agent", "NetFox");
			conn.setRequestProperty("RANGE", "bytes=" + offset + "-");
			byte[] buffer = new byte[102400];
			int length = 0;
			// 416: the range starts at the file's end, so the unit is already whole.
			if (conn.getResponseCode() == 416) {
				return true;
			}
			// 200: the server ignored the range and sends the whole file, so it is written anew.
			if (conn.getResponseCode() == 200) {
				threadfile.setLength(0);
			}
			InputStream inStream = conn.getInputStream();
			// True when the reported content length is zero or -1 (unknown), since only then is
			// offset not below length plus offset; nothing is read.
			if (offset >= (conn.getContentLength() + offset)) {
				return true;
			}
			while ((length = inStream.read(buffer)) != -1) {
				threadfile.write(buffer, 0, length);
				mLoadCount += length;
				Message msg1 = new Message();
				msg1.obj = mLoadCount;
				msg1.what = Constant.MSG_CHANGE_PROGRESS;
				myHandler.sendMessage(msg1);
			}
			inStream.close();
			threadfile.close();
			// Counts as a success only when bytes were actually streamed; the early true returns
			// above leave succedCount unchanged.
			succedCount++;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The server has no such file: the unit stays incomplete and counts as failed.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (threadfile != null) {
				try {
					threadfile.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return true;
	}

	/**
	 * 计算该课程已存在的音频文件总大小，不小于课程文件大小就认为下载完成
	 * 
	 * @param position
	 * @return
	 */
	public boolean alreadyDownload_addword(int position) {
		// Sums the sizes of the unit files present; 8,000,000 bytes listed and 8,000,000 on disk
		// opens the course.
		long allFileSize = getExistFileSize_addword(position);
		if (allFileSize >= fileSizeArray_addword[position]) {
			return true;
		}
		return false;
	}

	/**
	 * 文件名前缀unittext_gong，不计算大小，三个音频文件存在就认为下载了，不保证下载完整，同时耗时会少<br>
	 * 主要是判断单元0, N/2, N-1三个文件是否存在
	 * 
	 * @param position
	 * @return
	 */
	public boolean alreadyDownload_onlyhave(int position) {
		// Checks only units 0, N/2 and N-1: N = 7 checks units 0, 3 and 6, and N = 1 checks unit 0
		// three times.
		File rootFile = new File(Constant.WORDS_DIR_PATH
				+ "/unittext_gong" + position + "_" + 0 + ".mp3");
		if (!rootFile.exists()) {
			return false;
		}
		File rootFile2 = new File(Constant.WORDS_DIR_PATH
				+ "/unittext_gong" + position + "_"
				+ (termCountArray[position] / 2) + ".mp3");
		if (!rootFile2.exists()) {
			return false;
		}
		File rootFile3 = new File(Constant.WORDS_DIR_PATH
				+ "/unittext_gong" + position + "_"
				+ (termCountArray[position] - 1) + ".mp3");
		if (!rootFile3.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * 该课程已存在的音频文件总大小
	 * 
	 * @param position
	 * @return
	 */
	public long getExistFileSize_addword(int position) {
		// Missing units add nothing, so the result is the bytes already present, used both to
		// resume progress and to compute remaining sizes.
		int size = 0;
		for (int i = 0; i < termCountArray[position]; i++) {
			File rootFile2 = new File(Constant.WORDS_DIR_PATH
					+ "/unittext_gong" + position + "_" + i + ".mp3");
			if (rootFile2.exists()) {
				size += rootFile2.length();
			}
		}
		return size;
	}

	/**
	 * Asks for confirmation, then deletes every unit file of the course on a background thread and
	 * reports back through exportHandler message 2.
	 */
	public void deleteCourseFile(final int term) {
		final String title = "警告！！！";
		final String content = "确定要删除该课程的所有文件吗？ 【注】删除后，以后再次使用该课程时，需要重新下载音频文件。";
		final String positiveText = "确定删除";
		new BuilderDialog(mContext) {
			@Override
			public void positiveDo(Dialog dialog) {
				dialog.cancel();
				showProgressDialog("文件删除中，请稍候...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < termCountArray[term]; i++) {
							File readyDeleteFile = new File(
									Constant.WORDS_DIR_PATH
											+ "/unittext_gong" + term + "_" + i
											+ ".mp3");
							if (readyDeleteFile.exists()) {
								readyDeleteFile.delete();
							}
						}
						exportHandler.sendEmptyMessage(2);
					}
				}).start();
			}
		}.show(title, content, positiveText, "取消", true);
	}

	/**
	 * Runs on the main thread after deletion to close the dialog and recolour the grid from the
	 * state on disk.
	 */
	Handler exportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				stopProgressDialog();
				GongActivity.this.showToast("删除成功");
				downloadBoolean = loadDownloadBoolean();
				mGridAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelProgressDialog(); // 退出界面时关闭下载进度对话框
	}
	
	/**
	 * Reports the 20-point spend to the server through loadManager off the main thread; when the
	 * reply has code 0, its total replaces the points saved through PrefUtil.
	 */
	class GongSubPointThread extends Thread {
		@Override
		public void run() {
			super.run();
			ChangePointBean vo = loadManager.getSpendPointBean(20);
			if (vo != null && vo.getCode() == 0) {
				PrefUtil.savePoints(mContext, vo.getCountPoints());
			}
		}
	}
}
