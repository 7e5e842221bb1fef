/*
 * Plays a textbook unit's audio while showing its timed text as a scrolling, highlighted list,
 * with two pages per unit (book text and word list) inside a ViewFlipper. The Intent supplies
 * parallel term, unit and name arrays, audio path prefixes and raw resource bases. listIndex,
 * termIndex, unitIndex and flipperIndex together pick the audio file and the text resource.
 * changeFlipper points the PlayerHandler at the file and loads the lines on a worker thread,
 * myHandler swaps the lists in on the main thread, and refreshView binds the shared adapter and
 * may start playback. Progress messages move the highlight, completion messages pick the next page
 * or unit, and a favourites database records units.
 */
package com.dormerel.adultzero.second;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyDataBaseHelper;
import com.dormerel.adultzero.model.UnitModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BooksPlayerActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Message codes posted by the loader threads in changeFlipper. The BOOK pair is used when the
	 * playui preference selects the book layout and the WORD pair otherwise; 01 fills the page 0
	 * lists and 02 fills the page 1 lists.
	 */
	private static final int MSG_LOAD_DATA_UI_BOOK01 = 200;
	private static final int MSG_LOAD_DATA_UI_BOOK02 = 201;
	private static final int MSG_LOAD_DATA_UI_WORD01 = 202;
	private static final int MSG_LOAD_DATA_UI_WORD02 = 203;
	
	/**
	 * Full audio path of the page now shown: the book or word prefix from the Intent plus the
	 * suffix from getFilePathHouStr. startPlayerService hands it to mPlayerHandler, so it must be
	 * assigned before that call.
	 */
	private String filePath;
	
	private String qian_bookPath;
	private String qian_wordPath;
	
	/**
	 * Per-term base raw resource ids. A unit's resource is the term's base plus unitIndex, so each
	 * term's unit resources need consecutive ids.
	 */
	private int[] rawBookId_array;
	private int[] rawWordId_array;
	
	private int rawBookId;  	//原始id
	private int rawWordId;		//原始id
	
	/**
	 * timeList01 and dataList01 back page 0, and the 02 pair backs page 1. Entries pair up by
	 * position, with start times in milliseconds. The handler replaces these references with
	 * freshly loaded lists rather than changing them in place.
	 */
	private ArrayList<Integer> timeList01;			//保存时间列表
	private ArrayList<Integer> timeList02;
	private ArrayList<String> dataList02;			//保存课文或单词列表
	private ArrayList<String> dataList01;			//保存课文或单词列表
	
	private WordsListAdapter listAdapter;
	
	private ViewFlipper flipper;
	private PlayerHandler mPlayerHandler;
	private MyPlaySeekbar seekbar;
	
	private ListView mListView;
	private ImageView bottomNightIv;
	private View contentLayoutView;	//全局布局
	
	/**
	 * Added to termIndex to form the term key used by every favourites query, insert and delete,
	 * together with unitIndex.
	 */
	private int term_add_value;
	
	/**
	 * listIndex is a position in the parallel arrays from the Intent. initView, next and pre
	 * always re-read termIndex and unitIndex at that position.
	 */
	private int termIndex;
	private int unitIndex;
	private int listIndex;

	private int curPlayIndex;	//当前播放的列表Index
	
	private MyDataBaseHelper dbHelper;
	private PhoneListener phoneListener;

	private String[] unitName_array;
	private int[] unitIndex_array;
	private int[] termIndex_array;
	
	private ImageView operateBtn;	//播放按钮
	private Button toWordsBtn;		//顶部的单词按钮
	private Button toTextBtn;		//顶部的课文按钮
	
	private ImageView collectBtn;	//收藏图标
	
	private TextView topMenuTv01; //顶部tv，两个tv
	private TextView topMenuTv02;
	private ImageView topLine01; //顶部线，两个
	private ImageView topLine02;
	
	private boolean enterFromCollect = false;	//是否是从收藏列表进入的
	
	private int fontSize; 		//字体和大小配置
	private Typeface typeface;
	private boolean collected;	//是否已经收藏
	/**
	 * Holds only 0 or 1, because toPage01 and toPage02 refuse to step past these. It decides which
	 * list pair, which flipper child and which path prefix are active.
	 */
	private int flipperIndex;	//流动的index
	/**
	 * When true, refreshView starts playback as soon as a page's data arrives. next and pre force
	 * it to true.
	 */
	private boolean autoPlay;	//是否自动播放
	private boolean dialogPlay = false;	//打开弹窗的时候是否正在播放
	private boolean night;		//是否是夜间模式
	
	Drawable lineDrawable = null;
	Drawable progressDrawable = null;
	private int normalTextColor;
	private int selectTextColor;
	private int tabNormalTextColor;
	private int tabSelectTextColor; 
	private int tabSelectBgColor;
	private int topmenuSelectLineColor;

	private TextView[] topMenuTvArray = new TextView[2];
	private ImageView[] topLineArray = new ImageView[2];

	/**
	 * The playui value captured when the settings dialog opens. The OK handler compares against it
	 * to tell whether the layout choice changed.
	 */
	private int playUiValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		Log.v("info", "play activity create");

		
		// initView must run first, because it reads the Intent and builds the player handler and
		// lists that changeFlipper relies on.
		initView();
		
		//检查是否要切换界面
		if(pref.getInt("playui", 0)==Constant.PLAY_UI_WORD && pref.getInt("playstyle", 0)==Constant.PLAY_STYLE_LISTEN_ONLY_BOOK) {
			// With the word-first layout and the book-only listening style, the book text sits on
			// page 1, so the activity jumps straight there. toPage02 calls changeFlipper itself,
			// so only one load starts.
			toPage02(true);
		}else {
			changeFlipper(false);
		}
	}
	
	//初始化控件
	public void initView() {

		// Makes the first startPlayerService call initialise the player rather than switch its
		// source.
		isCreate = true;
		
		// Keeping the screen on and listening for call state are best-effort. Any failure is
		// swallowed, so the player still opens, just without pausing on incoming calls.
		try {
			//保持屏幕常亮
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	                   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		  	phoneListener = new PhoneListener();
		  	tm.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE); 
		}catch(Exception e) {
		}
		dbHelper = new MyDataBaseHelper();
		
		// Starts with empty lists so the adapter and the progress code have something to size
		// before the first load arrives.
		timeList01 = new ArrayList<Integer>();
		timeList02 = new ArrayList<Integer>();
		dataList02 = new ArrayList<String>();
		dataList01 = new ArrayList<String>();
		
		flipper = (ViewFlipper) findViewById(R.id.play_flipper);
		flipperIndex = 0;
		seekbar = (MyPlaySeekbar) findViewById(R.id.play_seekbar);
		
		//初始化handler
		mPlayerHandler = new PlayerHandler(BooksPlayerActivity.this,myHandler);
		
		// Must run before changeTopMenuBg, which reads the tab colours and the night flag set
		// here.
		setChangeNightStyle();
		
		topMenuTv01 = (TextView) findViewById(R.id.play_books_topmenu_tv01);
		topMenuTv02 = (TextView) findViewById(R.id.play_books_topmenu_tv02);
		
		topMenuTvArray[0] = topMenuTv01;
		topMenuTvArray[1] = topMenuTv02;
		
		topLine01 = (ImageView) findViewById(R.id.play_books_topmenu_select01);
		topLine02 = (ImageView) findViewById(R.id.play_books_topmenu_select02);
		
		topLineArray[0] = topLine01;
		topLineArray[1] = topLine02;
		
		for(int i=0;i<topMenuTvArray.length;i++) {
			topMenuTvArray[i].setOnClickListener(this);
		}
		
		//设置开关的左右tv
		if(pref.getInt("playui", 0)==Constant.PLAY_UI_WORD) {
			// The left tab names the content of page 0: words first in the word layout, text first
			// otherwise.
			topMenuTv01.setText("单词");
			topMenuTv02.setText("课文");
		}else {
			topMenuTv01.setText("课文");
			topMenuTv02.setText("单词");
		}
				
		changeTopMenuBg(0);
		
		//获取传递过来的数据
		Intent intent = BooksPlayerActivity.this.getIntent();
		// The extras are required. The arrays and listIndex below are used without checks, and
		// listIndex must be a valid position in termIndex_array, unitIndex_array and
		// unitName_array.
		Bundle bundle = intent.getExtras();
		
		termIndex_array = bundle.getIntArray("termIndex_array");
		unitIndex_array = bundle.getIntArray("unitIndex_array");
		
		listIndex = bundle.getInt("listIndex");
		termIndex = termIndex_array[listIndex];
		unitIndex = unitIndex_array[listIndex];
		
		unitName_array = bundle.getStringArray("unitNameArray");
		autoPlay = bundle.getBoolean("autoPlay");
		term_add_value = bundle.getInt("termAddValue");
		
		qian_bookPath = bundle.getString("bookMp3Path");
		qian_wordPath = bundle.getString("wordMp3Path");
		rawBookId_array = bundle.getIntArray("bookRawId_array");
		rawWordId_array = bundle.getIntArray("wordRawId_array");
		
		// For example, a base of 100 for this term and unitIndex 2 selects resource id 102.
		rawBookId = rawBookId_array[termIndex] + unitIndex;
		rawWordId = rawWordId_array[termIndex] + unitIndex;
		
		enterFromCollect = bundle.getBoolean("fromCollect");
		
		listAdapter = new WordsListAdapter();
		
		// The usage tip shows only once, because the flag is cleared right after it is shown.
		if(pref.getBoolean("firstPlay", true)) {
			showTipDialog(this.createStringFromRes(R.string.playtip),"我知道了");
			pref.edit().putBoolean("firstPlay", false).commit();
		}
		
		operateBtn = (ImageView) findViewById(R.id.play_playorpause_iv);
		toWordsBtn = (Button) findViewById(R.id.play_towords);
		toTextBtn = (Button) findViewById(R.id.play_totext);
		
		collectBtn = (ImageView) findViewById(R.id.play_collect_iv);
		
		findViewById(R.id.topbar_right_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.topbar_right_row).setVisibility(View.VISIBLE);
		
		// Starts in the paused look, with the button tagged "play" until playback begins.
		operateShowPlay();

		//设置是否收藏
		collected = getCollectState();
		operateShowCollect();
		
		setTopbarTitle(unitName_array[listIndex]);
		
		initButtonClickListener();
		
		changeFontAndSize();
		
	}
	
	private void operateShowCollect() {
		if(collected) {
			collectYes();
		}else {
			collectNo();
		}
	}
	
	/**
	 * Reads the night flag and picks every colour that changeTopMenuBg and the adapter use later.
	 * Any new list or tab colour therefore belongs in both branches.
	 */
	private void setChangeNightStyle() {
		night = night();
		
		contentLayoutView = findViewById(R.id.play_layout);
		bottomNightIv = (ImageView) findViewById(R.id.play_bottom_night_iv);
		
		TextView topbarContent = (TextView) findViewById(R.id.topbar_text);
				
		if(night) {
			Bitmap	b =BitmapFactory.decodeResource(getResources(), R.drawable.line_dark);
			lineDrawable = new  BitmapDrawable(b);
			
			normalTextColor = getResources().getColor(R.color.dark_normal_text_color);
			selectTextColor = getResources().getColor(R.color.dark_select_text_color);
			tabNormalTextColor = getResources().getColor(R.color.tab_normal_text_color_night);
			tabSelectTextColor = getResources().getColor(R.color.tab_select_text_color_night);
			tabSelectBgColor = getResources().getColor(R.color.tab_select_bg_color_night);
			topmenuSelectLineColor = getResources().getColor(R.color.tran);
			
			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
			
			topbarContent.setTextColor(getResources().getColor(R.color.dark_select_text_color));
			
			bottomNightIv.setVisibility(View.VISIBLE);
		}else {
			Bitmap	b =BitmapFactory.decodeResource(getResources(), R.drawable.line);
			lineDrawable = new  BitmapDrawable(b);
			
			normalTextColor = getResources().getColor(R.color.dialog_title_txt_color);
			selectTextColor = getResources().getColor(R.color.textgreen);
			
			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.commonbg_color));
			
			tabNormalTextColor = getResources().getColor(R.color.tab_normal_text_color);
			tabSelectTextColor = getResources().getColor(R.color.tab_select_text_color); 
			tabSelectBgColor = getResources().getColor(R.color.tab_select_bg_color);
			topmenuSelectLineColor = getResources().getColor(R.color.tab_select_text_color);
			
			topbarContent.setTextColor(getResources().getColor(R.color.white));
			
			bottomNightIv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared file-name suffix: term 0, unit 5 gives "0_5.mp3".
	 */
	private String getFilePathHouStr() {
		return termIndex+"_" + unitIndex + ".mp3";
	}
	
	/**
	 * Starts the audio for the current page and loads its timed text on a new thread. Page content
	 * depends on both playui and flipperIndex: in the book layout page 0 is the book text and page
	 * 1 the words, and the other layout reverses this. The delay flag holds the result back 800
	 * ms, which next and pre use while their progress dialog is up.
	 */
	public void changeFlipper(final boolean delay) {
		
			//重新清空播放时的下标
			curPlayIndex = 0;
			
			if(pref.getInt("playui", 0)==Constant.PLAY_UI_BOOK) {
				//原界面
				if(flipperIndex==0) {
					filePath = qian_bookPath+getFilePathHouStr();
					
					startPlayerService();
					
					// Fresh local lists are filled off the main thread and only handed over inside
					// the message, so the adapter never sees a half-read list.
					new Thread(new Runnable() {

						@Override
						public void run() {
							ArrayList<Integer> timeList = new ArrayList<Integer>();
							ArrayList<String> dataList = new ArrayList<String>();
							loadBooksData(dataList, timeList);
							
							Bundle bundle = new Bundle();
							bundle.putIntegerArrayList("time", timeList);
							bundle.putStringArrayList("data", dataList);
							
							Message msg = new Message();
							msg.what = MSG_LOAD_DATA_UI_BOOK01;
							msg.setData(bundle);
							
							if(delay)
								myHandler.sendMessageDelayed(msg, 800);
							else
								myHandler.sendMessage(msg);
						}
					}).start();
					
				}else {
					filePath = qian_wordPath+getFilePathHouStr();
					
					startPlayerService();
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							ArrayList<Integer> timeList = new ArrayList<Integer>();
							ArrayList<String> dataList = new ArrayList<String>();
							loadWordsData(dataList, timeList);
							
							Bundle bundle = new Bundle();
							bundle.putIntegerArrayList("time", timeList);
							bundle.putStringArrayList("data", dataList);
							
							Message msg = new Message();
							msg.what = MSG_LOAD_DATA_UI_BOOK02;
							msg.setData(bundle);
							
							if(delay)
								myHandler.sendMessageDelayed(msg, 800);
							else
								myHandler.sendMessage(msg);
						}
					}).start();
				}
			}else {
				//新界面
				if(flipperIndex==0) {
					// In the word layout, page 0 is the word list.
					filePath = qian_wordPath+getFilePathHouStr();
					startPlayerService();
					
					new Thread(new Runnable() {

						@Override
						public void run() {
							ArrayList<Integer> timeList = new ArrayList<Integer>();
							ArrayList<String> dataList = new ArrayList<String>();
							loadWordsData(dataList, timeList);
							
							Bundle bundle = new Bundle();
							bundle.putIntegerArrayList("time", timeList);
							bundle.putStringArrayList("data", dataList);
							
							Message msg = new Message();
							msg.what = MSG_LOAD_DATA_UI_WORD01;
							msg.setData(bundle);
							
							if(delay)
								myHandler.sendMessageDelayed(msg, 800);
							else
								myHandler.sendMessage(msg);
						}
					}).start();
				}else {
					filePath = qian_bookPath+getFilePathHouStr();
					
					startPlayerService();
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							ArrayList<Integer> timeList = new ArrayList<Integer>();
							ArrayList<String> dataList = new ArrayList<String>();
							loadBooksData(dataList, timeList);
							
							Bundle bundle = new Bundle();
							bundle.putIntegerArrayList("time", timeList);
							bundle.putStringArrayList("data", dataList);
							
							Message msg = new Message();
							msg.what = MSG_LOAD_DATA_UI_WORD02;
							msg.setData(bundle);
							
							if(delay)
								myHandler.sendMessageDelayed(msg, 800);
							else
								myHandler.sendMessage(msg);
						}
					}).start();
				}
				
			}
				
	}

	
	/**
	 * One adapter serves both flipper children; getCount and getView read flipperIndex to pick the
	 * list.
	 */
	public void stuffFlipView(final ListView flipListView) {
		flipListView.setAdapter(listAdapter);
		initListListener(flipListView);
	}
	
	/**
	 * Tapping a row seeks to that row's start time in the active time list. Row positions match
	 * time positions because both lists are filled in the same loop.
	 */
	public void initListListener(ListView flipListView) {
		
		flipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(flipperIndex==0) {
					sendClickPlayerMessage(timeList01.get(position));
				}else {
					sendClickPlayerMessage(timeList02.get(position));
				}
			}
		});
		
	}
	
	
	public void initButtonClickListener() {
		operateBtn.setOnClickListener(this);
		toWordsBtn.setOnClickListener(this);
		toTextBtn.setOnClickListener(this);
		collectBtn.setOnClickListener(this);
		findViewById(R.id.play_pre_unit_iv).setOnClickListener(this);
		findViewById(R.id.play_next_unit_iv).setOnClickListener(this);
		findViewById(R.id.play_set_iv).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The top tabs and the bottom to-text and to-words buttons share one page switch, and
		// autoPlay carries over unchanged.
		switch (v.getId()) {
		case R.id.play_totext:
		case R.id.play_books_topmenu_tv01:
			toPage01(autoPlay);
			break;
		case R.id.play_towords:
		case R.id.play_books_topmenu_tv02:
			toPage02(autoPlay);
			break;
		case R.id.play_playorpause_iv:
			// The tag names what the button offers: "play" means playback is paused, so a tap
			// plays.
			if(operateBtn.getTag().toString().equals("play")) {
				sendPlayerMessage();
			}else {
				sendPauseMessage();
			}
			break;
		case R.id.play_collect_iv:	//收藏
			// The flag and icon change only when the database call reports success, so a failed
			// insert or delete leaves the state as it was.
			if(collected) {
				if(removeCollect()) {
					showToast("取消成功");
					collected = false;
					collectNo();
				}else {
					showToast("取消失败");
				}
			}else {
				if(addCollect()) {
					showToast("收藏成功");
					collected = true;
					collectYes();
				}else {
					showToast("收藏失败");
				}
			}
			break;
			
		case R.id.play_pre_unit_iv:	//上一个
			pre();
			break;
		case R.id.play_next_unit_iv:	//下一个
			next();
			break;
			
		case R.id.play_set_iv:	//设置菜单
			showPopupWindow();
			break;
		}
		
	}
	
	/**
	 * Moves to the following unit in the Intent's list; at the last position it only shows a
	 * toast. Otherwise it recomputes term, unit and resource ids, refreshes the favourite icon and
	 * title, resets to page 0, pauses, and reloads with the 800 ms delay. stopProgressDialog in
	 * the handler closes the dialog opened here.
	 */
	private void next() {
		if(listIndex==unitIndex_array.length-1) {
			showToast("已经是最后一个单元");
			return;
		}
		
		showProgressDialog("加载下一个单元，请稍候...");
		
		listIndex++;
		termIndex = termIndex_array[listIndex];
		unitIndex = unitIndex_array[listIndex];
		
		rawBookId = rawBookId_array[termIndex] + unitIndex;
		rawWordId = rawWordId_array[termIndex] + unitIndex;
		
		//设置是否收藏
		collected = getCollectState();
		operateShowCollect();
		
		//更改顶部数据
		setTopbarTitle(unitName_array[listIndex]);
		
		flipperIndex = 0;
		changeTopMenuBg(flipperIndex);
		
		toWordsBtn.setVisibility(View.VISIBLE);
		toTextBtn.setVisibility(View.INVISIBLE);
		
		// A unit switch always plays the new unit once it has loaded, whatever the earlier setting
		// was.
		autoPlay = true;
		sendPauseMessage();
		
		//加载数据
		if(pref.getInt("playui", 0)==Constant.PLAY_UI_WORD && pref.getInt("playstyle", 0)==Constant.PLAY_STYLE_LISTEN_ONLY_BOOK) {
			// Same start-page rule as onCreate.
			toPage02(true);
		}else {
			changeFlipper(true);
		}

	}
	
	/**
	 * Mirror of next, moving toward index 0; it also sets the right-moving flipper animation.
	 */
	private void pre() {
		if(listIndex==0) { 
			showToast("已经是第一个单元");
			return;
		}
		
		showProgressDialog("加载上一个单元，请稍候...");
		
		listIndex--;
		termIndex = termIndex_array[listIndex];
		unitIndex = unitIndex_array[listIndex];
		
		rawBookId = rawBookId_array[termIndex] + unitIndex;
		rawWordId = rawWordId_array[termIndex] + unitIndex;
		
		//设置是否收藏
		collected = getCollectState();
		operateShowCollect();
		
		//更改顶部数据
		setTopbarTitle(unitName_array[listIndex]);
		
		flipperIndex = 0;
		changeTopMenuBg(flipperIndex);
		
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
		
		toWordsBtn.setVisibility(View.VISIBLE);
		toTextBtn.setVisibility(View.INVISIBLE);
		
		autoPlay = true;
		sendPauseMessage();
		
		//加载数据
		if(pref.getInt("playui", 0)==Constant.PLAY_UI_WORD && pref.getInt("playstyle", 0)==Constant.PLAY_STYLE_LISTEN_ONLY_BOOK) {
			toPage02(true);
		}else {
			changeFlipper(true);
		}
	}
	
	/**
	 * Advances to page 1 only from page 0. It pauses first, then changeFlipper switches the player
	 * to the new file and reloads. The autoPlay argument decides whether refreshView resumes
	 * playback after loading.
	 */
	public void toPage02(boolean autoPlay) {
		if(flipperIndex==1) return;
		flipperIndex++;
		changeTopMenuBg(flipperIndex);
		
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_out));
		
		toWordsBtn.setVisibility(View.INVISIBLE);
		toTextBtn.setVisibility(View.VISIBLE);
		
		this.autoPlay = autoPlay;
		sendPauseMessage();
		
		changeFlipper(false);
			
	}
	
	public void toPage01(boolean autoPlay) {
		if(flipperIndex==0) return;
		flipperIndex--;
		changeTopMenuBg(flipperIndex);
		
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
		
		toWordsBtn.setVisibility(View.VISIBLE);
		toTextBtn.setVisibility(View.INVISIBLE);
		
		this.autoPlay = autoPlay;
		sendPauseMessage();
		
		changeFlipper(false);
			
	}
	
	/**
	 * Resets both tabs to the normal look, then highlights the one at index (0 or 1). Day mode
	 * marks the selection with a drawable; night mode uses a flat colour.
	 */
	public void changeTopMenuBg(int index) {
		for(int i=0;i<topMenuTvArray.length;i++) {
			topMenuTvArray[i].setBackgroundColor(getResources().getColor(R.color.transparent));
			
			topMenuTvArray[i].setBackgroundDrawable(null);//设置背景为空
			
			topMenuTvArray[i].setTextColor(tabNormalTextColor);
			topLineArray[i].setVisibility(View.INVISIBLE);
		}
		
		if(!night) {
			topMenuTvArray[index].setBackgroundResource(R.drawable.bg_tran_seekbar_select);
		}else {
			topMenuTvArray[index].setBackgroundColor(tabSelectBgColor);
			
		}
		
		topMenuTvArray[index].setTextColor(tabSelectTextColor);
		topLineArray[index].setVisibility(View.VISIBLE);
		topLineArray[index].setBackgroundColor(topmenuSelectLineColor);
	}
	
	/**
	 * Remembers whether audio was playing, pauses, and opens the settings dialog preset from
	 * preferences. OK writes the chosen font, size, listening style and layout back. A layout
	 * change only takes effect on reopening, so the activity finishes after the tip; otherwise the
	 * fonts are refreshed through the handler and playback resumes if it was on before.
	 */
	private void showPopupWindow() {
		if(operateBtn.getTag().toString().equals("play")) {
			dialogPlay = false;
		}else {
			dialogPlay = true;
		}
		
		sendPauseMessage();
		
		final View view = getLayoutInflater().inflate(R.layout.dialog_playset, null);
		final android.app.Dialog dialog = new android.app.Dialog(mContext,R.style.commondialog);
		
		Button okBtn = (Button)view.findViewById(R.id.playdialog_ok);
		Button cancelBtn = (Button)view.findViewById(R.id.playdialog_cancel);
		
		//设置字体默认值
		RadioButton fontRadioButton;
		int fontValue = pref.getInt("textfont", 0);
		// Any stored font value other than 0 or 1 selects the third choice, matching
		// changeFontAndSize, where such values mean the default typeface.
		if(fontValue == 0) {
			fontRadioButton = (RadioButton) view.findViewById(R.id.playdialog_font01);
		}else if(fontValue==1){
			fontRadioButton = (RadioButton) view.findViewById(R.id.playdialog_font02);
		}else {
			fontRadioButton = (RadioButton) view.findViewById(R.id.playdialog_font03);
		}
		fontRadioButton.setChecked(true);
		
		//设置大小默认值
		RadioButton radioButton;
		int textSize = pref.getInt("textsize_new02", Constant.FONT_SIZE_MIDDLE);	
		// A size matching none of the first three constants selects the fourth option.
		if(textSize == Constant.FONT_SIZE_SMALL) {
			radioButton = (RadioButton) view.findViewById(R.id.playdialog_size01);
		}else if(textSize==Constant.FONT_SIZE_MIDDLE){
			radioButton = (RadioButton) view.findViewById(R.id.playdialog_size02);
		}else if(textSize==Constant.FONT_SIZE_LARGE){
			radioButton = (RadioButton) view.findViewById(R.id.playdialog_size03);
		}else {
			radioButton = (RadioButton) view.findViewById(R.id.playdialog_size04);
		}
		radioButton.setChecked(true);
		
		//设置听写模式默认值
		RadioButton playRadioButton;
		int listenerType = pref.getInt("playstyle", 0);
		if(listenerType==Constant.PLAY_STYLE_LEARN) {
			playRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play01);
		}else if(listenerType == Constant.PLAY_STYLE_LISTEN_NORMAL){
			playRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play02);
		}else if(listenerType == Constant.PLAY_STYLE_LISTEN_ONLY_BOOK){
			playRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play03);
		}else {
			playRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play04);
		}
		playRadioButton.setChecked(true);
		
		//设置界面布局默认值
		RadioButton uiRadioButton;
		playUiValue = pref.getInt("playui", 0);
		if(playUiValue==Constant.PLAY_UI_BOOK) {
			uiRadioButton = (RadioButton) view.findViewById(R.id.playdialog_ui01);
		}else {
			uiRadioButton = (RadioButton) view.findViewById(R.id.playdialog_ui02);
		}
		uiRadioButton.setChecked(true);
		
		//确定按钮监听事件
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A restart is assumed needed until the layout choice proves unchanged; having no
				// layout selection at all also counts as unchanged.
				boolean needResart = true;
				
				RadioGroup fontGroup = (RadioGroup) view.findViewById(R.id.playdialog_rg_font);
				int fontRes = fontGroup.getCheckedRadioButtonId();
				switch (fontRes) {
				case R.id.playdialog_font01:
					pref.edit().putInt("textfont", 0).commit();
					break;
					
				case R.id.playdialog_font02:
					pref.edit().putInt("textfont", 1).commit();
					break;
				case R.id.playdialog_font03:
					pref.edit().putInt("textfont", 2).commit();
					break;
				}
				
				RadioGroup sizeGroup = (RadioGroup) view.findViewById(R.id.playdialog_rg_size);
				int res = sizeGroup.getCheckedRadioButtonId();
				switch (res) {
				case R.id.playdialog_size01:
					pref.edit().putInt("textsize_new02", Constant.FONT_SIZE_SMALL).commit();
					break;
					
				case R.id.playdialog_size02:
					pref.edit().putInt("textsize_new02", Constant.FONT_SIZE_MIDDLE).commit();
					break;
				case R.id.playdialog_size03:
					pref.edit().putInt("textsize_new02", Constant.FONT_SIZE_LARGE).commit();
					break;
				case R.id.playdialog_size04:
					pref.edit().putInt("textsize_new02", Constant.FONT_SIZE_TOO_BIG).commit();
					break;
				}

				RadioGroup playGroup = (RadioGroup) view.findViewById(R.id.playdialog_rg_play);
				int playRes = playGroup.getCheckedRadioButtonId();
				switch (playRes) {
				case R.id.playdialog_play01:
					showLearn();
					pref.edit().putInt("playstyle", Constant.PLAY_STYLE_LEARN).commit();
					break;
				case R.id.playdialog_play02:
					showListener();
					pref.edit().putInt("playstyle", Constant.PLAY_STYLE_LISTEN_NORMAL).commit();// 连续读书，然后跳转
					break;
				case R.id.playdialog_play03:
					showListener();
					pref.edit().putInt("playstyle", Constant.PLAY_STYLE_LISTEN_ONLY_BOOK).commit();
					break;
				case R.id.playdialog_play04:
					showListener();
					pref.edit().putInt("playstyle", Constant.PLAY_STYLE_LISTEN_LOOP).commit();
					break;
				}
				
				RadioGroup uiGroup = (RadioGroup) view.findViewById(R.id.playdialog_rg_ui);
				int uiRes = uiGroup.getCheckedRadioButtonId();

				switch (uiRes) {
				case R.id.playdialog_ui01:
					pref.edit().putInt("playui", Constant.PLAY_UI_BOOK).commit();
					if(playUiValue == Constant.PLAY_UI_BOOK) {
						needResart = false;
					}
					break;
					
				case R.id.playdialog_ui02:
					pref.edit().putInt("playui", Constant.PLAY_UI_WORD).commit();
					if(playUiValue == Constant.PLAY_UI_WORD) {
						needResart = false;
					}
					break;
					
				default:
					needResart = false;
					break;
				}
				
				dialog.cancel();
				
				if(needResart) {
					new BuilderDialog(BooksPlayerActivity.this){
						@Override
						public void positiveDo(Dialog dialog) {
							BooksPlayerActivity.this.finish();
						}
					}.showTipDialogListener("布局切换成功，重新进入本界面后生效", "确定");
				}else {
					// Posting MSG_CHANGE_FONTANDSIZE reloads the typeface and size and redraws the
					// list.
					myHandler.sendEmptyMessage(MSG_CHANGE_FONTANDSIZE);
				}
				
				// Playback resumes only when the screen stays open and audio was playing when the
				// dialog opened.
				if(!needResart && dialogPlay) {
					sendPlayerMessage();
				}
				
			}
		});
		
		//取消按钮监听事件
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				if(dialogPlay) {
					sendPlayerMessage();
				}
				
			}
		});
		
		dialog.setContentView(view);
		dialog.show();
		
	}
	
	/**
	 * Shows the pause look and seeks to the row's time. Negative times come from timeToMsec's 300
	 * ms shift on a 00:00.00 tag and are raised to 0.
	 */
	public void sendClickPlayerMessage(int curProgress) {
		operateShowPause();
		
		if(curProgress<0) {
			curProgress = 0;
		}
		mPlayerHandler.clickItemPlay(curProgress);
	}
	
	public void sendPauseMessage() {
		// Guards against calls made before initView has built the handler.
		if(mPlayerHandler == null) return;
		operateShowPlay();
		
		mPlayerHandler.pause();
	}
	
	public void sendPlayerMessage() {
		operateShowPause();
		
		mPlayerHandler.play();
	}
	
	public void sendChangeSourceMessage() {
		mPlayerHandler.changePlaySource(filePath);
	}
	
	private boolean isCreate = true;
	/**
	 * Initialises the player once per activity and afterwards only swaps its source.
	 */
	public void startPlayerService() {
		if(isCreate) {
			mPlayerHandler.initData(filePath);
		}else {
			mPlayerHandler.changePlaySource(filePath);
		}
		
		isCreate = false;
	}
	
	public void operateShowPlay() {
		operateBtn.setTag("play");
		operateBtn.setImageResource(R.drawable.btn_play_selector);
	}
	
	public void operateShowPause() {
		operateBtn.setTag("pause");
		operateBtn.setImageResource(R.drawable.btn_pause_selector);
	}
	
	public void collectYes() {
		collectBtn.setImageResource(R.drawable.ic_play_collect_yes);
	}
	
	public void collectNo() {
		collectBtn.setImageResource(R.drawable.ic_play_collect_no);
	}
	
	/**
	 * Opens and closes the database around a single query. The key is term_add_value plus
	 * termIndex, together with unitIndex.
	 */
	public boolean getCollectState() {
		dbHelper.open(mContext);
		
		boolean res = dbHelper.queryHaveData(term_add_value+termIndex, unitIndex);
		
		dbHelper.close();
		
		return res;
	}
		
	public boolean addCollect() {
		dbHelper.open(mContext);
		
		boolean res;
		
		UnitModel model = new UnitModel();
		model.setTermIndex(term_add_value+termIndex);
		model.setUnitIndex(unitIndex);
		model.setUnitName(unitName_array[listIndex]);
		
		long resCode = dbHelper.insertData(model);
		
		// An insert result of -1 counts as failure; any other row id counts as success.
		if(resCode == -1) {
			res = false;
		}else {
			res = true;
		}
		
		dbHelper.close();
		
		return res;
	}
	
	public boolean removeCollect() {
		dbHelper.open(mContext);
		
		boolean res;
		
		res = dbHelper.deleteData(term_add_value+termIndex, unitIndex);
		dbHelper.close();
		return res;
	}
	
	private static final int MSG_CHANGE_FONTANDSIZE = 8;		//调整字体和大小
	
	//处理消息
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread. It swaps in loaded lists, follows playback progress to
			// highlight and scroll the current line, and decides what follows when a track
			// finishes.
			switch (msg.what) {
			case MSG_LOAD_DATA_UI_BOOK01:
				stopProgressDialog();
				
				Bundle bundle = msg.getData();
				if(bundle!=null) {
					dataList01 = bundle.getStringArrayList("data");
					timeList01 = bundle.getIntegerArrayList("time");
				}
				// The seek bar range is the last line's start plus 10 s, so a last line at 95 000
				// ms gives a max of 105 000. An empty load leaves the previous range in place.
				if(dataList01.size()>0) {
					seekbar.setMax(timeList01.get(timeList01.size()-1)+10000);//设置播放进度条的最大刻度为文件总时长
					seekbar.setProgress(0);
				}
				refreshView();
				
				break;
			case MSG_LOAD_DATA_UI_BOOK02:
				stopProgressDialog();
				
				Bundle bundle2 = msg.getData();
				if(bundle2!=null) {
					dataList02 = bundle2.getStringArrayList("data");
					timeList02 = bundle2.getIntegerArrayList("time");
				}
				if(dataList02.size()>0) {
					seekbar.setMax(timeList02.get(timeList02.size()-1)+10000);//设置播放进度条的最大刻度为文件总时长
					seekbar.setProgress(0);
				}
				refreshView();
				
				break;
				
			case MSG_LOAD_DATA_UI_WORD01:
				stopProgressDialog();
				
				Bundle bundle3 = msg.getData();
				if(bundle3!=null) {
					dataList01 = bundle3.getStringArrayList("data");
					timeList01 = bundle3.getIntegerArrayList("time");
				}
				if(dataList01.size()>0) {
					seekbar.setMax(timeList01.get(timeList01.size()-1)+10000);//设置播放进度条的最大刻度为文件总时长
					seekbar.setProgress(0);
				}
				refreshView();
				
				break;
			case MSG_LOAD_DATA_UI_WORD02:
				stopProgressDialog();
				
				Bundle bundle4 = msg.getData();
				if(bundle4!=null) {
					dataList02 = bundle4.getStringArrayList("data");
					timeList02 = bundle4.getIntegerArrayList("time");
				}
				if(dataList02.size()>0) {
					seekbar.setMax(timeList02.get(timeList02.size()-1)+10000);//设置播放进度条的最大刻度为文件总时长
					seekbar.setProgress(0);
				}
				refreshView();
				
				break;
				
			case Constant.MSG_MEDIA_CUR:	//更新播放进度
				int curProgress = (Integer) msg.obj;
				seekbar.setProgress(curProgress);
				
				ArrayList<Integer> timeList;
				if(flipperIndex==0) {
					timeList = timeList01;
				}else {
					timeList = timeList02;
				}
				
				// Every line whose start lies 0 to 1000 ms before the position matches, and the
				// last match becomes curPlayIndex. At 33 500 ms, for example, a line starting at
				// 33 090 ms (offset 410) is highlighted. When that line is the last visible one,
				// the list scrolls four rows further.
				for (int i = 0; i < timeList.size(); i++) {
					long offset = curProgress - timeList.get(i);
					
					if(offset>=0 && offset <=1000) {
						curPlayIndex = i;
						
						listAdapter.notifyDataSetChanged();
						
						if(curPlayIndex == mListView.getLastVisiblePosition()) {
							mListView.smoothScrollToPosition(curPlayIndex + 4);
						}
					}
				}
				break;
			case Constant.MSG_MEDIA_COMPLETE:	//播放完成
				// Normal style plays page 1 after page 0, and moves to the next unit after page 1.
				// Book-only style steps from the word page to the book page in the word layout,
				// and otherwise moves to the next unit. Learn style just stops. Any other style
				// alternates between the two pages.
				int playStyle = pref.getInt("playstyle", 0);
				if(playStyle==Constant.PLAY_STYLE_LISTEN_NORMAL) {
					if(flipperIndex==0) {
						//播放完毕后切换到下一页播放
						toPage02(true);
					}else {
						//播放完毕后自动切换到下一个单元
						operateShowPlay();
						next();
					}
				}else if(playStyle==Constant.PLAY_STYLE_LISTEN_ONLY_BOOK) {
					if(flipperIndex==0 && pref.getInt("playui", 0)==Constant.PLAY_UI_WORD) {
						toPage02(true);
					}else {
						operateShowPlay();
						next();
					}
				}else if(playStyle==Constant.PLAY_STYLE_LEARN) {
					operateShowPlay();
				}else {
					if(flipperIndex==0) {
						toPage02(true);
					}else {
						toPage01(true);
					}
				}
				break;
			case MSG_CHANGE_FONTANDSIZE:
				changeFontAndSize();
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Binds the shared adapter to the flipper child for the current page, shows that child, and
	 * starts playback when autoPlay is set. It runs after each load, so the click listener is
	 * re-attached each time.
	 */
	public void refreshView() {
		if(listAdapter!=null) {
			listAdapter.notifyDataSetChanged();
		}
		mListView = (ListView) flipper.getChildAt(flipperIndex%2);
		mListView.setDivider(lineDrawable);
		stuffFlipView(mListView);
		flipper.setDisplayedChild(flipperIndex%2);
		listAdapter.notifyDataSetChanged();
		
		if(autoPlay) {
			sendPlayerMessage();
		}
	}
	
	/**
	 * Only the values 0 and 1 load asset fonts; any other value sets a null typeface, and TextView
	 * then uses its default. getView applies the size as scaled pixels through setTextSize(float).
	 */
	public void changeFontAndSize() {
		
		int fontValue = pref.getInt("textfont", 0);
		//获取字体样式
		if(fontValue == 0) {
			//正常体
			typeface = Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
		}else if(fontValue == 1){
			//艺术体
			typeface = Typeface.createFromAsset(getAssets(), "font/genar.TTF"); //艺术化字体
		}else {
			//默认字体
			typeface = null;
		}
		
		//获取textSize
		fontSize = pref.getInt("textsize_new02", Constant.FONT_SIZE_MIDDLE);
	}
	
	/**
	 * getItem returns null and getItemId returns 0, so rows are only available through getView.
	 */
	class WordsListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(flipperIndex==0) {
				return dataList01.size();
			}else {
				return dataList02.size();
			}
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
			// Rows are recycled, so typeface, size and colour are set on every call rather than
			// kept from the row's previous use.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_play, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.item_textview);
			
			textView.setTypeface(typeface);
			textView.setTextSize(fontSize);
			if(position==curPlayIndex) {
				textView.setTextColor(selectTextColor);
			}else{
				textView.setTextColor(normalTextColor);
			}
			
			String showData;
			if(flipperIndex==0) {
				showData = dataList01.get(position);
			}else {
				showData = dataList02.get(position);
			}
			
			textView.setText(formatShowText(showData));
			
			return convertView;
		}
	}
	
	/**
	 * Reads the current text resource line by line. Each line is first passed through
	 * removeSecret; then a leading [mm:ss.xx] tag becomes the time and the rest becomes the text.
	 * A line without brackets keeps all its text and gets time 00:00.00. For example,
	 * "[00:33.39]Hello" yields "Hello" at 33 090 ms.
	 */
	public void loadBooksData(ArrayList<String> dataList,ArrayList<Integer> timeList) {
		
		try {
			// Short pause before reading; an interrupt is only logged and the load continues.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(dataList!=null) {
			dataList.clear();
		}
		if(timeList!=null) {
			timeList.clear();
		}
		
		// rawBookId is read when the thread runs, so it reflects the unit that is current at that
		// moment.
		InputStream is = getResources().openRawResource(rawBookId);
		
		InputStreamReader inputReader = null;
		try {
			inputReader = new InputStreamReader(is,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BufferedReader bufferedReader = new BufferedReader(inputReader);
		String line;
		
		try {
			while ((line = bufferedReader.readLine()) != null) {
				line = removeSecret(line);
	
				String time = "00:00.00";
				String content = "";
				
				// Only the first '[' and first ']' are used, so any later tags stay in the text.
				int time_start = line.indexOf("[");
				int time_end = line.indexOf("]");
				
				if (time_start != -1 && time_end != -1) {
					time = line.substring(time_start + 1, time_end);
					content = line.substring(time_end + 1);
				}else {
					content = line;
				}
				
				dataList.add(content);
				timeList.add(timeToMsec(time));
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			bufferedReader.close();
			inputReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same parsing as loadBooksData, applied to the word resource rawWordId.
	 */
	public void loadWordsData(ArrayList<String> dataList,ArrayList<Integer> timeList) {
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(dataList!=null) {
			dataList.clear();
		}
		if(timeList!=null) {
			timeList.clear();
		}
		InputStream is = getResources().openRawResource(rawWordId);
		
		InputStreamReader inputReader = null;
		try {
			inputReader = new InputStreamReader(is,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BufferedReader bufferedReader = new BufferedReader(inputReader);
		
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				line = removeSecret(line);
	
				String time = "00:00.00";
				String content = "";
				
				int time_start = line.indexOf("[");
				int time_end = line.indexOf("]");
				
				if (time_start != -1 && time_end != -1) {
					time = line.substring(time_start + 1, time_end);
					content = line.substring(time_end + 1);
				}else {
					content = line;
				}
				
				dataList.add(content);
				timeList.add(timeToMsec(time));
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			bufferedReader.close();
			inputReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses mm:ss.xx, where xx is hundredths, and subtracts 300 ms so a line matches slightly
	 * before its tag time. "00:33.39" gives 0 + 33 000 + 390 - 300 = 33 090. The string needs a
	 * ':' before a '.' and numbers in each part, or substring or Integer.valueOf throws.
	 */
	public int timeToMsec(String time) {
		//00:33.39
		int minus_index =  time.indexOf(":");
		int dot_index = time.indexOf(".");
		
		String minus_str = time.substring(0, minus_index);
		String second_str = time.substring(minus_index+1, dot_index);
		String msec_str = time.substring(dot_index+1);
		
		return Integer.valueOf(minus_str)*60*1000+Integer.valueOf(second_str)*1000+Integer.valueOf(msec_str)*10-300;
	}
	
	public String formatShowText(String text) {
		return text;
	}
	
	//每个字符减一还原原文
	public String removeSecret(String secretStr) {
		// For example, 'b' becomes 'a'. A char of value 0 wraps to 0xFFFF through the char cast.
		StringBuffer resultBuf = new StringBuffer();
		char[] charArray = secretStr.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			char c = charArray[i];
			String resChar = (char) (c - 1) + "";
			resultBuf.append(resChar);
		}
		return resultBuf.toString();
	}
	
	/**
	 * Strings shorter than maxLength are returned whole. Longer ones keep maxLength - 2 chars plus
	 * "...", so ("abcdefgh", 6) gives "abcd...", one char longer than maxLength. maxLength must be
	 * at least 2 for that branch.
	 */
	public String clipString(String source,int maxLength) {
		
		if(source.length()<maxLength) {
			return source;
		}else {
			return source.substring(0,maxLength-2)+"...";
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	};
	
	@Override
	public void finish() {
		super.finish();
	};
	
	@Override
	protected void onDestroy() {
		// Releases the player and stops call-state callbacks before the activity is destroyed.
		if(mPlayerHandler!=null) {
			mPlayerHandler.destory();
		}
		if (phoneListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		myHandler.removeCallbacksAndMessages(null); // a unit still loading does not start on the closed screen
		super.onDestroy();
	}
	
	/**
	 * Turns "media.cur" broadcasts into a progress message plus one line-index message for each
	 * matching time. On "complete.mediaplay" it acts by listening style: normal moves to page 1
	 * and then to the next unit; book-only moves from the word page to the book page or else to
	 * the previous unit; other styles show the play button.
	 */
	class MediaReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("media.cur")) {
				Bundle bundle = intent.getExtras();
				int curTime = bundle.getInt("mediaCurPosition");
				Message msg_01 = new Message();
				msg_01.what = Constant.MSG_CURRENT_PLAY_PROGRESS;
				msg_01.obj = curTime;
				myHandler.sendMessage(msg_01);
				
				ArrayList<Integer> timeList;
				if(flipperIndex==0) {
					timeList = timeList01;
				}else {
					timeList = timeList02;
				}
				
				// Same 0 to 1000 ms window as the handler's progress case, but each match is
				// posted as its own message.
				for (int i = 0; i < timeList.size(); i++) {
					long offset = curTime - timeList.get(i);
					
					if(offset>=0 && offset <=1000) {
						//发送下一个更新消息
						Message msg = new Message();
						msg.obj = i;
						msg.what = Constant.MSG_CURRENT_MEDIAPLAY_LINE_INDEX;
						myHandler.sendMessage(msg);
					}
				}
			}
			
			intent.getAction().equals("complete.start.service");
			
			if(intent.getAction().equals("complete.mediaplay")) {
				int playStyle = pref.getInt("playstyle", 0);
				if(playStyle==Constant.PLAY_STYLE_LISTEN_NORMAL) {
					if(flipperIndex==0) {
						//播放完毕后切换到下一页播放
						toPage02(true);
					}else {
						//播放完毕后自动切换到下一个单元
						next();
					}
				}else if(playStyle==Constant.PLAY_STYLE_LISTEN_ONLY_BOOK) {
					if(flipperIndex==0 && pref.getInt("playui", 0)==Constant.PLAY_UI_WORD) {
						toPage02(true);
					}else {
						pre();
					}
				}else {
					operateShowPlay();
				}
				
			}
		}
		
	}
	/**
	 * Pauses only when a call rings; other call states are ignored, and nothing resumes playback
	 * after the call.
	 */
	private class PhoneListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state){
			case TelephonyManager.CALL_STATE_RINGING:
				sendPauseMessage();
				break;
			default:
				break;
			}
		}
		
	}
	
}
