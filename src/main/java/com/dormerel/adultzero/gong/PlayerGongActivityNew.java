/*
 * Runs a lyric-style audio player for one unit of a list of units, where a ViewFlipper holds two
 * ListView pages of timed text lines. The intent extras fix the unit list, and the current unit
 * picks a raw text resource and an mp3 path. changeFlipper starts or switches the audio through
 * PlayerHandler and parses the text on a worker thread into a (text, milliseconds) pair of lists.
 * It hands those to myHandler, which swaps them in on the UI thread, sizes the seekbar and binds
 * the visible page. Position updates then highlight and scroll to the line being spoken. Page
 * switches, unit steps and the settings dialog all pause playback before reloading or changing it.
 */
package com.dormerel.adultzero.gong;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyDataBaseHelper;
import com.dormerel.adultzero.model.UnitModel;
import com.dormerel.adultzero.second.MyPlaySeekbar;
import com.dormerel.adultzero.second.PlayerHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class PlayerGongActivityNew extends BaseActivity implements
		OnClickListener {

	/**
	 * Opened and closed around each single favourites query or change, never held open between
	 * calls.
	 */
	private MyDataBaseHelper dbHelper;
	private PhoneListener phoneListener;
	private ListView mListView;
	private ViewFlipper flipper ;
	/**
	 * Which flipper page is shown, 0 or 1; it also selects which data/time list pair the adapter,
	 * click handler and progress handler read.
	 */
	private int flipperIndex;

	private WordsListAdapter listAdapter;

	private int playUiValue;
	/**
	 * Row of the visible list currently highlighted, set from playback position updates and
	 * compared in getView.
	 */
	private int curPlayIndex;

	/**
	 * Added to termIndex to form the term key stored in and looked up from the favourites
	 * database.
	 */
	private int term_add_value;
	private String qian_bookPath;
	private String qian_wordPath;
	private int rawBookId;
	/**
	 * Per-term base raw resource ids; the id of a unit's text is the term's base plus unitIndex.
	 */
	private int[] rawBookId_array;
	
	
	private boolean enterFromCollect = false;

	private int  termIndex;
	private int[]  termIndex_array;
	private int  unitIndex;
	private int[]  unitIndex_array;
	private int  listIndex;
	private String[]  unitName_array;
	private  boolean autoPlay;

	/**
	 * Each dataList holds the lines for one page and its timeList holds, at the same index, the
	 * start time in milliseconds of that line.
	 */
	private ArrayList<String> dataList01;
	private ArrayList<String> dataList02;
	private ArrayList<Integer> timeList01;
	private ArrayList<Integer> timeList02;


	private int fontSize;
	private Typeface typeface;

	private View contentLayoutView;
	private int normalTextColor;
	private int selectTextColor;
	private  int  tabNormalTextColor;
	private  int  tabSelectTextColor;
	private  int  tabSelectBgColor;

	private  int  topmenuSelectLineColor;


	private String filePath;
	private PlayerHandler mPlayerHandler;

	private ImageView operateBtn,collectBtn;

	private MyPlaySeekbar seekbar;
	private boolean collected;
	private boolean dialogPlay = false;

	Drawable lineDrawable = null;
	Drawable progressDrawable = null;
	/**
	 * True until the first startPlayerService call, so the first load initialises the player and
	 * later loads only change its source.
	 */
	private boolean isCreate = true;

	/**
	 * what codes for the loaded-data messages; only the BOOK pair is sent by changeFlipper, and
	 * its choice follows flipperIndex.
	 */
	private final static int MSG_LOAD_DATA_UI_BOOK01 = 200;
	private final static int MSG_LOAD_DATA_UI_BOOK02 = 201;
	private final static int MSG_LOAD_DATA_UI_WORD01 = 202;
	private final static int MSG_LOAD_DATA_UI_WORD02 = 203;

	private ImageView bottomNightIv;
	private boolean night;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the base activity know which preference key holds this screen's play style.
		playStyleKey = "playstyle_gong";
		setContentView(R.layout.activity_play_gong);
		Log.v("info", "play activity create");

		initView();
		// Opens directly on the second page when both stored preferences match; the toPage02 call
		// loads data itself, so the else branch is needed only for the first page.
		if(pref.getInt("playui", 0) == Constant.PLAY_UI_WORD && pref.getInt("playstyle", 0) == Constant.PLAY_STYLE_LISTEN_ONLY_BOOK){
			toPage02(true);
		} else{
			changeFlipper();
		}
		
	}

	@SuppressWarnings("deprecation")
	public void initView() {
		// Set before anything can call startPlayerService, so the first load uses initData rather
		// than changePlaySource.
		isCreate = true;
		try {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
			TelephonyManager tManager = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
			phoneListener = new PhoneListener();
			// Pauses playback when the phone rings; any failure to reach the telephony service is
			// swallowed so the screen still opens.
			tManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
		}

		dbHelper = new MyDataBaseHelper();
		timeList01 = new ArrayList<Integer>();
		timeList02 = new ArrayList<Integer>();
		dataList02 = new ArrayList<String>();
		dataList01 = new ArrayList<String>();
		flipper = (ViewFlipper) findViewById(R.id.play_flipper);
		flipperIndex = 0;
		seekbar = (MyPlaySeekbar) findViewById(R.id.play_seekbar);

		// Needs myHandler, which is initialised as a field before onCreate runs, so player
		// callbacks reach the UI handler.
		mPlayerHandler = new PlayerHandler(this, myHandler);

		setChangeNightStyle();
		
		Bundle bundle = this.getIntent().getExtras();
		termIndex_array = bundle.getIntArray("termIndex_array");
		unitIndex_array = bundle.getIntArray("unitIndex_array");
		listIndex = bundle.getInt("listIndex");
		// listIndex must be a valid index into all the parallel arrays from the extras, or these
		// lookups throw.
		termIndex = termIndex_array[listIndex];
		unitIndex = unitIndex_array[listIndex];
		unitName_array = bundle.getStringArray("unitNameArray");
		autoPlay = bundle.getBoolean("autoPlay");
		term_add_value = bundle.getInt("termAddValue");
		qian_bookPath = bundle.getString("bookMp3Path");
		qian_wordPath = bundle.getString("wordMp3Path");
		rawBookId_array = bundle.getIntArray("bookRawId_array");

		// For example a term base id B and unitIndex 3 give resource B + 3.
		rawBookId = rawBookId_array[termIndex] + unitIndex;

		enterFromCollect = bundle.getBoolean("fromCollect");
		
		listAdapter = new WordsListAdapter();

		// The tip dialog is shown only once; the flag is written back straight away.
		if (pref.getBoolean("firstPlay", true)) {
			showTipDialog(createStringFromRes(R.string.playtip), "我知道了");
			pref.edit().putBoolean("firstPlay", false).commit();
		}

		operateBtn = (ImageView) findViewById(R.id.play_playorpause_iv);
		collectBtn = (ImageView) findViewById(R.id.play_collect_iv);

		findViewById(R.id.topbar_right_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.topbar_right_row).setVisibility(View.VISIBLE);

		// Starts with the play icon and tag because nothing has started playing yet.
		operateShowPlay();
		collected = getCollectState();
		operateShowCollect();
		
		setTopbarTitle(unitName_array[listIndex]);
		
		initButtonClickListener();
		changeFontAndSize();
	}

	private void operateShowCollect() {
		if (collected) {
			collectYes();
		} else {
			collectNo();
		}
	}


	/**
	 * Reads the night setting once and picks the divider bitmap, list text colours, tab colours
	 * and backgrounds for that mode; the colours are cached in fields for the adapter to use
	 * later.
	 */
	private void setChangeNightStyle(){

		night = night();

		contentLayoutView = findViewById(R.id.play_layout);
		bottomNightIv = (ImageView)findViewById(R.id.play_bottom_night_iv);
		TextView topmenuText = (TextView) findViewById(R.id.topbar_text);
		if(night){

			Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.line_dark);
			lineDrawable = new BitmapDrawable(bm);
			
			normalTextColor = getResources().getColor(R.color.dark_normal_text_color);
			selectTextColor = getResources().getColor(R.color.dark_select_text_color);

			tabNormalTextColor = getResources().getColor(R.color.tab_normal_text_color_night);
			tabSelectTextColor = getResources().getColor(R.color.tab_select_text_color_night);
			tabSelectBgColor  = getResources().getColor(R.color.tab_select_bg_color_night);

			topmenuSelectLineColor = getResources().getColor(R.color.tran);

			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
			topmenuText.setTextColor(getResources().getColor(R.color.dark_select_text_color));

			bottomNightIv.setVisibility(View.VISIBLE);
		} else{

			Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.line);
			lineDrawable = new BitmapDrawable(bm);
			
			normalTextColor = getResources().getColor(R.color.dialog_title_txt_color);
			selectTextColor = getResources().getColor(R.color.textgreen);

			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.commonbg_color));
			tabNormalTextColor = getResources().getColor(R.color.tab_normal_text_color);
			tabSelectTextColor = getResources().getColor(R.color.tab_select_text_color);

			tabSelectBgColor = getResources().getColor(R.color.tab_select_bg_color);
			topmenuSelectLineColor = getResources().getColor(R.color.tab_select_text_color);

			topmenuText.setTextColor(getResources().getColor(R.color.white));

			bottomNightIv.setVisibility(View.GONE);

		}
	}

	private String getFilePathHouStr() {
			// For example term 2, unit 5 gives "2_5.mp3".
			return termIndex + "_" + unitIndex + ".mp3";
	}
	
	/**
	 * Switches the audio to the current unit, then loads its text off the UI thread; both pages
	 * use the same book path and raw resource.
	 */
	public void changeFlipper() {
		filePath = qian_bookPath  + getFilePathHouStr();
		
		startPlayerService();
		
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
						// Fresh lists are filled on the worker thread and only handed over in the
						// message, so the adapter never reads a list while it is being filled.
						ArrayList<Integer> tList = new ArrayList<Integer>();
						ArrayList<String> dList = new ArrayList<String>();
					loadBooksData(dList, tList);
					
					Bundle bundle = new Bundle();
					bundle.putIntegerArrayList("time", tList);
					bundle.putStringArrayList("data", dList);
					Message msgMessage = new Message();
					// flipperIndex is read when the load finishes, not when it started, so a page
					// switch during loading changes which pair of lists receives the data.
					msgMessage.what = flipperIndex == 0 ? MSG_LOAD_DATA_UI_BOOK01 : MSG_LOAD_DATA_UI_BOOK02;
					msgMessage.setData(bundle);
					myHandler.sendMessage(msgMessage);			
			}
		});
		mThread.start();
	}

	
	public void stuffFlipView(ListView mlistview) {
		mlistview.setAdapter(listAdapter);
		initListListener(mlistview);
	}

	/**
	 * A tapped row seeks the player to that line's start time from the time list of the visible
	 * page.
	 */
	public void initListListener(final ListView mlistview) {
        mlistview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (flipperIndex == 0) {
					int time1 = timeList01.get(position);
					sendClickPlayerMessage(time1);
				} else {
					int time1 = timeList02.get(position);
					sendClickPlayerMessage(time1);
				}
			}
		});
	}

	public void initButtonClickListener(){
		operateBtn.setOnClickListener(this);
		collectBtn.setOnClickListener(this);
		findViewById(R.id.play_pre_unit_iv).setOnClickListener(this);
		findViewById(R.id.play_next_unit_iv).setOnClickListener(this);
		findViewById(R.id.play_set_iv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// The tap on the play/pause button is read from its tag: "play" means it is paused now and
		// should start.
		switch (v.getId()) {
		case R.id.play_books_topmenu_tv01:
		case R.id.play_totext:
			toPage01(autoPlay);
			break;
		case R.id.play_books_topmenu_tv02:
		case R.id.play_towords:
			toPage02(autoPlay);
			break;
		case R.id.play_collect_iv:
			// The in-memory flag and icon change only when the database call reports success;
			// otherwise a failure toast is shown and the state is left as it was.
			if(collected){
				if(removeCollect()){
					showToast("取消成功");
					collected = false;
					collectNo();
				} else{
					showToast("取消失败");
				}
			} else{
				if(addCollect()){
					showToast("收藏成功");
					collected = true;
					collectYes();
				}else{
					showToast("收藏失败");
				}
			}

			break;
		case R.id.play_next_unit_iv:
			next();
			break;
		case R.id.play_playorpause_iv:
			if (operateBtn.getTag().toString().equals("play")) {
				sendPlayerMessage();
			} else {
				sendPauseMessage();
			}
			break;
		case R.id.play_pre_unit_iv:
			pre();
			break;
		case R.id.play_set_iv:
			showPopupWindow();
			break;
		default:
			break;
		}
	}

	/**
	 * Moves to the following unit in the list, refreshes its favourite state and title, and loads
	 * it on the first page with autoPlay forced on; the progress dialog is closed by the load
	 * message.
	 */
	private void next() {
		// At the last index a toast is shown and nothing is reloaded.
		if(listIndex == unitIndex_array.length - 1){
			showToast("已经是最后一个单元");
			return;
		}
		showProgressDialog("加载中，请稍候...");
		listIndex = listIndex + 1;
		termIndex = termIndex_array[listIndex];
		unitIndex = unitIndex_array[listIndex];
		// Recomputed from the new term and unit before changeFlipper reads it on the worker
		// thread.
		rawBookId = rawBookId_array[termIndex] + unitIndex;
		
		collected = getCollectState();
		operateShowCollect();
		setTopbarTitle(unitName_array[listIndex]);
		flipperIndex = 0;
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
		autoPlay = true;
		
		// Pauses before changeFlipper swaps the audio source, and resets the icon to play until
		// refreshView autostarts.
		sendPauseMessage();
		changeFlipper();
	}

	/**
	 * Mirror of next stepping back one unit; at index 0 it only shows a toast.
	 */
	private void pre() {
		if(listIndex == 0){
			showToast("已经是第一个单元");
			return;
		}
		showProgressDialog("加载中，请稍候...");
		listIndex = listIndex - 1;
		termIndex = termIndex_array[listIndex];
		unitIndex = unitIndex_array[listIndex];
		rawBookId = rawBookId_array[termIndex] + unitIndex;
		
		collected = getCollectState();
		operateShowCollect();
		setTopbarTitle(unitName_array[listIndex]);
		flipperIndex = 0 ;
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
		autoPlay = true;
		
		sendPauseMessage();
		changeFlipper();
	}


	/**
	 * No-op when already on the second page; otherwise slides left, stores the autoPlay choice for
	 * refreshView, and reloads.
	 */
	public void toPage02(boolean autoPlay) {
		if (flipperIndex == 1) {
			return;
		}
		flipperIndex = flipperIndex +1;
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_out));

		this.autoPlay = autoPlay;
		sendPauseMessage();
		changeFlipper();
	}

	/**
	 * Mirror of toPage02 back to the first page, sliding right.
	 */
	public void toPage01(boolean autoPlay) {
		if (flipperIndex == 0) {
			return;
		}
		flipperIndex = flipperIndex -1;
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));

		this.autoPlay = autoPlay;
		sendPauseMessage();
		changeFlipper();
	}

	/**
	 * Pauses while the settings dialog is open and remembers whether audio was playing, so either
	 * button can resume it.
	 */
	private void showPopupWindow() {
		
		// The tag reads "pause" only while playing, so dialogPlay becomes true exactly when
		// playback was running.
		if (operateBtn.getTag().toString().equals("play")) {
			dialogPlay = false;
		} else {
			dialogPlay = true;
		}

		sendPauseMessage();
		
		View view = getLayoutInflater().inflate(R.layout.dialog_playset_gong, null);
		final Dialog dialog = new Dialog(mContext, R.style.commondialog);

		Button btn_ok = (Button) view.findViewById(R.id.playdialog_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.playdialog_cancel);

		// Stored font 0 or 1 checks its own button; any other value checks the third.
		int font = pref.getInt("textfont", 0);

		RadioButton mRadioButton;
		if(font == 0){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_font01);
		}else if(font == 1){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_font02);
		}else {
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_font03);
		}
		mRadioButton.setChecked(true);

		int fontsize = pref.getInt("textsize_new02", Constant.FONT_SIZE_MIDDLE);
		if(fontsize == Constant.FONT_SIZE_SMALL){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_size01);
		}else if(fontsize == Constant.FONT_SIZE_MIDDLE){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_size02);
		}else if(fontsize == Constant.FONT_SIZE_LARGE){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_size03);
		}else {
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_size04);
		}
		mRadioButton.setChecked(true);


		// Stored play style 0 and 2 check their own buttons; 3 or any other value checks the
		// third.
		int style = pref.getInt("playstyle_gong", 0);
		if(style == 0){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play01);
		}else if(style == 2){
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play02);
		}else{
			mRadioButton = (RadioButton) view.findViewById(R.id.playdialog_play03);
		}
		mRadioButton.setChecked(true);

		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {


				// Each group writes its preference only when one of its known buttons is checked;
				// the default branches leave the stored value unchanged.
				RadioGroup group2 = (RadioGroup) view.findViewById(R.id.playdialog_rg_font);

				switch (group2.getCheckedRadioButtonId()) {
				case R.id.playdialog_font01:
					pref.edit().putInt("textfont", 0).commit();
					break;
				case R.id.playdialog_font02:
					pref.edit().putInt("textfont", 1).commit();
					break;
				case R.id.playdialog_font03:
					pref.edit().putInt("textfont", 2).commit();
					break;
				default:
					break;
				}

				RadioGroup group3 = (RadioGroup) view.findViewById(R.id.playdialog_rg_size);
				switch (group3.getCheckedRadioButtonId()) {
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
				default:
					break;
				}

				RadioGroup group4 = (RadioGroup) view.findViewById(R.id.playdialog_rg_play);
				switch (group4.getCheckedRadioButtonId()) {
				case R.id.playdialog_play01:
					showLearn();
					pref.edit().putInt("playstyle_gong", 0).commit();
					break;
				case R.id.playdialog_play02:
					showListener();
					pref.edit().putInt("playstyle_gong", 2).commit();
					break;
				case R.id.playdialog_play03:
					showListener();
					pref.edit().putInt("playstyle_gong", 3).commit();
					break;
				default:
					break;
				}

				dialog.cancel();
				if (dialogPlay) {
					sendPlayerMessage();
				}

				// Message 8 makes the handler reload the font settings and redraw the rows with
				// them.
				myHandler.sendEmptyMessage(8);

			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (dialogPlay) {
					sendPlayerMessage();
				}
			}
		});

		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Runs on the UI thread; receives the lists parsed by changeFlipper and the playback progress
	 * and completion codes from the player.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_LOAD_DATA_UI_BOOK01:
				stopProgressDialog();
				// The lists from the message replace the current pair as a whole; an empty file
				// leaves the seekbar range as it was.
				if (msg.getData() != null) {
					dataList01 = msg.getData().getStringArrayList("data");
					timeList01 = msg.getData().getIntegerArrayList("time");
				}
                if (dataList01.size() > 0) {
                	// The seekbar range is the last line's start plus ten seconds; a last line at
                	// "03:20.50" gives 200200 ms and a max of 210200.
                	int totalduration = timeList01.get(timeList01.size()-1) + 10 * 1000;
                	seekbar.setMax(totalduration);
                	seekbar.setProgress(0);
				}
				refreshView();
				break;
			case MSG_LOAD_DATA_UI_BOOK02:
				stopProgressDialog();
				if (msg.getData() != null) {
					dataList02 = msg.getData().getStringArrayList("data");
					timeList02 = msg.getData().getIntegerArrayList("time");
				}
                if (dataList02.size() > 0) {
                	int totalduration = timeList02.get(timeList02.size()-1) + 10 * 1000;
                	seekbar.setMax(totalduration);
                	seekbar.setProgress(0);
				}
				refreshView();
				break;
			case MSG_LOAD_DATA_UI_WORD01:
				stopProgressDialog();
				if (msg.getData() != null) {
					dataList01 = msg.getData().getStringArrayList("data");
					timeList01 = msg.getData().getIntegerArrayList("time");
				}
                if (dataList01.size() > 0) {
                	int totalduration = timeList01.get(timeList01.size()-1) + 10 * 1000;
                	seekbar.setMax(totalduration);
                	seekbar.setProgress(0);
				}
				refreshView();
				break;
			case MSG_LOAD_DATA_UI_WORD02:
				stopProgressDialog();
				if (msg.getData() != null) {
					dataList02 = msg.getData().getStringArrayList("data");
					timeList02 = msg.getData().getIntegerArrayList("time");
				}
                if (dataList02.size() > 0) {
                	int totalduration = timeList02.get(timeList02.size()-1) + 10 * 1000;
                	seekbar.setMax(totalduration);
                	seekbar.setProgress(0);
				}
				refreshView();
				break;
			case Constant.MSG_MEDIA_CUR:
				// playback position update: move the seekbar and highlight the current line
				int cur = (Integer) msg.obj;
				seekbar.setProgress(cur);
				ArrayList<Integer> tList;
				if (flipperIndex == 0) {
					tList = timeList01;
				} else {
					tList = timeList02;
				}
				// A line matches when the position is from 0 to 1000 ms past its start; if several
				// match, the last one wins. Example: cur 5000 and starts 4900 and 5500 select the
				// first (gap 100), since the second gap is negative.
				for (int k = 0; k < tList.size(); k++) {
					int duraGap = cur - tList.get(k);
					if (duraGap >= 0 && duraGap <= 1000) {
						curPlayIndex = k;
						listAdapter.notifyDataSetChanged();
						// When the highlighted row is the last visible one, scrolling four rows
						// further keeps upcoming lines on screen.
						if(curPlayIndex == mListView.getLastVisiblePosition()){
							mListView.smoothScrollToPosition(curPlayIndex+4);
						}
					}
				}
				break;
			case Constant.MSG_MEDIA_COMPLETE:
				// playback finished: act according to the chosen play style
				int style = pref.getInt("playstyle_gong", 0);
				if(style == 0){
					operateShowPlay();
				} else if(style == 2){
					operateShowPlay();
					next();
				}else {
					sendPlayerMessage();
				}
				break;
			case 8:
				changeFontAndSize();
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	public void sendClickPlayerMessage(int duration) {
		operateShowPause();
		// Start times can be negative because timeToMsec subtracts 300 ms, so a line at "00:00.10"
		// (-200) is clamped to 0 here.
		duration = duration < 0 ? 0 :duration; 
		mPlayerHandler.clickItemPlay(duration);
	}

	public void sendPauseMessage() {
		// Lets callers pause before the player handler exists; no icon change happens then.
		if(mPlayerHandler == null){
			return;
		}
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

	/**
	 * The first call after creation initialises the player with filePath; every later call only
	 * changes its source.
	 */
	public void startPlayerService(){
		if(isCreate){
			mPlayerHandler.initData(filePath);	
		}else{
			mPlayerHandler.changePlaySource(filePath);
		}
		isCreate = false;
	}
	/**
	 * The tag set here is what onClick and showPopupWindow read to tell whether playback is
	 * running.
	 */
	public void operateShowPlay(){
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
	 * Collection state is keyed by term plus term_add_value and by unitIndex, the same key used to
	 * add and remove.
	 */
	public boolean getCollectState() {
		dbHelper.open(mContext);
		boolean hasCollected = dbHelper.queryHaveData(termIndex + term_add_value, unitIndex);
		dbHelper.close();
		return hasCollected;
	}

	public boolean addCollect() {
		dbHelper.open(mContext);
		UnitModel um = new UnitModel();
		um.setTermIndex(termIndex + term_add_value);
		um.setUnitIndex(unitIndex);
		um.setUnitName(unitName_array[listIndex]);
		long insertResult = dbHelper.insertData(um);
		dbHelper.close();
		
		// An insert result of -1 is treated as failure; any other value counts as success.
		return insertResult == -1 ? false : true;
	}

	public boolean removeCollect() {
		dbHelper.open(mContext);
		boolean deleteSuccess = dbHelper.deleteData(termIndex + term_add_value, unitIndex);
		dbHelper.close();
		return deleteSuccess;
	}

	/**
	 * Binds the visible page: child flipperIndex % 2 becomes mListView with the mode's divider and
	 * the shared adapter, then that child is shown.
	 */
	public void refreshView() {
		mListView = (ListView) flipper.getChildAt(flipperIndex % 2);
		mListView.setDivider(lineDrawable);
		stuffFlipView(mListView);
		flipper.setDisplayedChild(flipperIndex %2);
		listAdapter.notifyDataSetChanged();
		// autoPlay is true after a unit step and otherwise follows the value passed to a page
		// switch or the intent extra.
		if (autoPlay) {
			sendPlayerMessage();
		}
	}

	/**
	 * Font 0 and 1 load bundled typefaces from the assets; any other value gives null, which
	 * leaves the TextView default. The size is passed as is to setTextSize.
	 */
	public void changeFontAndSize() {
		int font = pref.getInt("textfont", 0);
		if (font == 0) {
			typeface = Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
		} else if (font == 1) {
			typeface = Typeface.createFromAsset(getAssets(), "font/genar.TTF");
		} else {
			typeface = null;
		}

		fontSize = pref.getInt("textsize_new02", Constant.FONT_SIZE_MIDDLE);
	}

	/**
	 * Runs on the worker thread; fills the given lists from the raw resource of rawBookId line by
	 * line, after a 200 ms pause.
	 */
	public void loadBooksData(ArrayList<String> dataList, ArrayList<Integer> timeList) {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
			if(dataList!=null){
				dataList.clear();
		}
			if(timeList!=null){
				timeList.clear();
		}
		InputStream is = this.getResources().openRawResource(rawBookId);

		InputStreamReader isReader = null;
		try {
			isReader = new InputStreamReader(is, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(isReader);

		String currentLine;
		try {
			while ((currentLine = reader.readLine()) != null) {

				// The bracket search runs on the transformed line, so the time tag is found only
				// after each character is shifted back.
				currentLine = removeSecret(currentLine);

				int left = currentLine.indexOf("[");
				int right = currentLine.indexOf("]");

				String currentTime;

				// Splits on the first "[" and first "]": for example "[00:05.20]Hello" gives time
				// "00:05.20" (4900 ms) and text "Hello". A line without both brackets keeps its
				// whole text and gets time "00:00.00", which becomes -300 ms.
				if (left != -1 && right != -1) {
					currentTime = currentLine.substring(left + 1, right);
					currentLine = currentLine.substring(right + 1);
				} else {
					currentTime = "00:00.00";
				}
				            dataList.add(currentLine);
				            timeList.add(timeToMsec(currentTime));

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		 try {
		 reader.close();
		 isReader.close();
		 } catch (IOException e) {
		 e.printStackTrace();
		 }

	}

	// converts "mm:ss.xx" to milliseconds, starting 300 ms early
	public int timeToMsec(String time) {
		// The input needs a ":" before a "."; without them substring is given -1 and throws.
		// Example "01:02.50" gives 60000 + 2000 + 500 - 300 = 62200.
		int colon = time.indexOf(":");
		int dot = time.indexOf(".");
		int minute = Integer.valueOf(time.substring(0, colon));
		int second = Integer.valueOf(time.substring(colon + 1, dot));
		int centisecond = Integer.valueOf(time.substring(dot + 1));
		return minute * 60 * 1000 + second * 1000 + centisecond * 10 - 300;
	}

	// the raw text files store every character shifted up by one
	public String removeSecret(String str) {
		// Subtracts one from each char code, so 'B' becomes 'A'; the length of the string is
		// unchanged.
		StringBuffer sb = new StringBuffer();
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			sb.append("" + (char) (chars[i] - 1));
		}
		return sb.toString();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player and stops call-state updates so the listener does not outlive the
		// activity.
		if(mPlayerHandler != null){
			mPlayerHandler.destory();
		}
		if (phoneListener != null) {
			((TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Strings shorter than length are returned unchanged; otherwise the first length - 2 chars
	 * plus "..." are kept, so "abcdefgh" with 6 gives "abcd...". length must be at least 2.
	 */
	public String clipString(String str, int length) {
		if (str.length() < length) {
			return str;
		}
		return str.substring(0, length - 2) + "...";
	}


	/**
	 * Serves whichever data list flipperIndex selects, so notifyDataSetChanged after a page switch
	 * or load shows the new list.
	 */
	class WordsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (flipperIndex == 0) {
				return dataList01.size();
			} else{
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
			// Recycled rows are reused, so typeface, size and colour are reset on every call
			// rather than only when inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_play,parent, false);
			}

			TextView textItemTextView = (TextView) convertView.findViewById(R.id.item_textview);
			textItemTextView.setTypeface(typeface);
			textItemTextView.setTextSize(fontSize);
			if(position == curPlayIndex){
				textItemTextView.setTextColor(selectTextColor);
			}else{
				textItemTextView.setTextColor(normalTextColor);
			}

			String item;
			if (flipperIndex == 0) {
				item = dataList01.get(position);
			} else{
				item = dataList02.get(position);
			}

			textItemTextView.setText(formatShowText(item));
			return convertView;
		}
	}
	
	public String formatShowText(String value){
		return value;
	}

	
	/**
	 * Only the ringing state pauses playback; answering or ending a call does not resume it.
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
		};
	}
	
	/**
	 * Handles player broadcasts: "media.cur" forwards the position and the index of every line
	 * that started within the last second to myHandler, and "complete.mediaplay" picks the next
	 * step from the "playstyle" preference.
	 */
	class MediaReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("media.cur")){
				int cur = intent.getExtras().getInt("mediaCurPosition");
				
				Message mMessage = new Message();
				mMessage.what = Constant.MSG_CURRENT_PLAY_PROGRESS;
				mMessage.obj = cur;
				myHandler.sendMessage(mMessage);
				
				ArrayList<Integer> tList;
				if (flipperIndex == 0) {
					tList = timeList01;
				} else {
					tList = timeList02;
				}
				for (int k = 0; k < tList.size(); k++) {
					int duraGap = cur - tList.get(k);
					if (duraGap >= 0 && duraGap <= 1000) {
						Message msg = new Message();
						msg.obj = k;
						msg.what = Constant.MSG_CURRENT_MEDIAPLAY_LINE_INDEX;
						myHandler.sendMessage(msg);
					}
				}
			}
			if(intent.getAction().equals("complete.start.service")){
				
			}
			if(intent.getAction().equals("complete.mediaplay")){
				int style = pref.getInt("playstyle", 0);
				// With the normal style, the first page moves to the second with autoplay and the
				// second page moves to the next unit.
				if(style == Constant.PLAY_STYLE_LISTEN_NORMAL){
					if(flipperIndex == 0){
						toPage02(true);
					}else{
						next();
					}
				} else if(style == Constant.PLAY_STYLE_LISTEN_ONLY_BOOK){
					if(flipperIndex == 0){
						if(pref.getInt("playui", 0) == Constant.PLAY_UI_WORD){
							toPage02(true);
						}else{
							pre();
						}
					}else{
						pre();
					}
				}else{
					operateShowPlay();
				}
				
			}
		}
	}
	
}
