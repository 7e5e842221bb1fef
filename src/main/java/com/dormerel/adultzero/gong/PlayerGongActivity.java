/*
 * Plays one unit's audio track while showing its timed text lines, and highlights and scrolls to
 * the line being heard. initView reads termIndex, unitIndex, unitName and autoPlay from the
 * launching Intent, sets day or night colors and binds the buttons. changeFlipper then points the
 * PlayerHandler at the unit's mp3 and parses the matching raw text resource on a worker thread.
 * That worker fills dataList01 and timeList01 and posts MSG_LOAD_DATA_END, after which myHandler
 * attaches WordsListAdapter to one of the flipper's two ListViews and may start playback. Position
 * reports from the player move the seekbar and curPlayIndex, completion follows the saved play
 * style, and the collect state is kept through MyDataBaseHelper.
 */
package com.dormerel.adultzero.gong;

import android.app.Dialog;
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
import android.view.View;
import android.view.ViewGroup;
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

public class PlayerGongActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Whether audio was playing when the settings dialog opened, so that OK or Cancel can resume
	 * it.
	 */
	private boolean dialogPlay = false;
	Drawable lineDrawable = null;
	private boolean isCreate = true; // 是否是第一次创建
	private ImageView operateBtn;

	/**
	 * Text lines and their start times in milliseconds, filled together by loadBooksData so that
	 * index i in each list refers to the same line.
	 */
	private ArrayList<String> dataList01;
	private ArrayList<Integer> timeList01;

	private ViewFlipper flipper;
	private MyPlaySeekbar seekbar;

	/**
	 * Raised or lowered by page switches; its value modulo 2 selects which of the flipper's two
	 * ListViews shows the list.
	 */
	private int flipperIndex;
	private int rawBookId;
	private int[] rawBookId_array;
	private boolean night;
	private ImageView bottomNightIv;
	private boolean collected;
	private String qian_bookPath;
	private String qian_wordPath;
	private int rawWordId;
	private int[] rawWordId_array;
	private int termIndex;
	private int unitIndex;
	private int term_add_value;
	private String unitName;
	private String filePath;
	/**
	 * Row the adapter highlights; reset to 0 on each changeFlipper and moved forward by
	 * MSG_MEDIA_CUR.
	 */
	private int curPlayIndex;

	private WordsListAdapter listAdapter;
	private View contentLayoutView;
	private ListView mListView;

	private Button toWordsBtn;
	private Button toTextBtn;
	private ImageView collectBtn;

	private MyDataBaseHelper dbHelper;
	private PhoneListener phoneListener;

	private boolean autoPlay;

	private int selectTextColor;
	private int normalTextColor;

	private Typeface typeface;
	private int fontSize;

	private PlayerHandler mPlayerHandler;

	private boolean enterFromCollect = false;

	private static final int MSG_LOAD_DATA_END = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playStyleKey = "playstyle_gong";
		setContentView(R.layout.activity_play_gong);
		initView();
		changeFlipper();
	}

	public void initView() {
		// Failures in the window or telephony setup are swallowed, so the rest of the screen still
		// initializes.
		try {
			// 保持屏幕常亮
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// 电话监听
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (phoneListener == null) { // initView runs again on message 110
				phoneListener = new PhoneListener();
				tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception e) {

		}

		dbHelper = new MyDataBaseHelper();

		timeList01 = new ArrayList<Integer>();
		dataList01 = new ArrayList<String>();

		// The player reports position (MSG_MEDIA_CUR) and completion (MSG_MEDIA_COMPLETE) through
		// myHandler on the main thread.
		mPlayerHandler = new PlayerHandler(this, myHandler);

		// Reset so that the next startPlayerService call runs initData on this newly built
		// PlayerHandler instead of changePlaySource.
		isCreate = true;

		setChangeNightStyle();

		flipper = (ViewFlipper) findViewById(R.id.play_flipper);
		flipperIndex = 0;
		seekbar = (MyPlaySeekbar) findViewById(R.id.play_seekbar);

		// The extras must be present; every value below comes from the starting Intent.
		Bundle bundle = getIntent().getExtras();
		termIndex = bundle.getInt("termIndex");
		unitIndex = bundle.getInt("unitIndex");
		unitName = bundle.getString("unitName");
		autoPlay = bundle.getBoolean("autoPlay");
		
		enterFromCollect = bundle.getBoolean("fromCollect");

		// Needs termIndex and unitIndex already read, because the database lookup is keyed on
		// them.
		collected = getCollectState();

		listAdapter = new WordsListAdapter();

		// 初始化按钮
		operateBtn = (ImageView) findViewById(R.id.play_playorpause_iv);
		toWordsBtn = (Button) findViewById(R.id.play_towords);
		toTextBtn = (Button) findViewById(R.id.play_totext);
		collectBtn = (ImageView) findViewById(R.id.play_collect_iv);
		toWordsBtn.setVisibility(View.GONE);
		toTextBtn.setVisibility(View.GONE);
		findViewById(R.id.topbar_right_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.topbar_right_row).setVisibility(View.VISIBLE);

		// Starts with the play icon; the tag set there is what onClick and showPopupWindow test.
		operateShowPlay();
		if (collected) {
			collectYes();
		} else {
			collectNo();
		}

		setTopbarTitle(unitName);

		initButtonClickListener();

		changeFontAndSize();
	}

	/**
	 * Night mode swaps the divider bitmap, both text colors, the background and the title color,
	 * and shows the bottom night icon. Day mode uses the light set and hides that icon.
	 */
	private void setChangeNightStyle() {
		// 昼间，夜间模式的选择
		night = night();

		contentLayoutView = findViewById(R.id.play_layout);
		TextView title_tv = (TextView) findViewById(R.id.topbar_text);
		bottomNightIv = (ImageView) findViewById(R.id.play_bottom_night_iv);
		if (night) {
			Bitmap dark_bmp = BitmapFactory.decodeResource(getResources(),R.drawable.line_dark);
			lineDrawable = new BitmapDrawable(dark_bmp);
			normalTextColor = getResources()
					.getColor(R.color.dark_normal_text_color);
			selectTextColor = getResources().getColor(
					R.color.dark_select_text_color);

			contentLayoutView.setBackgroundColor(getResources().getColor(
					R.color.dark_bg_color));
			title_tv.setTextColor(getResources().getColor(
					R.color.dark_select_text_color));
			bottomNightIv.setVisibility(View.VISIBLE);
		} else {
			Bitmap line_bmp = BitmapFactory.decodeResource(getResources(),R.drawable.line);
			lineDrawable = new BitmapDrawable(line_bmp);
			normalTextColor = getResources().getColor(
					R.color.dialog_title_txt_color);
			selectTextColor = getResources().getColor(R.color.textgreen);

			contentLayoutView.setBackgroundColor(getResources().getColor(
					R.color.commonbg_color));
			title_tv.setTextColor(getResources().getColor(R.color.white));
			bottomNightIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the mp3 path from termIndex and unitIndex (term 3, unit 5 gives unittext_gong3_5.mp3
	 * under WORDS_DIR_PATH), points the player at it and reads the text off the main thread. The
	 * UI touches the lists only after MSG_LOAD_DATA_END arrives.
	 */
	public void changeFlipper() {
		filePath = Constant.WORDS_DIR_PATH + "/unittext_gong" + termIndex
				+ "_" + unitIndex + ".mp3";
		startPlayerService();
		curPlayIndex = 0;

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadBooksData(dataList01, timeList01);
				myHandler.sendEmptyMessage(MSG_LOAD_DATA_END);
			}
		}).start();

	}

	public void stuffFlipView(ListView list_view) {
		list_view.setAdapter(listAdapter);

		initListListener(list_view);
	}

	public void initListListener(ListView list_view) {
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Jumps playback to the tapped line's start time; row positions match timeList01
				// indices because both lists are filled in the same loop.
				sendClickPlayerMessage(timeList01.get(position));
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
		switch (v.getId()) {
		case R.id.play_playorpause_iv:
			// Tag "play" means the button shows the play icon, so playback is stopped and a tap
			// starts it.
			if (operateBtn.getTag().toString().equals("play")) {
				sendPlayerMessage();
			} else {
				sendPauseMessage();
			}
			break;
		case R.id.play_towords: // 切换到单词界面
			toPage02(autoPlay);
			break;
		case R.id.play_totext: // 切换到短文界面
			toPage01();
			break;
		case R.id.play_collect_iv: // 切换收藏效果
			// The flag and icon change only when the database call reports success, so a failed
			// insert or delete leaves the UI matching the stored state.
			if (collected) {
				if (removeCollect()) {
					showToast("取消成功");
					collected = false;
					collectNo();
				} else {
					showToast("取消失败");
				}
			} else {
				if (addCollect()) {
					showToast("收藏成功");
					collected = true;
					collectYes();
				} else {
					showToast("收藏失败");
				}
			}
			break;
		case R.id.play_pre_unit_iv: // 上一课
			// Broadcasts the current unitIndex so that a receiver can open the neighbouring unit,
			// then closes this screen. The action string differs when the screen was opened from
			// the collection list.
			sendContinuePlayPreMessage();
			finish();
			break;
		case R.id.play_next_unit_iv: // 下一课
			sendContinuePlayNextMessage();
			finish();
			break;
		case R.id.play_set_iv: // 设置
			showPopupWindow();
			break;
		}
	}

	public void toPage02(boolean autoPlay) {
		// Moves the flipper forward, reloads text and source through changeFlipper, pauses, then
		// sends the source again; playback restarts only when the argument is true.
		flipperIndex++;
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_out));
		changeFlipper();
		sendPauseMessage();
		sendChangeSourceMessage();
		if (autoPlay) {
			sendPlayerMessage();
		}
		toWordsBtn.setVisibility(View.INVISIBLE);
		toTextBtn.setVisibility(View.VISIBLE);
	}

	public void toPage01() {
		// Mirror of toPage02 with right-side animations, but it never restarts playback.
		flipperIndex--;
		flipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_right_out));
		changeFlipper();
		sendPauseMessage();
		sendChangeSourceMessage();
		toWordsBtn.setVisibility(View.VISIBLE);
		toTextBtn.setVisibility(View.INVISIBLE);
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_END:
				if (dataList01.size() > 0) {
					// The seekbar range is the last line's start plus 10 s; a last line at 83150
					// ms gives a max of 93150.
					int max = timeList01.get(timeList01.size() - 1) + 10000;
					seekbar.setMax(max);
					seekbar.setProgress(0);
				}

				// flipperIndex % 2 picks the ListView for the current page, so the adapter and
				// divider follow each page switch.
				mListView = (ListView) flipper.getChildAt(flipperIndex % 2);
				mListView.setDivider(lineDrawable);
				stuffFlipView(mListView);

				flipper.setDisplayedChild(flipperIndex % 2);

				listAdapter.notifyDataSetChanged();

				if (autoPlay)
					sendPlayerMessage();

				break;
			// Sent after the settings dialog closes; it re-reads the typeface and size from
			// preferences and redraws the rows.
			case 8:// 修改字体或字号
				changeFontAndSize();
				listAdapter.notifyDataSetChanged();
				break;
			case 110:// 重新初始化界面并加载数据
				stopProgressDialog();
				initView();
				changeFlipper();
				// This second call finds isCreate already false after changeFlipper, so it goes
				// through changePlaySource.
				startPlayerService();
				break;
			case Constant.MSG_MEDIA_CUR:
				int msec = (Integer) msg.obj;
				seekbar.setProgress(msec);
				// 寻找匹配位置
				int index = 0;
				// A line matches when playback is 0 to 1000 ms past its start; msec 83500 against
				// a start of 83150 gives 350 and selects that row. The loop does not stop at a
				// match, so when two starts fall inside the window the later row wins.
				for (Integer lineStart : timeList01) {
					int has_read = msec - lineStart;
					if (has_read >= 0 && has_read <= 1000) {
						curPlayIndex = index;
						listAdapter.notifyDataSetChanged();

						// 当前播放行到达可见区域底部时，向下滚动列表
						if (curPlayIndex == (mListView.getLastVisiblePosition())) {
							mListView.smoothScrollToPosition(curPlayIndex + 4);
						}
					}
					index++;
				}
				break;
			case Constant.MSG_MEDIA_COMPLETE: // 播放完成后的响应
				// Reads the same key the settings dialog writes, which holds 0, 2 or 3.
				int playstyle = pref.getInt("playstyle_gong", 0);
				if (playstyle == 0) { // 只读一次
					operateShowPlay();
				} else if (playstyle == 2) { // 播放下一课
					sendContinuePlayNextMessage();
					finish();
				} else { // 重新播放
					sendPlayerMessage();
				}
				break;
			default:
				break;
			}
		}
	};

	private void showPopupWindow() {
		// Records whether audio was playing before pausing for the dialog; the "pause" tag means
		// playback is running.
		if (operateBtn.getTag().toString().equals("play")) {
			dialogPlay = false;
		} else {
			dialogPlay = true;
		}
		sendPauseMessage();

		final View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_playset_gong, null);
		final Dialog dialog = new Dialog(mContext, R.style.commondialog);
		Button ok_btn = (Button) dialogView.findViewById(R.id.playdialog_ok);
		Button cancel_btn = (Button) dialogView
				.findViewById(R.id.playdialog_cancel);
		// Radio buttons are preset from stored values. Any stored font other than 0 or 1 checks
		// the third option, and any size other than the first three constants checks the fourth.
		int textfont = pref.getInt("textfont", 0);
		if (textfont == 0) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_font01))
					.setChecked(true);
		} else if (textfont == 1) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_font02))
					.setChecked(true);
		} else {
			((RadioButton) dialogView.findViewById(R.id.playdialog_font03))
					.setChecked(true);
		}
		int textsize = pref.getInt("textsize_new02", Constant.FONT_SIZE_MIDDLE);
		if (textsize == Constant.FONT_SIZE_SMALL) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_size01))
					.setChecked(true);
		} else if (textsize == Constant.FONT_SIZE_MIDDLE) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_size02))
					.setChecked(true);
		} else if (textsize == Constant.FONT_SIZE_LARGE) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_size03))
					.setChecked(true);
		} else {
			((RadioButton) dialogView.findViewById(R.id.playdialog_size04))
					.setChecked(true);
		}
		int playStyleGong = pref.getInt("playstyle_gong", 0);
		if (playStyleGong == 0) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_play01))
					.setChecked(true);
		} else if (playStyleGong == 2) {
			((RadioButton) dialogView.findViewById(R.id.playdialog_play02))
					.setChecked(true);
		} else {
			((RadioButton) dialogView.findViewById(R.id.playdialog_play03))
					.setChecked(true);
		}

		ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更改字体
				int textfont_id = ((RadioGroup) dialogView
						.findViewById(R.id.playdialog_rg_font))
						.getCheckedRadioButtonId();
				switch (textfont_id) {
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
				// 更改字号
				int textsize_id = ((RadioGroup) dialogView
						.findViewById(R.id.playdialog_rg_size))
						.getCheckedRadioButtonId();
				switch (textsize_id) {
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
				int play_id = ((RadioGroup) dialogView
						.findViewById(R.id.playdialog_rg_play))
						.getCheckedRadioButtonId();
				// Stores 0, 2 or 3 to match the completion branches in myHandler, where any value
				// other than 0 or 2 means replay.
				switch (play_id) {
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
				// The dialog closes before playback resumes, and message 8 then applies the new
				// font and size to the list.
				dialog.cancel();
				if (dialogPlay) {
					sendPlayerMessage();
				}
				myHandler.sendEmptyMessage(8);
			}
		});
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (dialogPlay) {
					sendPlayerMessage();
				}
			}
		});

		dialog.setContentView(dialogView);
		dialog.show();
	}

	public void sendClickPlayerMessage(int msec) {
		operateShowPause();
		// Starts 200 ms before the line's time, clamped at zero; a line at 150 ms plays from 0.
		int starttime = msec - 200;
		if (starttime < 0) {
			starttime = 0;
		}
		mPlayerHandler.clickItemPlay(starttime);
	}

	public void sendPauseMessage() {
		// Returns quietly before the player exists; the call listener is registered in initView
		// before mPlayerHandler is created.
		if (mPlayerHandler == null)
			return;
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

	public void startPlayerService() {
		// The first call after initView initializes the player with the file; later calls only
		// swap the source.
		if (isCreate) {
			mPlayerHandler.initData(filePath);
		} else {
			mPlayerHandler.changePlaySource(filePath);
		}
		isCreate = false;
	}

	public void sendContinuePlayNextMessage() {
		Intent intent = new Intent();
		intent.putExtra("unitIndex", unitIndex);
		if (enterFromCollect) {
			intent.setAction("continue.play.next.collect");
		} else
			intent.setAction("continue.play.nextgong");
		sendBroadcast(intent);
	}

	public void sendContinuePlayPreMessage() {
		Intent intent = new Intent();
		intent.putExtra("unitIndex", unitIndex);
		if (enterFromCollect) {
			intent.setAction("continue.play.pre.collect");
		} else
			intent.setAction("continue.play.pregong");
		sendBroadcast(intent);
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

	public boolean getCollectState() {
		dbHelper.open(mContext);
		// The term key is offset by GONG_TERM_ADD_VALUE. addCollect and removeCollect apply the
		// same offset, so query, insert and delete all refer to one row, and each call opens and
		// closes the helper itself.
		boolean hasCollected = dbHelper.queryHaveData(termIndex + Constant.GONG_TERM_ADD_VALUE, unitIndex);
		dbHelper.close();
		return hasCollected;
	}

	public boolean addCollect() {
		boolean addSuccess = false;
		dbHelper.open(mContext);
		UnitModel model = new UnitModel();
		model.setTermIndex(termIndex + Constant.GONG_TERM_ADD_VALUE);
		model.setUnitIndex(unitIndex);
		model.setUnitName(unitName);
		// A result of -1 counts as failure and any other value as inserted.
		long return_value = dbHelper.insertData(model);
		if (return_value != -1) { // 插入成功
			addSuccess = true;
		}
		dbHelper.close();
		return addSuccess;
	}

	public boolean removeCollect() {
		boolean deleteSuccess = false;
		dbHelper.open(mContext);
		deleteSuccess = dbHelper.deleteData(termIndex + Constant.GONG_TERM_ADD_VALUE, unitIndex);
		dbHelper.close();
		return deleteSuccess;
	}

	public void changeFontAndSize() {
		int textfont = pref.getInt("textfont", 0);
		if (textfont == 0) {
			// Fonts 0 and 1 load asset typefaces; any other value leaves null, so rows use the
			// default face.
			typeface = Typeface.createFromAsset(getAssets(),
					"font/segoeui.ttf");
		} else if (textfont == 1) {
			typeface = Typeface.createFromAsset(getAssets(), "font/genar.TTF");
		} else {
			typeface = null;
		}
		// fontSize goes to setTextSize, which reads it in scaled pixels.
		fontSize = pref.getInt("textsize_new02", Constant.FONT_SIZE_MIDDLE);
	}

	public void loadBooksData(ArrayList<String> data_list,
			ArrayList<Integer> time_list) {
		// Returns at once if the list already holds lines, so later changeFlipper runs keep the
		// first load and do not append duplicates.
		if (data_list.size() > 0)
			return;

		InputStream is = getResources().openRawResource(getRawBookId());
		InputStreamReader isr = null;

		try {
			isr = new InputStreamReader(is, "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}

		BufferedReader br = new BufferedReader(isr);
		String temp = null;
		try {
			while ((temp = br.readLine()) != null) {
				// Each raw line is shifted first, and the bracketed time tag is searched in the
				// shifted text. For "[01:23.45]Hello" the time becomes "01:23.45" and the kept
				// text "Hello".
				String decodedLine = removeSecret(temp);
				// A line without a tag gets 00:00.00, which timeToMsec turns into -300.
				String time = "00:00.00";
				int start = decodedLine.indexOf("[");
				int end = decodedLine.indexOf("]");
				if (start != -1 && end != -1) {
					time = decodedLine.substring(start + 1, end);
					decodedLine = decodedLine.substring(end + 1);
				}
				data_list.add(decodedLine);
				time_list.add(timeToMsec(time));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			br.close();
			isr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * termIndex picks one of the 26 array entries and unitIndex is added to it, so termIndex must
	 * be 0 to 25.
	 */
	public int getRawBookId() {
		int[] bookIds = new int[] { R.raw.unit_text_gong00_00,
				R.raw.unit_text_gong01_00, R.raw.unit_text_gong02_00,
				R.raw.unit_text_gong03_00, R.raw.unit_text_gong04_00,
				R.raw.unit_text_gong05_00, R.raw.unit_text_gong06_00,
				R.raw.unit_text_gong07_00, R.raw.unit_text_gong08_00,
				R.raw.unit_text_gong09_00, R.raw.unit_text_gong10_00,
				R.raw.unit_text_gong11_00, R.raw.unit_text_gong12_00,
				R.raw.unit_text_gong13_00, R.raw.unit_text_gong14_00,
				R.raw.unit_text_gong15_00, R.raw.unit_text_gong16_00,
				R.raw.unit_text_gong17_00, R.raw.unit_text_gong18_00,
				R.raw.unit_text_gong19_00, R.raw.unit_text_gong20_00,
				R.raw.unit_text_gong21_00, R.raw.unit_text_gong22_00,
				R.raw.unit_text_gong23_00, R.raw.unit_text_gong24_00,
				R.raw.unit_text_gong25_00, };
		// 每册的课文资源 id 连续排列，按单元序号偏移
		return bookIds[termIndex] + unitIndex;
	}

	/**
	 * Parses mm:ss.cc as minutes*60000 + seconds*1000 + hundredths*10, minus 300 ms: "01:23.45"
	 * gives 60000 + 23000 + 450 - 300 = 83150. Both ':' and '.' must be present.
	 */
	public int timeToMsec(String mTimeStr) {
		int first = mTimeStr.indexOf(":");
		int last = mTimeStr.indexOf(".");
		return (((Integer.valueOf(mTimeStr.substring(0, first)) * 60)) * 1000
				+ Integer.valueOf(mTimeStr.substring(first + 1, last)) * 1000 + Integer
				.valueOf(mTimeStr.substring(last + 1)) * 10) - 300;
	}

	// 每个字符的编码减 1 还原原文
	public String removeSecret(String str) {
		StringBuffer sb = new StringBuffer();
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			sb.append("" + (char) (c[i] - 1));
		}
		return sb.toString();
	}

	public String formatShowText(String info) {
		return info;
	}

	/**
	 * A string shorter than len passes through; otherwise the first len - 2 characters are kept
	 * and "..." is appended, so len 10 on a 12-character string yields 8 characters plus "...".
	 */
	public String clipString(String show_tv_text, int len) {
		if (show_tv_text.length() < len) {
			return show_tv_text;
		} else {
			return show_tv_text.substring(0, len - 2) + "...";
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the player and stops call-state callbacks so that neither outlives the
		// activity.
		if (mPlayerHandler != null) {
			mPlayerHandler.destory();
		}
		if (phoneListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	/**
	 * Renders dataList01 rows, reading typeface, fontSize, the colors and curPlayIndex from the
	 * activity on every bind, so notifyDataSetChanged alone applies a new highlight or font.
	 */
	class WordsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (dataList01 == null) ? 0 : dataList01.size();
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
			// Recycled rows are reused, so every attribute, the color included, is set again below
			// and not only on inflation.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_play,
						parent, false);
			}

			TextView show_tv = (TextView) convertView
					.findViewById(R.id.item_textview);
			show_tv.setTypeface(typeface);
			show_tv.setTextSize(fontSize);
			if (position == curPlayIndex) { // 正在播放
				show_tv.setTextColor(selectTextColor);
			} else {
				show_tv.setTextColor(normalTextColor);
			}
			String show_tv_text = dataList01.get(position);
			show_tv_text = formatShowText(show_tv_text);
			show_tv.setText(show_tv_text);
			return convertView;
		}

	}

	/**
	 * Only a ringing call pauses playback; answering or ending a call changes nothing, so playback
	 * resumes only when the user starts it.
	 */
	private class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:// 电话铃声响起
				sendPauseMessage();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			}
		}
	}
}
