/*
 * Shows the twelve courses as a grid, marks each as downloaded by probing its local unit mp3
 * files, and lets the user download, open or delete a course. Tapping a course that is not
 * downloaded first checks points and asks for confirmation, then starts a DownloadThread. That
 * thread fetches each unit's text and word mp3 and resumes partial files with an HTTP Range
 * request. Download threads report progress and one result per course through myHandler on the
 * main thread. myHandler retries failures, deducts points, refreshes the grid and, in download-all
 * mode, chains to the next missing course. mLoadCount and the failure and success counters are
 * fields that the threads write and the handler reads and resets after each result.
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
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyProgressDialog;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.more.RegisterActivity;
import com.dormerel.adultzero.net.LoadDataManager;
import com.dormerel.adultzero.second.BooksPlayerActivity;
import com.dormerel.adultzero.second.UnitActivity;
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

public class ZeroActivity extends BaseActivity {

	private MyProgressDialog progressDialog;
	
	private GridView mGridView;
	private GridAdapter mGridAdapter;
	
	private TextView downloadAllTv;
	
	private Activity act;

	/**
	 * Bytes still missing over all courses, computed when download-all is confirmed; it is the
	 * progress maximum and the early-finish target in download-all mode.
	 */
	private long allShouldDownloadFileSize;
	private LoadDataManager loadManager;
	
	/**
	 * Bytes counted toward the current progress bar: it starts at the bytes already on disk for a
	 * single course, or at 0 for download-all, and download threads add each chunk they write.
	 */
	private long mLoadCount = 0;
	/**
	 * Number of grid cells and course indices; termCountArray and fileSizeArray_addword are
	 * indexed by the same 0 to 11 range.
	 */
	private int TERM_COUNT = 12;
	
	/**
	 * termCountArray gives the number of units per course and fileSizeArray_addword the expected
	 * total bytes per course, both read from resources in initView.
	 */
	private int[] termCountArray, fileSizeArray_addword;
	/**
	 * One flag per course from loadDownloadBoolean; it is replaced whole after every download
	 * result or delete so the grid and getNextDownloadIndex see fresh disk state.
	 */
	private boolean[] downloadBoolean  = new boolean[TERM_COUNT];
	/**
	 * Created with the default constructor on the activity's thread, so messages from download
	 * threads are handled on the main thread, where touching views is allowed.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Once the page is closed, the downloads still running start no further course and show
			// nothing.
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			case Constant.MSG_SHOW_PROGRESS_DIALOG:
				if (msg.obj != null) {//全局设置进度条的最大值（确定好对象了）
					int max = Integer.valueOf(msg.obj.toString());
					progressDialog.setMax(max);
					// A zero count means nothing of this course is on disk yet, so the tip says
					// connecting; a resumed download starts the bar at the bytes already saved.
					if (mLoadCount == 0) {
						progressDialog.setProgress(0);
						progressDialog.setTip("服务器连接中，请稍候...");
					} else {
						progressDialog.setProgress((int)mLoadCount);
						progressDialog.setTip("文件下载中，请稍候...");
					}
				}			
				if(progressDialog != null && !progressDialog.isShowing())
					progressDialog.show();
				break;
				
		   case Constant.MSG_CHANGE_PROGRESS:
		       if (msg.obj != null) {
				progressDialog.setProgress(Integer.valueOf(msg.obj.toString()));
				progressDialog.setTip("文件下载中，请稍候...");
				}
		      break;
		      
			case Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT:// 下载完成（下载单个课程时）
				//当本次单个课程下载有失败文件时
				if(failedCount != 0){
					failedTimes ++;
					// Every single-course result message is sent with the course index as its obj.
					final int downloadTermIndex = (Integer)msg.obj;
					// The first two failing rounds retry at once (failedTimes 1 and 2); the third
					// round (failedTimes 3) stops, shows the continue dialog and resets the count
					// to 0. A retry goes through downloadFile again, so files that already exist
					// are resumed rather than refetched.
					if(failedTimes >2){
						cancelProgressDialog();
						BuilderDialog dialog = new BuilderDialog(mContext) {

							@Override
							public void positiveDo(Dialog dialog) {
								download(termCountArray[downloadTermIndex],
											downloadTermIndex,false);
								dialog.cancel();
							}
						};
						dialog.show("提示", "您已下载"
								+ CommonUtil.getPercentStr(mLoadCount,
										fileSizeArray_addword[downloadTermIndex]) 
								+ "，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。",
								"继续下载", "取消", false);
						failedTimes = 0;
					}else {
						download(termCountArray[downloadTermIndex],
								downloadTermIndex, false);
					}
				}else {
					//下载成功之后要减积分
					if (succedCount > 0) {
						showToast("下载成功");
						subPoints();
					} else {
						// With no failed file and no newly written file, no points are taken and
						// CommonUtil.changeUriIp is called instead.
						CommonUtil.changeUriIp(mContext);
					}
					cancelProgressDialog();
				}	
				failedCount = 0;//将各项计算值都初始化
				succedCount = 0;
				downloadBoolean = loadDownloadBoolean();//要再次更新这个数组
				mGridAdapter.notifyDataSetChanged();//刷新一下界面
				checkDownloadAllState();//下载过一课，再次检查一下全部下载按钮的状态
				break;
				
			case 5://如果积分不够，跳转到充值界面
				// Message 5 sends users with no saved username to RegisterActivity and everyone
				// else to WXPayEntryActivity.
				if(PrefUtil.getUsername(mContext) == null)
					gotoActivityFromMain(null, RegisterActivity.class);
				else 
					gotoActivityFromMain(null,WXPayEntryActivity.class);
				break;
				
			case Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT://下载全部成功（下载全部课程时）
				// 当全部下载有失败文件时，failedCount不能用了
				if(failedCount == 0){
					// Points for a course are taken only when that course had no failed file and
					// at least one file was newly written.
					if(succedCount > 0)
						subPoints();
					else
						CommonUtil.changeUriIp(mContext);
				}
				failedCount = 0;//将各项计算值都初始化
				succedCount = 0;
				downloadBoolean = loadDownloadBoolean();//要再次更新这个数组
				mGridAdapter.notifyDataSetChanged();//刷新一下界面
				
				// obj carries the index of the course that just finished; the search continues
				// after it, so courses that failed earlier are retried only once the end of the
				// list is reached.
				int downloadTermIndex  = (Integer)msg.obj;
				int nextIndex = getNextDownloadIndex(downloadTermIndex +1);
				if(nextIndex == -1){
					// failedAllCourseCount adds up failures over the whole chain. On the first
					// failing sweep (failedTimes 1) the chain restarts from index 0 automatically;
					// on the second it shows the continue dialog. failedTimes is shared with
					// single-course mode.
					if(failedAllCourseCount == 0){
						showToast("下载成功");
						cancelProgressDialog();
					}else {
						failedTimes ++;
						if(failedTimes > 1){
							cancelProgressDialog();
							BuilderDialog dialog = new BuilderDialog(mContext) {

								@Override
								public void positiveDo(Dialog dialog) {
									// downloadBoolean has just been reloaded, so searching from 0
									// finds the first course still missing a probe file; on -1 the
									// method returns before dialog.cancel, leaving the dialog
									// open.
									int index = getNextDownloadIndex(0);
									if(index == -1)
										return;
									failedAllCourseCount = 0;
									download(termCountArray[index],
											index,true);
									dialog.cancel();
								}
							};
							dialog.show("提示", "您已下载"
									+ CommonUtil.getPercentStr(mLoadCount,
											allShouldDownloadFileSize) 
									+ "，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。",
									"继续下载", "取消", false);
							failedTimes = 0;
						}else {
							int index = getNextDownloadIndex(0);
							if(index == -1)
								return;
							failedAllCourseCount = 0;
							download(termCountArray[index],
									index,true);
							
						}
						
					}
				}	else {
					download(termCountArray[nextIndex],
							nextIndex,true);//继续下载下一课
				}
					
				checkDownloadAllState();	
				break;
				
		default:
			break;
		}					
	}
		
};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on every resume from the current points and downloadBoolean, which may have
		// changed while another page was in front.
		checkDownloadAllState();	
	}
	
	
	/**
	 * termCountArray must be loaded before loadDownloadBoolean at the end, because the file probe
	 * reads each course's unit count.
	 */
	public void initView(){
		act = this;
		loadManager = LoadDataManager.getInstance(this);//得到工具类
		
		downloadAllTv = (TextView) findViewById(R.id.main_chu_download_all_tv);
		downloadAllTv.setText("一键下载所有零基础课程");
		downloadAllTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new download-all run counts only newly fetched bytes against
				// allShouldDownloadFileSize, so the byte count and the failure total start from 0.
				failedAllCourseCount = 0;
				mLoadCount = 0;
				
				// Counts the courses whose downloadBoolean is false, each of which costs 20
				// points.
				int totalCourseCount = 0;
				for (int i = 0; i < TERM_COUNT; i++) 
					if (shouldSpendPoints(i))
						totalCourseCount ++;
					
				if (getPoints() < 20) {//如果本来就没有免费积分，那么把下载所有课程所需要的积分跟购买的积分比较
					// For example, 5 missing courses need 100 points; with 80 bought points the
					// dialog offers getting points and the download does not start.
					int needPoints = totalCourseCount*20;
					int buyPoints = PrefUtil.getPoints(ZeroActivity.this);
					if (buyPoints < needPoints) {
						new BuilderDialog(act) {
							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								myHandler.sendEmptyMessage(5);
							}
						}.show("提示", "下载剩余所有课程至少需要 "
								+ needPoints + " 积分，您当前剩余积分为 "
								+ PrefUtil.getPoints(mContext) + "，积分不足。",
								"获取积分", "取消", false);
						return;
					}
				}
				long fileSize  = 0;
				long existFileSize = 0;
				for (int i = 0; i < TERM_COUNT; i++) {
					fileSize += fileSizeArray_addword[i];//全部文件总大小
					existFileSize += getExistFileSize_addword(i);//已经下载的文件总大小
				}
				allShouldDownloadFileSize = fileSize - existFileSize;//还剩下的那些文件还没下载的文件总大小
				BuilderDialog builderDialog = new BuilderDialog(act) {	
					@Override
					public void positiveDo(Dialog dialog) {
						dialog.cancel();
							int index = getNextDownloadIndex(0);//从0开始找，找到第一个没下载的那个值
							if(index == -1)
								return;
							
							download(termCountArray[index],
									index,true);
					}
				};
				if (CommonUtil.isWifi(ZeroActivity.this)) {
					builderDialog.show("提示", "剩余课程文件总大小为："
							+ CommonUtil
									.formatFileSize(allShouldDownloadFileSize)
							+ "，当前为wifi网络，可放心下载。", "一键下载", "取消",
							false);
				} else {
					builderDialog.show(
							"提示",
							"剩余课程文件总大小为："
									+ CommonUtil.formatFileSize(allShouldDownloadFileSize)
									+ "，请留意手机流量。", "一键下载", "取消",
							false);
				}				
			}
		});
		
		mGridAdapter = new GridAdapter(mContext);
		progressDialog = new MyProgressDialog(this);
		if (termCountArray == null)
				termCountArray = getResources().getIntArray(R.array.termCountArray);
		if(fileSizeArray_addword == null)
				fileSizeArray_addword = getResources().getIntArray(R.array.fileSizeArray);

		mGridView = (GridView) findViewById(R.id.main_gridview);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg2) {
				boolean downloadSucceed = alreadyDownload_addword(position);//判断当前课程是否全部下载成功
				
				// 如果这是用户第一次打开软件，且没有下载过课程，且当前没有下载该课程，那么就弹出试听提示对话框
				if (pref.getBoolean("firsttryuse", true)
						&& pref.getInt("downloadcount", 0) == 0
						&& !downloadSucceed && !downloadFull()
						&& isMoveTrymp3Exist()) {
					// The trial dialog takes the place of the normal confirm; both of its buttons
					// store firsttryuse as false, so it appears only once.
					showTryUseTipDialog(position);
					return;
				}
				
				if (!downloadSucceed) {
					//如果当前课程还没有下载完，那么计算已经下载了多少
					mLoadCount = getExistFileSize_addword(position);
					// 计算该课程还有多少没下载
					final long remainDownloadSize = fileSizeArray_addword[position]
							- mLoadCount;

					// Checked only after mLoadCount is set, so a failed network check still leaves
					// mLoadCount holding this course's bytes on disk.
					if (!CommonUtil.haveInternet(ZeroActivity.this)) {
						showToast("网络连接失败");
						return;
					}
					BuilderDialog builderDialog = new BuilderDialog(mContext) {

						@Override
						public void positiveDo(Dialog dialog) {
							int downloadCount = pref.getInt("downloadcount", 0);// 每次下载成功加1
							//积分不足，并且已经下载过两课或者下载已满
							if (getPoints() < 20
									&& PrefUtil.getPoints(ZeroActivity.this) < 20
									&& (downloadCount >= 2 || downloadFull())) {
								// Reached only with fewer than 20 points of either kind and at
								// least 2 downloads or a full download count. For example, with
								// downloadcount 2, a saved username and downloadFull() false, the
								// course downloads; with downloadcount 3 the user is sent to
								// register or pay. In all other cases the download starts
								// directly.
								if (downloadCount < 3) {
									//已登录并且下载未满时，直接进行下载
									if (PrefUtil.getUsername(mContext) != null
											&& !downloadFull()) {
										download(termCountArray[position],
												position, false);
									} else {
										myHandler.sendEmptyMessage(5);
										//跳转到注册或购买界面
									}
								} else {
									myHandler.sendEmptyMessage(5);
								}
							} else {
								download(termCountArray[position], position,
										false);
							}
							dialog.cancel();
						}
					};
					
					//如果剩余文件没有包括整个课程的音频文件
					if ((position != 0 && remainDownloadSize < fileSizeArray_addword[position])
							|| (remainDownloadSize < 11341680 && position == 0)) {
						// Reached when a course other than 0 has any bytes on disk, or when course
						// 0's remaining size is below the fixed threshold; the dialog then shows
						// the done percentage and the remaining size.
						String percentStr = CommonUtil.getPercentStr(mLoadCount, fileSizeArray_addword[position]);
						if (CommonUtil.isWifi(ZeroActivity.this)) {
							builderDialog
									.show("提示", "你已下载过该课程的部分文件("
													+ percentStr + ")，剩余文件总大小为："
													+ CommonUtil
															.formatFileSize(remainDownloadSize)
													+ "，当前为wifi网络，可放心下载。",
											"继续下载", "取消", false);
						} else {
							builderDialog
									.show("提示", "你已下载过该课程的部分文件("
													+ percentStr+")，剩余文件总大小为："
													+ CommonUtil
															.formatFileSize(remainDownloadSize)
													+ "，请留意手机流量。", "继续下载", "取消",
											false);
						}
					} else {
						// A course with nothing on disk shows its unit count and full expected
						// size instead.
						if (CommonUtil.isWifi(ZeroActivity.this)) {
							builderDialog.show(
									"提示",
									"本课程包括" + termCountArray[position]
											+ "个单元，与课程配套的高清音频文件总大小为："
											+ CommonUtil.formatFileSize(fileSizeArray_addword[position])
											+ "，当前为wifi网络，可放心下载。", "下载", "取消",
									false);
						} else {
							builderDialog.show(
									"提示",
									"本课程包括" + termCountArray[position]
											+ "个单元，与课程配套的高清音频文件总大小为："
											+ CommonUtil.formatFileSize(fileSizeArray_addword[position])
											+ "，请留意手机流量。", "下载", "取消",
									false);
						}
					}
				} else {// 如果就是想学习该课（且已经下载好）
						// Only a course whose files reach its expected total size opens
						// UnitActivity; the course index goes in the bundle.
						Bundle bundle = new Bundle();
						bundle.putInt("termIndex", position);
						gotoActivityFromMain(bundle,
								UnitActivity.class);
				}
			}
			 
		});
		
		//长按可以删除已下载的某一课
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Returning true consumes the long press, so the normal click does not also fire.
				deleteCourseFile(position);
				return true;
			}
		});
		
		downloadBoolean = loadDownloadBoolean();
		mGridView.setAdapter(mGridAdapter);
	}

	/**
	 * Returns the first course at or after start whose flag is false. For example, with flags
	 * true, true, false and start 0, it returns 2; if no flag is false it returns -1.
	 */
	private int getNextDownloadIndex(int start) {
		for (int i = start; i < TERM_COUNT; i++) {
			if(!downloadBoolean[i])
				return i;//找到这个未下载的课程
		}
		return -1;
	}
	/**
	 * A course costs points exactly when it is not marked downloaded.
	 */
	private boolean shouldSpendPoints(int i) {
		if(downloadBoolean[i])//如果下载了
			return false;
		else 
			return true;
	}
	
	/**
	 * 初级一单元的学习声音文件是自带的，检查该文件是否存在
	 */
	private boolean isMoveTrymp3Exist() {
		// Both first-unit files of course 0 must exist for the trial to be offered.
		String tryMp3Path = Constant.WORDS_DIR_PATH + "/unitword0_0.mp3";
		String tryMp3Path2 = Constant.WORDS_DIR_PATH + "/unittext0_0.mp3";
		File moveMp3File = new File(tryMp3Path);
		File moveMp3File2 = new File(tryMp3Path2);
		boolean moveTry = moveMp3File.exists() && moveMp3File2.exists();
		return moveTry;
	}	
	
	//弹出试听提示对话框：直接下载或者先去试听
	public void showTryUseTipDialog(final int position) {
		// The positive button downloads the course with no points check. The negative button opens
		// BooksPlayerActivity on course 0, unit 0, with bundled raw audio ids and with path
		// prefixes that downloadSingle's save names extend.
		new BuilderDialog(mContext) {
			@Override
			public void positiveDo(Dialog dialog) {
				dialog.cancel();
				pref.edit().putBoolean("firsttryuse", false).commit();
				mLoadCount = getExistFileSize_addword(position);
				download(termCountArray[position], position, false);// 不需要金钱判断了，直接进行下载
			}

			@Override
			public void negativeDo() {
				super.negativeDo();
				pref.edit().putBoolean("firsttryuse", false).commit();
				Bundle bundle = new Bundle();
				bundle.putStringArray("unitNameArray", new String[] { "BOOKS 1"});
				bundle.putBoolean("autoPlay", false);
				bundle.putBoolean("fromCollect", false);
				bundle.putIntArray("termIndex_array", new int[] { 0 });
				bundle.putIntArray("unitIndex_array", new int[] { 0 });
				bundle.putInt("listIndex", 0);
				String bookMp3Path =  Constant.WORDS_DIR_PATH
						+ "/unittext";
				String wordMp3Path = Constant.WORDS_DIR_PATH
						+ "/unitword";
				bundle.putString("bookMp3Path", bookMp3Path);
				bundle.putString("wordMp3Path", wordMp3Path);
				bundle.putIntArray("bookRawId_array", new int[] {R.raw.unittext00_00});
				bundle.putIntArray("wordRawId_array", new int[] { R.raw.unitword00_00});
				bundle.putInt("termAddValue", 0);
				gotoActivityFromMain(bundle,
						BooksPlayerActivity.class);
			}
		}.show(
				"提示",
				CommonUtil.isWifi(this) ? "本课程共10个小单元，与课程配套的高清音频文件总大小为："
						+ CommonUtil.formatFileSize(fileSizeArray_addword[position])
						+ "，当前为wifi网络，可放心下载（软件内置了一个单元的学习课程，您也可先选择试听）"
						: "本课程共10个小单元，与课程配套的高清音频文件总大小为："
						+ CommonUtil.formatFileSize(fileSizeArray_addword[position]) //课程总大小
						+ "，下载时请您留意手机流量（软件内置了一个单元的学习课程，您也可先选择试听）", "直接下载", "先去试听", false);
	}
	
	/**
	 * hasDownload is true when any course is still missing. The button is shown only if some
	 * points remain and is hidden only when no course is missing; with missing courses and no
	 * points its visibility is left as it was.
	 */
	private void checkDownloadAllState() {
		boolean hasDownload = false;
		for (int i = 0; i < downloadBoolean.length; i++) {
			if(!downloadBoolean[i]){
				hasDownload = true;
			}
		}
		if(hasDownload){
			if(getPoints() > 0 || PrefUtil.getPoints(this) > 0){
				downloadAllTv.setVisibility(View.VISIBLE);
			}
		} else
		downloadAllTv.setVisibility(View.GONE);

	}
	
	/**
	 * Builds a fresh array rather than changing the old one, so code holding the old array is
	 * unaffected.
	 */
	private boolean[] loadDownloadBoolean(){
		boolean[] flagArray = new boolean[TERM_COUNT];
		for(int i = 0;i < flagArray.length;i++){
			flagArray[i] = alreadyDownload_onlyhave(i);
		}
		return flagArray;
	}
	
	static class ViewHolder {
		ImageView picIv;
		ImageView shelfIv;
	}
	
	/**
	 * Draws each course cell from downloadBoolean; getItem returns null because cells are driven
	 * only by position.
	 */
	class GridAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public GridAdapter(Context context)
		{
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;   
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_main, null);
				viewHolder = new ViewHolder();  	
				viewHolder.picIv = (ImageView) convertView.findViewById(R.id.item_imageview);
				viewHolder.shelfIv = (ImageView) convertView.findViewById(R.id.item_shelf);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A full or empty shelf background marks whether the course passed the three-file
			// probe.
			if (downloadBoolean[position]) {
				viewHolder.shelfIv.setBackgroundResource(R.drawable.bg_book_shelf_full);
			} else {
				viewHolder.shelfIv.setBackgroundResource(R.drawable.bg_book_shelf_empty);
			}	
			// Adds position to book00's resource id, so the cover for course n is the drawable
			// whose id is n after book00.
			viewHolder.picIv.setBackgroundResource(R.drawable.book00 + position);
			return convertView;
		}
		
	}

	/**
	 * Resets progress before cancelling so the next show starts from 0 unless
	 * MSG_SHOW_PROGRESS_DIALOG sets a count.
	 */
	public void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(0);
			progressDialog.cancel();
		}
	}

	/**
	 * Downloads one course on a background thread; every caller passes termCountArray[termIndex]
	 * as position, so the loop runs once per unit.
	 */
	class DownloadThread implements Runnable {
		private int position;
		private boolean downloadAllCourse;
		private int termIndex;
		public DownloadThread(int position,int termIndex,boolean downloadAllCourse) {
			this.position = position;
			this.downloadAllCourse = downloadAllCourse;
			this.termIndex = termIndex;
			Log.v("info","termIndex:"+ this.termIndex);
		}

		@Override
		public void run() {
			// Reset here so this course's result reflects only its own files; succedCount is reset
			// by the handler.
			failedCount = 0;
			//这些都是在当前课程中的部分赋值了
			Message message = new Message();
			message.what = Constant.MSG_SHOW_PROGRESS_DIALOG;
			// In download-all mode every course resends the overall remaining size as the maximum,
			// so the bar keeps one scale across the chain.
			if(downloadAllCourse)
				message.obj = allShouldDownloadFileSize;
			else 
				message.obj = fileSizeArray_addword[termIndex];
			myHandler.sendMessage(message);
			// Each unit fetches its text file then its word file; after each unit the running byte
			// count is compared with the target to finish early.
			for (int i = 0; i < position; i++) {
				downloadSingle("/unittext",termIndex,i);
				downloadSingle("/unitword",termIndex,i);
				if(downloadAllCourse){
					// Ends early only when the byte count exactly equals the expected total.
					// Either path sends exactly one single-course or all-course result message.
					if(mLoadCount == allShouldDownloadFileSize){
						myHandler.obtainMessage(Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT,Integer.valueOf(termIndex))
						.sendToTarget();
						return;
					}
				} else {
					if (mLoadCount == fileSizeArray_addword[termIndex]) {
						myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT,Integer.valueOf(termIndex)).sendToTarget();
						return;
					}
				}
			}
			if (downloadAllCourse) {
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_ALL_COURSE_RESULT,Integer.valueOf(termIndex)).sendToTarget();
			} else {
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_COURSE_RESULT,Integer.valueOf(termIndex)).sendToTarget();
			}		
		}
	}
	
	/**
	 * failedCount and succedCount cover one course run; failedAllCourseCount covers a whole
	 * download-all chain; failedTimes counts failing result rounds for the retry and dialog rules.
	 */
	private int failedCount, succedCount, failedTimes, failedAllCourseCount;
	
	/**
	 * Starts a new thread on every call.
	 */
	public void download(int position,int termIndex,boolean downloadAllCourse) {		
		new Thread(new DownloadThread(position,termIndex,downloadAllCourse)).start();
	}

	
	/**
	 * For example, filename /unittext, termIndex 3 and index 2 fetch
	 * URL_IP/englishadultzero/term3/unittext2.mp3 and save to WORDS_DIR_PATH/unittext3_2.mp3,
	 * matching the names the probes and deletes look for.
	 */
	public void downloadSingle(String filename,int termIndex,int index) {
		String baseUrl = Constant.URL_IP + "/englishadultzero/term" + termIndex;
		String loadUri = baseUrl+filename+index+".mp3";
		String saveUri = Constant.WORDS_DIR_PATH+filename+termIndex+"_"+index+".mp3";
		boolean result = downloadFile(loadUri, saveUri,false);
		// A failure counts toward both the per-course and the download-all totals before
		// changeUriIp is called.
		if(!result){
			failedCount ++;
			failedAllCourseCount ++;
			CommonUtil.changeUriIp(mContext);
		}
	}
	
	/**
	 * downloadSingle passes false, so an existing file always goes to downResumeFile; only a
	 * missing file is fetched here from scratch.
	 */
	public boolean downloadFile(String loadUri, String saveUri, boolean deleteFileIfExist) {
		File filePath = new File(saveUri);
		if (filePath.exists()) {
			if (deleteFileIfExist) {
				filePath.delete();
			} else {
				return downResumeFile(loadUri, saveUri);
			}
		}
		boolean downloadSucceed = false;
		InputStream inputStream = null;
		BufferedInputStream bis  = null;
		BufferedOutputStream bos =  null;
		URL url;
		URLConnection conn;
		int readLen = 0;
		try {
			url = new URL(loadUri);
			conn = url.openConnection();
			conn.setConnectTimeout(Constant.CONN_TIME_OUT);
			conn.setReadTimeout(Constant.READ_TIME_OUT);
			inputStream = conn.getInputStream();
			
			bis = new BufferedInputStream(inputStream);
			// Opened with append false, so a fresh fetch always starts the file from its first
			// byte.
			bos = new BufferedOutputStream(new FileOutputStream(filePath,false));
			byte[] buffer = new byte[1024 * 100];
			while ((readLen = bis.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, readLen);
				// Each chunk advances the shared count and posts a progress message; a 100 KB
				// buffer bounds how often that happens.
				mLoadCount += readLen;
				
				 Message message = new Message();
				 message.obj = mLoadCount;
				 message.what = Constant.MSG_CHANGE_PROGRESS;
				 myHandler.sendMessage(message);
			}
			bos.flush();
			if (filePath.length() < 10000) {// 文件过小，视为下载失败
				filePath.delete();
				downloadSucceed = false;
			} else {
				succedCount ++;
				downloadSucceed = true;
			}
		} catch (Exception e) {
			// A failure during the transfer keeps the partial file, so the next attempt goes
			// through downResumeFile and continues from its length.
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
					bis = null;
				} catch (IOException e) {

				}
			}
			if (bos != null) {
				try {
					bos.close();
					bos = null;
				} catch (IOException e) {

				}
			}
		}

		return downloadSucceed;
	}
	
	/**
	 * Resumes a partial file by asking for the bytes from its current length onward and appending
	 * them; it returns true when the file is judged complete.
	 */
	public boolean downResumeFile(String loadUri,String fileName){
	        //已下载了多少
	        long progress = 0;   
	        boolean flag = false;
	        HttpURLConnection conn = null;
	        RandomAccessFile randomAccessFile = null;
	        try {
	        	File file = new File(fileName);
	        	if (!file.exists()) { 
					file.createNewFile();//创建一个指定的文件
				}	        		        		        
	        	randomAccessFile = new RandomAccessFile(new File(fileName),"rw");
	        	// The existing length is both the Range start and the write position.
	        	progress = randomAccessFile.length();
	        	randomAccessFile.seek(progress);//支持随机存取，可以从指定位置开始访问
			    URL httpUrl = new URL(loadUri);
	            //Http请求连接，强制转化
				conn = (HttpURLConnection)httpUrl.openConnection();
				conn.setConnectTimeout(Constant.CONN_TIME_OUT);
				conn.setReadTimeout(Constant.READ_TIME_OUT);
				conn.setRequestProperty("User-Agent", "NetFox");
				// 设置从哪里开始下载资源，表示这次请求只请求数据的一部分
				conn.setRequestProperty("RANGE", "bytes=" + progress + "-");
				
				byte[] buf = new byte[1024*100];
				int len = -1;
				// 416: the range starts at the file's end, so the file is already whole.
				if (conn.getResponseCode() == 416) {
					return true;
				}
				// 200: the server ignored the range and sends the whole file, so it is written anew.
				if (conn.getResponseCode() == 200) {
					// Truncating to 0 also moves the file pointer back to 0, because setLength
					// pulls the pointer back when it lies past the new length, so the full body
					// overwrites from the start.
					randomAccessFile.setLength(0);
				}
				// The following comparison holds only when getContentLength returns 0 or -1, that
				// is, an empty or unknown-length body; then nothing is read and the file counts as
				// done.
				InputStream inputStream = conn.getInputStream();
				//表示本地文件已下载数据已达到目标服务器上的文件大小
				if (progress >= (progress + conn.getContentLength())) {
				    flag = true; // 标示文件已经下载成功，这样也避免了重新下载
				}else {
					while ((len=(inputStream.read(buf)))!=-1) {
						randomAccessFile.write(buf, 0,len);

						mLoadCount +=len;	
						Message message = new Message();
						message.obj = mLoadCount;
						message.what = Constant.MSG_CHANGE_PROGRESS;
						myHandler.sendMessage(message);
					 }
					inputStream.close();
					randomAccessFile.close();
					// Only a transfer that reads the body counts as a success; the 416 and
					// empty-body paths return true without adding to succedCount.
					succedCount++;
					flag= true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				flag = false;
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			} finally{
		        //关闭资源
				try {
					if (randomAccessFile != null)
						randomAccessFile.close();
				} catch (IOException e) {
				}
				if(conn != null)
				    conn.disconnect();		    
			}
	        return flag;
	}
	
	/**
	 * Sums both file kinds for the course and compares the sum with its expected size; any
	 * shortfall counts as not downloaded.
	 */
	public boolean alreadyDownload_addword(int term) {
		long fileTotalSize = getExistFileSize_addword(term);

		if (fileTotalSize >= fileSizeArray_addword[term]) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks only the first, middle and last unit text files; with 10 units these are indices 0, 5
	 * and 9. Word files and the other units are not checked.
	 */
	public boolean alreadyDownload_onlyhave(int term) {
		File findWordFile = new File(Constant.WORDS_DIR_PATH + "/unittext"
				+ term + "_" + "0" + ".mp3");
		if (findWordFile.exists()) {
			
		} else {
			return false;
		}
		
		findWordFile = new File(Constant.WORDS_DIR_PATH + "/unittext"
				+ term + "_" + termCountArray[term]/2 + ".mp3");
		if (findWordFile.exists()) {
			
		} else {
			return false;
		}
		
		findWordFile = new File(Constant.WORDS_DIR_PATH + "/unittext"
				+ term + "_" + (termCountArray[term]-1) + ".mp3");
		if (findWordFile.exists()) {
			
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Adds up the lengths of every unit's text and word files that exist; missing files add 0.
	 */
	public long getExistFileSize_addword(int term) {
		int fileTotalSize = 0;
		for (int j = 0; j < termCountArray[term]; j++) {
			File findWordFile = new File(Constant.WORDS_DIR_PATH + "/unittext" + term + "_"
					+ j + ".mp3");
			if (findWordFile.exists()) {
				fileTotalSize += findWordFile.length();
			}
			findWordFile = new File(Constant.WORDS_DIR_PATH + "/unitword" + term + "_"
					+ j + ".mp3");
			if (findWordFile.exists()) {
				fileTotalSize += findWordFile.length();
			}

		}
		return fileTotalSize;
	}
	
	/**
	 * Also bumps the download count kept in HomeGroupActivity, its file and the downloadcount
	 * preference, which the click handler uses to gate further downloads.
	 */
	public void subPoints() {
		// 每次下载完成一课，都要扣除20积分
		HomeGroupActivity.countFromFile++;
		CommonUtil.inputDownloadCountToFile(HomeGroupActivity.countFromFile);
		int downloadCount = pref.getInt("downloadcount", 0);
		downloadCount++;
		pref.edit().putInt("downloadcount", downloadCount).commit();
		int freePoint = pref.getInt("myPoints", 0);
		// Free points stored under myPoints are used first and clamped at 0; for example, 10 free
		// points become 0.
		if (freePoint>0) {
			freePoint = freePoint - 20;
			if (freePoint < 0) freePoint = 0;
			pref.edit().putInt("myPoints", freePoint).commit();
		} else {
			int myPoints = PrefUtil.getPoints(this);
			// Bought points are cut locally first, for example 30 to 10, and SubPointThread then
			// replaces them with the server's total when the reply code is 0.
			if (myPoints>0) {
				int resultPoints = myPoints - 20;
				if (resultPoints <= 0) {
					resultPoints = 0;
				}
				PrefUtil.savePoints(this, resultPoints);
				new SubPointThread().start();
			}
		}				
	}
	
	/**
	 * Calls getSpendPointBean with 20 off the main thread; a null bean or a nonzero code leaves
	 * the locally reduced points as they are.
	 */
	class SubPointThread extends Thread {
		@Override
		public void run() {
			super.run();
			ChangePointBean subPointBean = loadManager.getSpendPointBean(20);
			if (subPointBean != null) {
				if (subPointBean.getCode()==0) {
					PrefUtil.savePoints(mContext, subPointBean.getCountPoints());
				}
			} 
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog along with the activity; download threads still running
		// are not stopped, and myHandler ignores their messages once finishing.
		cancelProgressDialog();
	}
	
	/**
	 * The confirm dialog deletes both file kinds for every unit of the course on a background
	 * thread, then signals exportHandler.
	 */
	public void deleteCourseFile(final  int term) {
		BuilderDialog builderDialog = new BuilderDialog(mContext) {
			@Override
			public void positiveDo(Dialog dialog) {
				dialog.cancel();
				
				showProgressDialog("文件删除中，请稍候...");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						for (int j = 0; j < termCountArray[term]; j++) {
							File findWordFile = new File(Constant.WORDS_DIR_PATH+ "/unittext" + term + "_"
									+ j + ".mp3");
							File deleteFile2 = new File(Constant.WORDS_DIR_PATH+ "/unitword" + term + "_"
									+ j+ ".mp3");
							if (findWordFile.exists()) {
								findWordFile.delete();
							}
							if (deleteFile2.exists()) {
								deleteFile2.delete();
							}
		
						}
						// What 2 tells exportHandler that deletion ended, so the progress dialog
						// and grid are updated on the main thread.
						exportHandler.sendEmptyMessage(2);
					}
				}).start();
			}
		};
		builderDialog.show("警告！！！", "确定要删除该课程的所有文件吗？ 【注】删除后，以后再次使用该课程时，需要重新下载音频文件。", "确定删除", "取消", true);
		
	}
	
	/**
	 * Recomputes downloadBoolean after a delete so the shelf image and the download-all search see
	 * the removed files.
	 */
	Handler exportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 2){
				stopProgressDialog();
				showToast("删除成功");
				downloadBoolean = loadDownloadBoolean();//要再次更新这个数组
				mGridAdapter.notifyDataSetChanged();//刷新一下界面
			}
		}
	};
	
}
