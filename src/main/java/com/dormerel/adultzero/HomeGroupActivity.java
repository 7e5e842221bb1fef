/*
 * Hosts the app's main screen as an ActivityGroup, with a top bar, a bottom bar of five tabs and a
 * container that shows one embedded child activity at a time. Startup first passes through the
 * storage permission request, then initOriginViewAndData, which loads stored paths and server
 * settings, builds the views and starts two background threads. The first thread copies bundled
 * audio into storage and then posts a message to the handler, which selects the first tab and
 * hides the start layout. The second thread syncs the point balance with the server. preFocusIndex
 * and the shared highlight drawable keep exactly one bottom tab highlighted.
 */
package com.dormerel.adultzero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormerel.adultzero.bean.ChangePointBean;
import com.dormerel.adultzero.bean.QueryPointBean;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.more.MoreActivity;
import com.dormerel.adultzero.net.LoadDataManager;
import com.dormerel.adultzero.update.CheckVersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HomeGroupActivity extends ActivityGroup implements OnClickListener {
	private Context mContext;
	private TextView topBarTextView;// 顶部的TextView
	private LinearLayout bar_main_layout;
	private LinearLayout bar_chu_layout;
	private LinearLayout bar_middle_layout;
	private LinearLayout bar_collect_layout;
	private LinearLayout bar_more_layout;// 底部菜单点击控件
	private LoadDataManager loadManager;
	private LinearLayout container;//容器
	private PowerManager.WakeLock mWakeLock;
	private ColorDrawable selectColorDrawable = null;
	private RelativeLayout startLayout;
	private RelativeLayout leftTopLayout;
	private RelativeLayout middleTopLayout;
	private TextView middleCollectTopTv;
	private  ImageView leftImageIv;
	private ImageView nightIv;
	/**
	 * Public and static, so other screens can read it; the init thread sets it from
	 * CommonUtil.loadDonwloadCountFromFile.
	 */
	public  static  int countFromFile =0;//文件中保存的下载数
	private ImageView moreNewTag;
	private ImageView chuNewTag;
	private PopupWindow changeCollectPw;
	/**
	 * Indexed by the stored PREF_COLLECT_SHOW value, which the collect popup only ever writes as
	 * 0, 1 or 2.
	 */
	private String[]collectTopMiddle={"收藏_零基础","收藏_初级","收藏_巩固"};
	//记录当前被选中的底部
	private int preFocusIndex;
	/**
	 * Set to 0 through 4 by onClick in bottom-bar order, then passed to changePreBottomBc.
	 */
	private int pageIndex;
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
		setContentView(R.layout.base);
		mContext=this;
		container = (LinearLayout) findViewById(R.id.lay_contant);
		pref = getSharedPreferences("enspeakdictpref", Context.MODE_PRIVATE);
			// Below Android M, permissions come with install, so setup runs at once; otherwise it
			// waits for onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //验证是否许可权限
				//验证写入权限
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions(this, BASIC_PERMISSIONS, REQUEST_PERMISSION_CODE);
				} else {
					ActivityCompat.requestPermissions(this, BASIC_PERMISSIONS, REQUEST_PERMISSION_CODE);
				}
			}else {
				initOriginViewAndData();
			}
	}

	private  final int REQUEST_PERMISSION_CODE = 10; //请求码 基本权限
	/**
	 * The order matters: onRequestPermissionsResult reads the storage result at index 1.
	 */
	private final String[] BASIC_PERMISSIONS = new String[] { //要请求的权限
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION_CODE) { //REQUEST_PERMISSION_CODE 是自定义的常量 10
			if (grantResults != null && grantResults.length > 1) {
				// Only the storage result at index 1 decides whether to go on; the phone-state
				// result at index 0 is not checked.
				if (grantResults[1] ==  PackageManager.PERMISSION_GRANTED) { //系统返回根据请求的权限返回相应顺序的授权结果集
					initOriginViewAndData();

				} else {//未同意，弹出提示框。下次请求可以教用户如何开启权限
					new BuilderDialog(HomeGroupActivity.this) {
						@Override
						public void positiveDo(Dialog dialog) {
							ActivityCompat.requestPermissions(HomeGroupActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
						}
					}.showTipDialogListener("软件未获得存储文件的权限，无法正常下载课件，需要您允许授权。",  "去授权");
				}
			}else {
				// With fewer than two results (for example an empty array), setup still goes
				// ahead.
				initOriginViewAndData();
			}
		} if (requestCode == 11) { //再次请求写入权限的请求码
			if (grantResults != null && grantResults.length > 0) {
				if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) { //系统返回根据请求的权限返回相应顺序的授权结果集
					initOriginViewAndData();
				} else {//未同意，弹出提示框，关闭程序
					new BuilderDialog(HomeGroupActivity.this) {
						@Override
						public void positiveDo(Dialog dialog) {
							finish();
						}
					}.showTipDialogListener("您没有允许软件获取基本权限，无法正常开启。",  "关闭");
				}
			}else {
				new BuilderDialog(HomeGroupActivity.this) {
					@Override
					public void positiveDo(Dialog dialog) {
						finish();
					}
				}.showTipDialogListener("您没有允许软件获取基本权限，无法正常开启。",  "关闭");
			}
		}
	}

	/**
	 * Must run once before any tab is shown: it sets Constant.WORDS_DIR_PATH and Constant.URL_IP,
	 * which initView (through initDir) and the copy thread read. initView runs before the threads
	 * start, because the handler message they post uses the bar and start-layout views.
	 */
	public void initOriginViewAndData(){
		loadManager=LoadDataManager.getInstance(mContext);

		// On first run no path is stored, so the default root is both used and saved, and later
		// runs read the saved value.
		String  rootPath= pref.getString(Constant.PREF_ROOT_PATH,null);
		if(rootPath==null){
			Constant.WORDS_DIR_PATH =Constant.ROOT_PATH;
			pref.edit().putString(Constant.PREF_ROOT_PATH,Constant.ROOT_PATH).commit();
		}else{
			Constant.WORDS_DIR_PATH =rootPath ;
		}
		String  urlIp= pref.getString(Constant.PREF_URL_IP_USE, "http://203.0.113.10:8080");
		Constant.URL_IP =urlIp;

		// The wake lock taken here is released only in onDestroy.
		acquireWakeLock();
		initView();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// moveFileToStorage returns early when the target already exists, so only a
				// missing file is copied.
				String audioPath =Constant.WORDS_DIR_PATH +"/unitword0_0.mp3";
				moveFileToStorage(audioPath,R.raw.unitword0_0);

				String audioPath2 =Constant.WORDS_DIR_PATH +"/unittext0_0.mp3";
				moveFileToStorage(audioPath2,R.raw.unittext0_0);

				// This runs on the worker thread, so the count is ready before the handler message
				// below is sent.
				countFromFile= CommonUtil.loadDonwloadCountFromFile();

				SharedPreferences sp=getSharedPreferences("enspeakdictpref",Context.MODE_PRIVATE);
				if(sp!=null){
					if(sp.getBoolean("firstopenstart09",true)){
						sp.edit().putBoolean("firstopenstart09",false).commit();
					}
				}

				// The 1.5 second pause keeps the start layout on screen before the handler hides
				// it.
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(HANDLER_ACTION_INIT_DATA_DONE);
			}
		}).start();
		// Point sync runs only when a username is stored. It first retries a recorded failed
		// spend, and a reply code of 0 clears that record. It then fetches the server balance and
		// stores it locally.
		if(PrefUtil.getUsername(mContext)!=null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					//检查是否有扣分失败记录
					int requestPoint= PrefUtil.getPOINT_SPEND_FAILED(mContext);
					if(requestPoint>0){
						ChangePointBean spendPointBean= loadManager.getSpendPointBean(requestPoint);
						if(spendPointBean!=null){
							int code=spendPointBean.getCode();
							if(code==0){
								PrefUtil.savePOINT_SPEND_FAILED(mContext,0);
							}
						}
					}
					QueryPointBean queryBean= loadManager.getQueryPointBean();
					if(queryBean!=null){
						int code=queryBean.getCode();
						if(code==0){
							final int countPoints=queryBean.getCountPoints();
							int originPoint=PrefUtil.getPoints(mContext);
							// A server total at or below the local one means the spend has already
							// been applied there, so the pending record is cleared. For example,
							// local 50 and server 40 clears the record and saves 40.
							if(countPoints<=originPoint){
								PrefUtil.savePOINT_SPEND_FAILED(mContext,0);
							}
							PrefUtil.savePoints(mContext,countPoints);
						}
					}
				}
			}).start();

		}
		// The version check starts on the UI thread, at the same time as the two workers.
		CheckVersionManager .getManager().autoCheckVersion(this);
	}
	/**
	 * 初始化控件
	 */
	public void initView() {
		leftTopLayout=(RelativeLayout)findViewById(R.id.topbar_left_layout);
		leftTopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showChangeNightPop();
			}
		});
		moreNewTag=(ImageView) findViewById(R.id.base_bar_more_new_tag);
		chuNewTag=(ImageView) findViewById(R.id.base_bar_chu_new_tag);

		nightIv=(ImageView) findViewById(R.id.base_iv_night);
		leftImageIv=(ImageView)findViewById(R.id.topbar_left_iv);
		changeNight();
		middleTopLayout=(RelativeLayout)findViewById(R.id.topbar_middle_layout);
		middleTopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showChangeCollectPop();
			}
		});
		middleCollectTopTv=(TextView)findViewById(R.id.topbar_collect_middle_tv);
		// The default of 0 picks the first label when nothing has been stored yet.
		int collectShow= pref.getInt(Constant.PREF_COLLECT_SHOW,0);
		middleCollectTopTv.setText(collectTopMiddle[collectShow]);
		startLayout=(RelativeLayout)findViewById(R.id.base_start_layout);
		topBarTextView = (TextView) findViewById(R.id.topbar_text);
		TextPaint tp =topBarTextView.getPaint();
		tp.setFakeBoldText(true);

		//底部Bar
		bar_main_layout = (LinearLayout) findViewById(R.id.base_bar_main_layout);
		bar_chu_layout = (LinearLayout) findViewById(R.id.base_bar_chu_layout);
		bar_middle_layout = (LinearLayout) findViewById(R.id.base_bar_middle_layout);
		bar_collect_layout = (LinearLayout) findViewById(R.id.base_bar_collect_layout);
		bar_more_layout = (LinearLayout) findViewById(R.id.base_bar_more_layout);
		// 为底部选项卡设置点击事件监听器
		bar_main_layout.setOnClickListener(this);
		bar_chu_layout.setOnClickListener(this);
		bar_middle_layout.setOnClickListener(this);
		bar_collect_layout.setOnClickListener(this);
		bar_more_layout.setOnClickListener(this);
		// initDir needs WORDS_DIR_PATH, which initOriginViewAndData has already set.
		initDir();
		startLayout.setVisibility(View.VISIBLE);

	}
	/**
	 * A value of 10 that happens to match REQUEST_PERMISSION_CODE; the two are used in separate
	 * channels, a Handler message and a permission callback.
	 */
	private static final int HANDLER_ACTION_INIT_DATA_DONE=10;

	/**
	 * Created on the UI thread, so the worker's message is handled on the UI thread, where views
	 * may be touched.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				// Simulating a tap on the first tab loads the first child activity before the
				// start layout is hidden.
				case HANDLER_ACTION_INIT_DATA_DONE:
					onClick(bar_main_layout);
					startLayout.setVisibility(View.GONE);
					initDataTemp();
					// The agreement dialog appears once, then its flag is saved as false.
					if(PrefUtil.get_IS_SHOW_YINSI_SHENGMING(mContext)){
						new BuilderDialog(mContext){
							@Override
							public void positiveDo(Dialog dialog) {
							}
						}.showXieyiDialog();
						PrefUtil.save_IS_SHOW_YINSI_SHENGMING(mContext,false);
					}


					break;
			}
		}
	};





	/**
	 * File.mkdir creates only the last directory, so the parent of WORDS_DIR_PATH must already
	 * exist.
	 */
	public void initDir(){
		File file=new File(Constant.WORDS_DIR_PATH);
		if(!file.exists()){
			file.mkdir();
		}
	}

	/**
	 * Returns false when no network is active, that is, when getActiveNetworkInfo returns null.
	 */
	public boolean haveInternet() {
		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected());

	}
	/**
	 * Closes the activity when the running package name differs from the one written here.
	 */
	public void initDataTemp(){
		if(!this.getPackageName().equals("com.dormerel.adultzero")){
			this.finish();
		}
	}
	/**
	 * Queries the Wi-Fi network type directly, not the active network.
	 */
	public boolean isWifi(){
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo aActiveInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return aActiveInfo.getState() == NetworkInfo.State.CONNECTED;
	}
	/**
	 * 根据手机分辨率从px(像素)的单位转化为dip
	 * @param context
	 * @return
	 */
	public int convertPxToDip(Context context, int px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds half away from zero before the int cast truncates. With density 1.5, px 25 gives
		// 16.67 + 0.5 = 17.17, which becomes 17.
		return (int) (px / scale + 0.5f * (px >= 0 ? 1 : -1));
	}

	/**
	 * 根据手机分辨率从dip的单位转化为px(像素)
	 * @param context
	 * @return
	 */
	public static int convertDipToPx(Context context, int dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// With density 2.0, dip 10 gives 20 + 0.5, which becomes 20; dip -3 gives -6 - 0.5, which
		// becomes -6.
		return (int) (dip * scale + 0.5f * (dip >= 0 ? 1 : -1));
	}



	/**
	 * keep awake
	 */
	@SuppressLint({"InvalidWakeLockTag", "Wakelock"})
	private void acquireWakeLock(){
		// The null check stops a second acquire if setup runs again, so one release in onDestroy
		// is enough.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "service");
			if (mWakeLock != null) {				
				mWakeLock.acquire();
			}
		}
	}

	/**
	 * 切换：日间模式或夜晚模式
	 */
	public void showChangeNightPop(){
		// 1 - night flips a stored 0 to 1 and a stored 1 to 0; changeNight then refreshes the
		// overlay and icon.
		int night= pref.getInt(Constant.PREF_NIGHT_DAY, 0);
		night = 1 - night;
		pref.edit().putInt(Constant.PREF_NIGHT_DAY, night).commit();
		changeNight();
		// The tip appears only on the first toggle, then its flag is saved as false.
		if(pref.getBoolean("night_new_click02",true)){
			new BuilderDialog(mContext){
				@Override
				public void positiveDo(Dialog dialog) {
				}
			}.showTipDialog("已经切换到【夜间模式】，夜间使用更护眼。","我知道了");
			pref.edit().putBoolean("night_new_click02",false).commit();
		}
	}
	public void changeNight(){
		// night() also sets the left icon as a side effect, so the icon and the overlay are
		// updated together.
		if(night()){
			nightIv.setVisibility(View.VISIBLE);
		}else {
			nightIv.setVisibility(View.GONE);
		}
	}
	/**
	 * Treats only a stored 1 as night; any other value shows the sun icon.
	 */
	private boolean night(){
		boolean nightBoolean=false;
		int night= pref.getInt(Constant.PREF_NIGHT_DAY, 0);
		if (night==1){
			leftImageIv.setImageResource(R.drawable.ic_night);
			nightBoolean=true;	
		}else {
			leftImageIv.setImageResource(R.drawable.ic_sun);
			nightBoolean=false;
		}
		return nightBoolean;
	}

	/**
	 * A new popup is built on every call. Each of its three rows writes its index, updates the
	 * label, broadcasts the change and dismisses the popup.
	 */
	public void showChangeCollectPop(){
		changeCollectPw=null;
		View view = getLayoutInflater().inflate(R.layout.popup_collect_view, null);
		changeCollectPw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);//创建popUpwindow
		// A background drawable is set so that outside touches dismiss the focusable popup.
		changeCollectPw.setBackgroundDrawable(new BitmapDrawable());
		changeCollectPw.setFocusable(true);
		changeCollectPw.setOutsideTouchable(true);
		changeCollectPw.showAsDropDown(middleTopLayout, 0, 0);
		RelativeLayout layoutSun=   (RelativeLayout)view.findViewById(R.id.popup_night_layout01);
		layoutSun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pref.edit().putInt(Constant.PREF_COLLECT_SHOW, 0).commit();
				middleCollectTopTv.setText(collectTopMiddle[0]);
				sendChangeCollectShow(0);
				changeCollectPw.dismiss();

			}
		});
		RelativeLayout layoutNight = (RelativeLayout)view.findViewById(R.id.popup_night_layout02);
		layoutNight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pref.edit().putInt(Constant.PREF_COLLECT_SHOW, 1).commit();
				sendChangeCollectShow(1);
				middleCollectTopTv.setText(collectTopMiddle[1]);
				changeCollectPw.dismiss();
			}
		});
		RelativeLayout layout03=   (RelativeLayout)view.findViewById(R.id.popup_night_layout03);
		layout03.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pref.edit().putInt(Constant.PREF_COLLECT_SHOW, 2).commit();
				sendChangeCollectShow(2);
				middleCollectTopTv.setText(collectTopMiddle[2]);
				changeCollectPw.dismiss();
			}
		});

		ImageView ivSelect01=(ImageView) view.findViewById(R.id.popup_night_select01);
		ImageView ivSelect02=(ImageView) view.findViewById(R.id.popup_night_select02);
		ImageView ivSelect03=(ImageView) view.findViewById(R.id.popup_night_select03);
		// The check mark follows the stored value; any value other than 0 or 1 marks the third
		// row.
		int collectShow= pref.getInt(Constant.PREF_COLLECT_SHOW, 0);
		if (collectShow==0){
			ivSelect01.setVisibility(View.VISIBLE);
		}else if (collectShow==1){
			ivSelect02.setVisibility(View.VISIBLE);
		}else {
			ivSelect03.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The intent carries no extras, so receivers learn the selected index only from the
	 * PREF_COLLECT_SHOW value written just before.
	 */
	public void sendChangeCollectShow(int collectShow){
		Intent intent = new Intent();
		intent.setAction("change_collect_show");
		sendBroadcast(intent);
	}
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	// 重写onClick事件
	@Override
	public void onClick(View v) {
		// Clears the previous child's view first, so exactly one child's decor view fills the
		// container.
		container.removeAllViews();// 首先清空容器
		switch (v.getId()) {
			case R.id.base_bar_main_layout:
				topBarTextView.setText("零基础");
				pageIndex=0;
				changePreBottomBc(pageIndex);
				bar_main_layout.setBackgroundDrawable(getSelectColorDrawable());
				// LocalActivityManager keys each child by its id string ("main", "chu", "middle",
				// "collect" or "about"), and its decor view is added to the container.
				container.addView(getLocalActivityManager().startActivity("main", new Intent(this, ZeroActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
				break;
			case R.id.base_bar_chu_layout:
				topBarTextView.setText("初级阶段");
				chuNewTag.setVisibility(View.GONE);
				pageIndex=1;
				changePreBottomBc(pageIndex);
				bar_chu_layout.setBackgroundDrawable(getSelectColorDrawable());
				container.addView(getLocalActivityManager().startActivity("chu", new Intent(this, ChuActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
				break;
			case R.id.base_bar_middle_layout:
				topBarTextView.setText("巩固阶段");
				pageIndex=2;
				changePreBottomBc(pageIndex);
				bar_middle_layout.setBackgroundDrawable(getSelectColorDrawable());
				container.addView(getLocalActivityManager().startActivity("middle", new Intent(this, GongActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
				break;
			case R.id.base_bar_collect_layout:
				topBarTextView.setText("收  藏");
				pageIndex=3;
				changePreBottomBc(pageIndex);
				bar_collect_layout.setBackgroundDrawable(getSelectColorDrawable());
				container.addView(getLocalActivityManager().startActivity("collect", new Intent(this, CollectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
				break;
			case R.id.base_bar_more_layout:
				topBarTextView.setText("更  多");
				moreNewTag.setVisibility(View.GONE);
				pageIndex=4;
				changePreBottomBc(pageIndex);
				bar_more_layout.setBackgroundDrawable(getSelectColorDrawable());
				container.addView(getLocalActivityManager().startActivity("about", new Intent(this, MoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
				break;
		}
	}
	/**选中菜单项的高亮背景
	 * 避免重复创建对象，所以这里进行判断
	 * @return
	 */
	public ColorDrawable getSelectColorDrawable(){
		if(selectColorDrawable==null){
			selectColorDrawable = new ColorDrawable(getResources().getColor(R.color.bg_color_main_bottom_select));
		}
		return  selectColorDrawable;
	}



	/**
	 * A back-key press opens a confirm dialog instead of closing the screen; only the dialog's
	 * confirm button finishes the activity.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			new BuilderDialog(mContext){
				@Override
				public void positiveDo(Dialog dialog) {
					dialog.cancel();
					finish();
				}
			}.show("提示","确定要退出程序吗？"," 确  定 "," 取  消 ",true);

		}
		// Returns true for every key event, so none reaches the default dispatch.
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();

	}


	/**
	 * preFocusIndex starts at 0, so the first call clears the first tab's background before that
	 * tab is highlighted again.
	 */
	public void changePreBottomBc(int preIndex) {
		middleTopLayout.setVisibility(View.GONE);
		topBarTextView.setVisibility(View.VISIBLE);
		// Only the collect tab (3) swaps the title text for the collection-type selector.
		if(preIndex==3){
			middleTopLayout.setVisibility(View.VISIBLE);
			topBarTextView.setVisibility(View.GONE);
		}
		switch (preFocusIndex) {
			case 0:
				bar_main_layout.setBackgroundDrawable(null);
				break;
			case 1:
				bar_chu_layout.setBackgroundDrawable(null);
				break;
			case 2:
				bar_middle_layout.setBackgroundDrawable(null);
				break;
			case 3:
				bar_collect_layout.setBackgroundDrawable(null);
				break;
			case 4:
				bar_more_layout.setBackgroundDrawable(null);
				break;
		}
		// Recording the new index lets the next call clear this tab's highlight.
		preFocusIndex=preIndex;
	}

	/**
	 * Called on the init worker thread. It copies a raw resource to fileName once, and every
	 * exception is caught and dropped.
	 */
	public void moveFileToStorage(String fileName,int resId){
		try{
			File file= new File(fileName);
			if(file.exists()){
				return;
			}
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(
						new FileOutputStream(file, false));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
			// LEN is 102400 bytes, so each read moves up to 100 KB.
			byte[] buffer = new byte[LEN];
			InputStream in = getResources().openRawResource(resId);
			try {
				int i;
				while ((i = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, i);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				file.delete(); // a truncated copy would be taken as whole on the next start
			}
			try {
				// Bytes still in the buffer reach the file on close.
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch (Exception e){

		}

	}
	/**
	 * 1024 * 100 = 102400 bytes.
	 */
	private static  final int LEN=1024*100;


	public void changeTopBarText(int index) {

	}




	/**
	 * Releases the wake lock taken during setup; releaseWakeLock does nothing if the lock was
	 * never acquired.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeLock(); //释放
	
	}


}
