/*
 * Lists a fixed set of courses in a grid, each made of per-unit audio files, and downloads,
 * resumes or deletes those files on local storage. A tap on a missing course, or the one-tap
 * button, checks the point balances, shows the remaining size, then starts a DownloadThread that
 * fetches each unit's text and word audio through downloadFile or downResumeFile. The worker posts
 * progress and a result message to myHandler, which updates the progress dialog, charges points
 * through subPoints, retries after failures and, for download-all, chains on to the next missing
 * course. The counters mLoadCount, failedCount, succedCount and failedAllCourseCount are written
 * by the worker and read by the handler, and downloadBoolean, rebuilt from the files on disk,
 * drives the shelf images, the button and which courses still need downloading.
 */
package com.dormerel.adultzero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.adultzero.bean.ChangePointBean;
import com.dormerel.adultzero.chu.UnitChuActivity;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyProgressDialog;
import com.dormerel.adultzero.common.PrefUtil;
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

public class ChuActivity extends BaseActivity {

	private GridAdapter mGridAdapter;
	private MyProgressDialog progressDialog;
	private GridView mGridView;
	private TextView downloadAllTv;
	private Activity act;

	/**
	 * Loaded once in initView from resources; all three arrays are indexed by course number, 0 to
	 * TERM_COUNT-1.
	 */
	private int[] fileSizeArray;// 初级各课程所有文件大小(B)
	private int[] fileSizeArray_addword;// 初级各课程所有文件大小+背诵单词音频文件大小(B)
	private int[] termCountArray;// 各学期单元个数

	/**
	 * Bytes counted so far in the current run; the download methods add to it on the worker
	 * thread, and it is both the progress value and the stop condition. A single course starts it
	 * at that course's existing size, download-all starts it at 0.
	 */
	private long mLoadCount = 0;
	private int failedCount;// 下载失败次数
	/**
	 * Files written in the current course run; together with failedCount it decides whether points
	 * are charged, and the handler resets both after each result.
	 */
	private int succedCount;
	private int failedTimes;// 所有课程下载失败次数
	/**
	 * Counts failed files across a whole download-all run and is reset only when that run starts
	 * or restarts; a non-zero value when no course is left triggers a retry.
	 */
	private int failedAllCourseCount;// 所有课程下载是否失败

	private int TERM_COUNT = 14;
	/**
	 * Per-course "looks present" flags; this initial array is replaced by loadDownloadBoolean in
	 * initView before the adapter is set.
	 */
	private boolean[] downloadBoolean = new boolean[TERM_COUNT];
	/**
	 * Bytes still missing across all courses, computed when the one-tap button is clicked; it is
	 * the progress maximum and the early-stop total for download-all.
	 */
	private long allShouldDownloadFileSize = 0;
	private long allCourseFileSizeCount;

	private LoadDataManager loadManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView runs before onResume, so downloadBoolean is ready when checkDownloadAllState
		// reads it.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated each time the page returns, so a changed balance or newly downloaded course
		// updates the button.
		checkDownloadAllState();
	}

	/**
	 * Wires the button and grid, loads the per-course arrays and sums the total size;
	 * downloadBoolean is rebuilt before setAdapter so the first draw shows the right shelves.
	 */
	public void initView() {
		act = this;
		downloadAllTv = (TextView) findViewById(R.id.main_chu_download_all_tv);
		downloadAllTv.setText("一键下载所有初级课程");
		loadManager = LoadDataManager.getInstance(this);
		downloadAllTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fresh counters for a new download-all run.
				failedAllCourseCount = 0;// 所有课程下载失败次数
				mLoadCount = 0;// 所有课程已下载完成大小
				int needSpendCount = 0;// 需要消耗点数的数量
				for (int i = 0; i < TERM_COUNT; i++) {
					if (shouldSpendPoints(i)) {
						needSpendCount++;
					}
				}
				// Two balances are consulted: getPoints() against the course count, then the
				// PrefUtil balance against 20 per course. Example: 3 missing courses, getPoints()
				// 1 and PrefUtil 50 < 60, so the dialog offers points via message 5; with PrefUtil
				// at 60 the download goes ahead.
				if (getPoints() < needSpendCount) {
					int myPoint = PrefUtil.getPoints(ChuActivity.this);
					int needPoint = needSpendCount * 20;
					if (myPoint < needPoint) {
						new BuilderDialog(act) {
							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								myHandler.sendEmptyMessage(5);
							};
						}.show("提示", "下载剩余所有课程至少需要 " + needPoint
								+ " 积分，您当前剩余积分为 "
								+ PrefUtil.getPoints(mContext) + "，积分不足。",
								"获取积分", "取消", false);
						return;
					}
				}
				// Partly downloaded courses count their existing bytes, so only the gap is shown.
				// Example: 1,000 MB in all with 400 MB on disk gives 600 MB as the size and
				// progress maximum.
				long exisFileSizeCount = 0;
				for (int i = 0; i < TERM_COUNT; i++) {
					exisFileSizeCount += getExistFileSize_addword(i);
				}
				allShouldDownloadFileSize = allCourseFileSizeCount
						- exisFileSizeCount;
				BuilderDialog builderDialog = new BuilderDialog(act) {
					@Override
					public void positiveDo(Dialog dialog) {
						dialog.cancel();
						// Only the first missing course starts here; later ones are chained from
						// the MSG_DOWNLOAD_ALL_COURSE_RESULT case of myHandler.
						int downloadAllIndex = getNextDownloadIndex(0);
						if (downloadAllIndex == -1) {
							return;
						}
						// termCountArray supplies the unit count, which DownloadThread uses as its
						// loop bound.
						download(termCountArray[downloadAllIndex],
								downloadAllIndex, true);
					};
				};
				if (CommonUtil.isWifi(ChuActivity.this)) {
					builderDialog
							.show("提示",
									"剩余课程文件总大小为："
											+ CommonUtil
													.formatFileSize(allShouldDownloadFileSize)
											+ "，当前为wifi网络，可放心下载。", "一键下载",
									"取消", false);
				} else {
					builderDialog.show("提示",
							"剩余课程文件总大小为："
									+ CommonUtil
											.formatFileSize(allShouldDownloadFileSize)
									+ "，请留意手机流量。", "一键下载", "取消", false);
				}
			}
		});
		mGridAdapter = new GridAdapter(mContext);
		progressDialog = new MyProgressDialog(this);
		// The null checks keep arrays already loaded if initView runs again.
		if (termCountArray == null) {
			termCountArray = getResources().getIntArray(R.array.termCountArray_chu);
		}
		if (fileSizeArray == null) {
			fileSizeArray = getResources().getIntArray(R.array.fileSizeArray_chu);
		}
		if (fileSizeArray_addword == null) {
			fileSizeArray_addword = getResources().getIntArray(R.array.fileSizeArray_chu_addword);
		}
		allCourseFileSizeCount = 0;
		for (int i = 0; i < fileSizeArray_addword.length; i++) {
			allCourseFileSizeCount += fileSizeArray_addword[i];
		}
		mGridView = (GridView) findViewById(R.id.main_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// A course whose text and word audio reach the full expected size opens its unit
				// list; anything less offers a download, even when its shelf shows full, because
				// the shelf uses the lighter alreadyDownload_onlyhave check.
				if (!alreadyDownload_addword(position)) {
					// Seeding mLoadCount with the bytes already present lets progress resume
					// there. Example: 30 MB of 50 MB present leaves 20 MB remaining, and the
					// dialog shows the partial percentage.
					mLoadCount = getExistFileSize_addword(position);
					final long remainingSize = fileSizeArray_addword[position]
							- mLoadCount;
					if (!CommonUtil.haveInternet(ChuActivity.this)) {
						showToast("网络连接失败");
						return;
					}
					{
						BuilderDialog builderDialog = new BuilderDialog(
								mContext) {
							@Override
							public void positiveDo(Dialog dialog) {
								// The download proceeds if either balance is at least 20, or if
								// downloadcount_chu is 0 and downloadFull() is false; at counts 1
								// or 2 it also proceeds for a user with a username when
								// downloadFull() is false; otherwise message 5 leads to
								// registration or payment.
								int downloadC = (int) pref.getInt(
										"downloadcount_chu", 0);
								if (getPoints() >= 20
										|| PrefUtil.getPoints(ChuActivity.this) >= 20
										|| (downloadC < 1 && !downloadFull())) {
									download(termCountArray[position],
											position, false);
								} else if (downloadC < 3) {
									if (PrefUtil
											.getUsername(mContext) == null
											|| downloadFull()) {
										myHandler.sendEmptyMessage(5);
									} else {
										download(termCountArray[position],
												position, false);
									}
								} else {
									myHandler.sendEmptyMessage(5);
								}
								dialog.cancel();
							};
						};
						// Remaining below the full size means some bytes exist, so the continue
						// wording with a percentage is used; otherwise the fresh-download wording
						// with the unit count.
						if (remainingSize < fileSizeArray_addword[position]) {
							String percentStr = CommonUtil
									.getPercentStr(mLoadCount,
											fileSizeArray_addword[position]);
							builderDialog.show(
									"提示",
									CommonUtil.isWifi(ChuActivity.this) ? "你已下载过该课程的部分文件("
											+ percentStr
											+ ")，剩余文件总大小为："
											+ CommonUtil
													.formatFileSize(remainingSize)
											+ "，当前为wifi网络，可放心下载。"
											: "你已下载过该课程的部分文件("
													+ percentStr
													+ ")，剩余文件总大小为："
													+ CommonUtil
															.formatFileSize(remainingSize)
													+ "，请留意手机流量。", "继续下载",
									"取消", false);
						} else {
							builderDialog
									.show("提示",
											CommonUtil.isWifi(ChuActivity.this) ? "本课程包括"
													+ termCountArray[position]
													+ "个单元，与课程配套的高清音频文件总大小为："
													+ CommonUtil
															.formatFileSize(fileSizeArray_addword[position])
													+ "，当前为wifi网络，可放心下载。"
													: "本课程包括"
															+ termCountArray[position]
															+ "个单元，与课程配套的高清音频文件总大小为："
															+ CommonUtil
																	.formatFileSize(fileSizeArray_addword[position])
															+ "，请留意手机流量。",
									"下载", "取消", false);
						}
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("termIndex", position);
					gotoActivityFromMain(bundle, UnitChuActivity.class);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Returning true consumes the long press so no item click follows.
				deleteCourseFile(position);
				return true;
			}
		});
		downloadBoolean = loadDownloadBoolean();
		mGridView.setAdapter(mGridAdapter);
	}

	/**
	 * The button appears when any course is missing and either balance is positive, and is hidden
	 * once every course is present; with a course missing but both balances at zero its visibility
	 * is left as it was.
	 */
	private void checkDownloadAllState() {
		boolean needDownloadAll = false;
		for (int i = 0; i < downloadBoolean.length; i++) {
			if (!downloadBoolean[i]) {
				needDownloadAll = true;
			}
		}
		if (needDownloadAll) {
			if (getPoints() > 0 || PrefUtil.getPoints(ChuActivity.this) > 0) {
				downloadAllTv.setVisibility(View.VISIBLE);
			}
		} else {
			downloadAllTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Each flag comes from alreadyDownload_onlyhave, so it reflects only three text files per
	 * course, not the full size.
	 */
	private boolean[] loadDownloadBoolean() {
		boolean[] downloadBoolean = new boolean[TERM_COUNT];
		for (int i = 0; i < downloadBoolean.length; i++) {
			downloadBoolean[i] = alreadyDownload_onlyhave(i);
		}
		return downloadBoolean;
	}

	private boolean shouldSpendPoints(int index) {
		if (!downloadBoolean[index]) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * On a worker thread, asks loadManager to spend 20 points and, on code 0, stores the server's
	 * total; on null or any other code the local deduction made in subPoints stands.
	 */
	class ChuSubPointThread extends Thread {

        public ChuSubPointThread() {

        }

        @Override
        public void run() {
            super.run();
            ChangePointBean changePointBean = loadManager
                    .getSpendPointBean(20);
            if (changePointBean != null) {
                if (changePointBean.getCode() == 0) {
                    PrefUtil.savePoints(mContext,
                            changePointBean.getCountPoints());
                }
            }
        }
    }

	/**
	 * Called on the main thread after a successful course. It raises the shared counter written to
	 * file and downloadcount_chu, which the item-click rules read, then takes 20 from "myPoints"
	 * if positive, else from the PrefUtil balance with a server sync. Example: myPoints 15 becomes
	 * 0; myPoints 0 and PrefUtil 50 saves 30, then syncs.
	 */
	public void subPoints() {
		HomeGroupActivity.countFromFile++;
		CommonUtil
				.inputDownloadCountToFile(HomeGroupActivity.countFromFile);
		int downloadCount = (int) pref.getInt("downloadcount_chu", 0);
		int downloadCountResult = downloadCount + 1;
		pref.edit().putInt("downloadcount_chu", downloadCountResult).commit();
		int myPoints = (int) pref.getInt("myPoints", 0);
		if (myPoints > 0) {
			myPoints -= 20;
			if (myPoints < 0) {
				myPoints = 0;
			}
			pref.edit().putInt("myPoints", myPoints).commit();
		} else {
			int needPoints = PrefUtil.getPoints(ChuActivity.this);
			if (needPoints > 0) {
				needPoints -= 20;
				if (needPoints <= 0) {
					needPoints = 0;
				}
				PrefUtil.savePoints(ChuActivity.this, needPoints);
				new ChuSubPointThread().start();
			}
		}
	}

	/**
	 * Returns the first index at or after startIndex whose flag is false, or -1 when none is left.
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
		ImageView picIv;
		ImageView shelfIv;
	}

	class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return TERM_COUNT;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the holder stored in the tag. The cover id is bg_pic1 offset by the
		 * position, so course 3 uses bg_pic1 + 3.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_main, null);
				holder = new ViewHolder();
				holder.picIv = (ImageView) convertView
						.findViewById(R.id.item_imageview);
				holder.shelfIv = (ImageView) convertView
						.findViewById(R.id.item_shelf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (downloadBoolean[position]) {
				holder.shelfIv.setBackgroundResource(R.drawable.bg_book_shelf_full);
			} else {
				holder.shelfIv.setBackgroundResource(R.drawable.bg_book_shelf_empty);
			}
			holder.picIv.setBackgroundResource(R.drawable.bg_pic1 + position);
			return convertView;
		}

	}

	/**
	 * Created in the activity, so it runs on the main thread and every dialog and view update from
	 * the worker passes through here.
	 */
	Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Once the page is closed, the downloads still running start no further course and show
			// nothing.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			// obj carries the expected total, as a Long for download-all or an Integer for one
			// course; the toString route reads both. A zero mLoadCount shows the connecting tip,
			// otherwise the bar resumes at the existing bytes.
			case Constant.MSG_SHOW_PROGRESS_DIALOG:
				if (msg.obj != null) {
					int maxCount = Integer.valueOf(msg.obj.toString());
					progressDialog.setMax(maxCount);
					if (mLoadCount == 0) {
						progressDialog.setProgress(0);
						progressDialog.setTip("服务器连接中，请稍候...");
					} else {
						progressDialog.setProgress((int) mLoadCount);
						progressDialog.setTip("文件下载中，请稍候...");
					}
				}
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
				break;

			case Constant.MSG_CHANGE_PROGRESS:
				if (msg.obj != null) {
					progressDialog.setProgress(Integer.valueOf(msg.obj
							.toString()));
					progressDialog.setTip("文件下载中，请稍候...");
				}
				break;

			// With no failed file, points are charged only if some file was written; a run that
			// wrote nothing, for example every file answering 416, calls changeUriIp instead.
			// Failures retry automatically on the first and second attempt; the third shows a
			// continue dialog and resets failedTimes.
			case Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT:
				if (failedCount == 0) {
					if (succedCount > 0) {// 没有下载程序发生异常才扣点
						showToast("下载成功");
						// 扣点
						subPoints();
					} else {
						CommonUtil.changeUriIp(mContext);
					}
					cancelProgressDialog();
				} else {
					failedTimes++;
					final int downloadTermIndex = (Integer) msg.obj;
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
								+ "，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。", "继续下载",
								"取消", false);
						failedTimes = 0;
					} else {
						download(termCountArray[downloadTermIndex],
								downloadTermIndex, false);
					}
				}
				// Counters are cleared for the next run, and flags are rebuilt so the grid and
				// button match the files now on disk.
				failedCount = 0;
				succedCount = 0;
				downloadBoolean = loadDownloadBoolean();
				mGridAdapter.notifyDataSetChanged();
				checkDownloadAllState();
				break;

			// No username opens RegisterActivity, otherwise WXPayEntryActivity.
			case 5:
				String userName = PrefUtil.getUsername(mContext);
				if (userName == null) {
					gotoActivityFromMain(null, RegisterActivity.class);
				} else {
					gotoActivityFromMain(null, WXPayEntryActivity.class);
				}
				break;

			// Each finished course is charged like a single download, then the next missing course
			// after it starts. When none is left, a run with failures restarts from the first
			// missing course once automatically; on the second failed pass a continue dialog is
			// shown. failedTimes is shared with the single-course case.
			case Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT:
				if (failedCount == 0) {
					if (succedCount > 0) {// 没有下载程序发生异常才扣点
						subPoints();
					} else {
						CommonUtil.changeUriIp(mContext);
					}
				}
				failedCount = 0;
				succedCount = 0;
				final int downloadIndex = (Integer) msg.obj;
				downloadBoolean = loadDownloadBoolean();
				mGridAdapter.notifyDataSetChanged();
				// Searching past the current index keeps a course that just failed from being
				// retried within the same pass.
				int nextDownloadAllIndex = getNextDownloadIndex(downloadIndex + 1);
				if (nextDownloadAllIndex == -1) {
					if (failedAllCourseCount == 0) {
						showToast("下载成功");
						cancelProgressDialog();
					} else {
						failedTimes++;
						if (failedTimes > 1) {
							cancelProgressDialog();
							new BuilderDialog(mContext) {
								@Override
								public void positiveDo(Dialog dialog) {
									int downloadAllIndex = getNextDownloadIndex(0);
									if (downloadAllIndex == -1) {
										return;
									}
									failedAllCourseCount = 0;
									download(termCountArray[downloadAllIndex],
											downloadAllIndex, true);
									dialog.cancel();
								}
							}.show("提示", "您已下载"
									+ CommonUtil.getPercentStr(mLoadCount,
											allShouldDownloadFileSize)
									+ "，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。",
									"继续下载", "取消", false);
							failedTimes = 0;
						} else {
							int downloadAllIndex = getNextDownloadIndex(0);
							if (downloadAllIndex == -1) {
								return;
							}
							failedAllCourseCount = 0;
							download(termCountArray[downloadAllIndex],
									downloadAllIndex, true);
						}
					}
				} else {
					download(termCountArray[nextDownloadAllIndex],
							nextDownloadAllIndex, true);
				}
				checkDownloadAllState();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Message 2 comes from the deletion thread in deleteCourseFile once every file of the course
	 * has been handled.
	 */
	Handler exportHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				stopProgressDialog();
				showToast("删除成功");
				downloadBoolean = loadDownloadBoolean();
				mGridAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Counts only the text audio; alreadyDownload compares it with fileSizeArray.
	 */
	public long getExistFileSize(int termIndex) {
		int existFileSize = 0;
		for (int i = 0; i < termCountArray[termIndex]; i++) {
			File file = new File(Constant.WORDS_DIR_PATH + "/unittext_chu"
					+ termIndex + "_" + i + ".mp3");
			if (file.exists()) {
				existFileSize += file.length();
			}
		}
		return existFileSize;
	}

	/**
	 * Adds text and word audio; word file names include the getUniqueStr value, so word files
	 * saved under another value are not counted.
	 */
	public long getExistFileSize_addword(int termIndex) {
		int existFileSize = 0;
		String uniqueString = CommonUtil.getUniqueStr(mContext, pref);
		for (int i = 0; i < termCountArray[termIndex]; i++) {
			File file = new File(Constant.WORDS_DIR_PATH + "/unittext_chu"
					+ termIndex + "_" + i + ".mp3");
			if (file.exists()) {
				existFileSize += file.length();
			}
			File word = new File(Constant.WORDS_DIR_PATH + "/unitword_chu"
					+ uniqueString + termIndex + "_" + i + ".mp3");
			if (word.exists()) {
				existFileSize += word.length();
			}

		}
		return existFileSize;
	}

	/**
	 * After confirmation, files are deleted on a background thread and the result returns through
	 * exportHandler, which refreshes the shelves.
	 */
	public void deleteCourseFile(final int term) {
		new BuilderDialog(mContext) {
			@Override
			public void positiveDo(Dialog dialog) {
				dialog.cancel();
				showProgressDialog("文件删除中，请稍候...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < termCountArray[term]; i++) {
							File unitFile = new File(Constant.WORDS_DIR_PATH + "/unittext_chu" + term + "_" + i + ".mp3");
							if (unitFile.exists()) {
								unitFile.delete();
							}
							File wordFile = new File(Constant.WORDS_DIR_PATH + "/unitword_chu"
									+ CommonUtil.getUniqueStr(mContext, pref) + term + "_"
									+ i + ".mp3");
							if (wordFile.exists()) {
								wordFile.delete();
							}
						}
						exportHandler.sendEmptyMessage(2);
					}
				}).start();
			};
		}.show("警告！！！", "确定要删除该课程的所有文件吗？ 【注】删除后，以后再次使用该课程时，需要重新下载音频文件。",
				"确定删除", "取消", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelProgressDialog();
	}

	/**
	 * position holds the unit count of the course, termIndex the course number.
	 */
	class DownloadThread implements Runnable {
		private int position;
		private boolean downloadAllCourse;
		private int termIndex;

		public DownloadThread(int position, int termIndex, boolean downloadAllCourse) {
			this.position = position;
			this.downloadAllCourse = downloadAllCourse;
			this.termIndex = termIndex;
			Log.v("info", "---termIndex:" + termIndex);
		}

		@Override
		public void run() {
			// Cleared per course so each result message reflects only this course's failures.
			failedCount = 0;
			Message msg = new Message();
			msg.what = Constant.MSG_SHOW_PROGRESS_DIALOG;
			if (downloadAllCourse) {
				msg.obj = allShouldDownloadFileSize;
			} else {
				msg.obj = fileSizeArray_addword[termIndex];
			}
			myHandler.sendMessage(msg);

			// Each unit fetches text then word audio; after each pair, an mLoadCount exactly equal
			// to the expected total ends the course early. Example: a 50,000,000-byte course
			// reaching that count after unit 7 reports its result and skips the remaining units.
			for (int j = 0; j < position; j++) {
				downloadSingle("/unittext_chu", termIndex, j);
				downloadSingle("/unitword_chu", termIndex, j);
				if (downloadAllCourse) {
					if (mLoadCount == allShouldDownloadFileSize) {
						myHandler.obtainMessage(Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT, termIndex).sendToTarget();
						return;
					}
				} else {
					if (mLoadCount == fileSizeArray_addword[termIndex]) {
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

	public void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(0);
			progressDialog.cancel();
		}
	}

	/**
	 * Each call starts its own thread; the handler's chaining keeps download-all to one course at
	 * a time.
	 */
	public void download(int position, int termIndex, boolean downloadAllCourse) {
		DownloadThread downloadThread = new DownloadThread(position,
				termIndex, downloadAllCourse);
		new Thread(downloadThread).start();
	}

	/**
	 * Example: text type, course 2, unit 5 fetches Constant.URL_IP +
	 * "/englishadultzero/term_chu2/unit5.mp3" into WORDS_DIR_PATH + "/unittext_chu2_5.mp3"; the
	 * word type fetches "/unit_word5.mp3" into "/unitword_chu" + unique string + "2_5.mp3".
	 */
	public void downloadSingle(String type, int index, int innerIndex) {
		String fatherUrl = Constant.URL_IP + "/englishadultzero" + "/term_chu" + index;
		String urlPath = "", path = "";
		if (type.equals("/unittext_chu")) {
			urlPath = fatherUrl + "/unit" + innerIndex + ".mp3";
			path = Constant.WORDS_DIR_PATH + type + index + "_" + innerIndex
					+ ".mp3";
		} else {
			urlPath = fatherUrl + "/unit_word" + innerIndex + ".mp3";
			String uniqueString = CommonUtil.getUniqueStr(mContext, pref);
			path = Constant.WORDS_DIR_PATH + type + uniqueString + index + "_"
					+ innerIndex + ".mp3";
		}
		// A failed file raises both the per-course and the download-all failure counts and
		// switches the server address through changeUriIp.
		if (!downloadFile(urlPath, path, false)) {
			failedCount++;
			failedAllCourseCount++;
			CommonUtil.changeUriIp(mContext);
		}
	}

	/**
	 * An existing file is resumed unless isForceDownload deletes it first. A new file streams in
	 * 100 KB chunks, each adding to mLoadCount and posting progress; any exception leaves the
	 * result false.
	 */
	public boolean downloadFile(String urlPath, String path,
			boolean isForceDownload) {
		boolean downloadSucc = false;
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			Log.v("info", "url:" + urlPath);
			File file = new File(path);
			if (file.exists()) {
				if (isForceDownload) {
					file.delete();
				} else {
					return downResumeFile(urlPath, path);
				}
			}
			URL url = new URL(urlPath);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(Constant.CONN_TIME_OUT);
			connection.setReadTimeout(Constant.READ_TIME_OUT);
			inputStream = connection.getInputStream();
			bis = new BufferedInputStream(inputStream);
			bos = new BufferedOutputStream(new FileOutputStream(file, false));
			byte[] buf = new byte[1024 * 100];
			int len = -1;
			while ((len = bis.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, len);
				mLoadCount += len;
				Message msgs = new Message();
				msgs.obj = mLoadCount;
				msgs.what = Constant.MSG_CHANGE_PROGRESS;
				myHandler.sendMessage(msgs);
			}
			bos.flush();
			// A result under 10000 bytes is deleted and reported as a failure rather than counted.
			if (file.length() < 10000) {
				file.delete();
			} else {
				downloadSucc = true;
				succedCount++;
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
		return downloadSucc;
	}

	// 断点续传
	public boolean downResumeFile(String urlPath, String path) {
		HttpURLConnection httpConnection = null;
		RandomAccessFile threadfile = null;
		InputStream is = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			threadfile = new RandomAccessFile(new File(path), "rw");
			long startFileSize = threadfile.length(); // 文件大小
			threadfile.seek(startFileSize);
			URL url = new URL(urlPath);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout(Constant.CONN_TIME_OUT);
			httpConnection.setReadTimeout(Constant.READ_TIME_OUT);
			httpConnection.setRequestProperty("User-Agent", "NetFox");
			String sProperty = "bytes=" + startFileSize + "-";
			httpConnection.setRequestProperty("RANGE", sProperty);
			byte[] fileByte = new byte[1024 * 100];
			// 416: the range starts at the file's end, so it is already whole.
			if (httpConnection.getResponseCode() == 416) {
				return true;
			}
			// 200: the server ignored the range and sends the whole file, so it is written anew.
			if (httpConnection.getResponseCode() == 200) {
				threadfile.setLength(0);
			}
			is = httpConnection.getInputStream();
			// True only when the reported length is zero or unknown (-1), which is taken as
			// nothing left to fetch.
			if (startFileSize >= httpConnection.getContentLength()
					+ startFileSize) { // 说明已下载
				return true;
			}
			int length = -1;
			while ((length = is.read(fileByte)) != -1) {
				threadfile.write(fileByte, 0, length);
				mLoadCount += length;
				Message msgs = new Message();
				msgs.obj = mLoadCount;
				msgs.what = Constant.MSG_CHANGE_PROGRESS;
				myHandler.sendMessage(msgs);
			}
			is.close();
			threadfile.close();
			// Only a completed stream counts as a written file; any exception returns false.
			succedCount++;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (threadfile != null)
					threadfile.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return true;
	}

	/**
	 * Text audio only, measured against fileSizeArray.
	 */
	public boolean alreadyDownload(int index) {
		long existFileSize = getExistFileSize(index);
		if (existFileSize >= fileSizeArray[index]) {
			return true;
		}
		return false;
	}

	public boolean alreadyDownload_addword(int index) {// 包括高清背诵单词
		long existFileSize = getExistFileSize_addword(index);
		if (existFileSize >= fileSizeArray_addword[index]) {
			return true;
		}
		return false;
	}

	/**
	 * Example: a course with 9 units checks units 0, 4 and 8.
	 */
	public boolean alreadyDownload_onlyhave(int termIndex) {// 只检查首、中、末单元的课文音频是否存在
		File unit0 = new File(Constant.WORDS_DIR_PATH + "/unittext_chu"
				+ termIndex + "_0.mp3");
		if (!unit0.exists()) {
			return false;
		}
		File unitMiddle = new File(Constant.WORDS_DIR_PATH + "/unittext_chu"
				+ termIndex + "_" + termCountArray[termIndex] / 2 + ".mp3");
		if (!unitMiddle.exists()) {
			return false;
		}
		File unitLast = new File(Constant.WORDS_DIR_PATH + "/unittext_chu"
				+ termIndex + "_" + (termCountArray[termIndex]-1) + ".mp3");
		if (!unitLast.exists()) {
			return false;
		}
		return true;
	}

}
