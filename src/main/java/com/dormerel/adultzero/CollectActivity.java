/*
 * Lists the units saved as collected for the current show type and opens a player for the unit the
 * user taps. loadWordsListData queries MyDataBaseHelper on a worker thread and posts the result to
 * myHandler. On the main thread, myHandler swaps it into unitList and refreshes
 * CollectListAdapter. The click listener, the setBundle_* builders and ContinuePlayerReceiver all
 * read unitList and the PREF_COLLECT_SHOW preference, and share clickPosition. The receiver steps
 * clickPosition for next/previous broadcasts and reloads the list when the show type changes.
 * initView must run before loadData, because the worker thread uses the dbHelper that initView
 * opens; onDestroy closes that helper and unregisters the receiver.
 */
package com.dormerel.adultzero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyDataBaseHelper;
import com.dormerel.adultzero.gong.PlayerGongActivity;
import com.dormerel.adultzero.gong.PlayerGongActivityNew;
import com.dormerel.adultzero.model.UnitModel;
import com.dormerel.adultzero.second.BooksPlayerActivity;

import java.util.ArrayList;

public class CollectActivity extends BaseActivity {

	private ListView mListView;
	private CollectListAdapter listAdapter;
	private MyDataBaseHelper dbHelper;

	/**
	 * Stays null until the first load finishes, so the adapter reports zero rows until then. It is
	 * only replaced on the main thread, inside myHandler.
	 */
	private ArrayList<UnitModel> unitList;
	private static final int MSG_LOAD_DATA_END = 110;
	

	/**
	 * Decoded from R.drawable.line in initView and used as the list divider.
	 */
	Drawable lineDrawable = null;
	/**
	 * Index into unitList of the last unit opened, either by a tap or by a next/previous step; the
	 * receiver moves it from there.
	 */
	private int clickPosition;
	private TextView nodataTv;
	private ContinuePlayerReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);

		initView();
		// Must follow initView, since the query thread started here calls dbHelper, which initView
		// creates and opens.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initView() {
		// Opened here and closed in onDestroy, so the helper stays open for the whole life of the
		// activity.
		dbHelper = new MyDataBaseHelper();
		dbHelper.open(mContext);
		mListView = (ListView) findViewById(R.id.collect_listview);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line);
		lineDrawable = new BitmapDrawable(bitmap);
		mListView.setDivider(lineDrawable);
		listAdapter = new CollectListAdapter();
		mListView.setAdapter(listAdapter);

		nodataTv = (TextView) findViewById(R.id.collect_nodata);

		initListListener();

		// One receiver handles three actions: a show-type change and next/previous requests. On
		// API 33 and above the exported flag is required, and RECEIVER_NOT_EXPORTED restricts
		// delivery to broadcasts from this app.
		IntentFilter filter = new IntentFilter("change_collect_show");
		filter.addAction("continue.play.next.collect");
		filter.addAction("continue.play.pre.collect");
		receiver = new ContinuePlayerReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public void loadData() {
		loadWordsListData();
	}

	/**
	 * Created during construction on the main thread, so it binds to the main looper and
	 * handleMessage runs on the UI thread. This is what lets the worker thread hand its results to
	 * the list safely.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Continue tip: open the next/previous unit posted by ContinuePlayerReceiver
			if (msg.what == Constant.MSG_CANCEL_CONTINUETIP_DIALOG) {
				stopProgressDialog();
				if (msg.obj != null) {
					int showType = pref.getInt(Constant.PREF_COLLECT_SHOW, 0);
					if (showType == 0 || showType == 1) 
					{
						gotoActivityFromMain((Bundle) msg.obj, BooksPlayerActivity.class);
					}
					else
					{
						gotoActivityFromMain((Bundle) msg.obj, PlayerGongActivity.class);
					}
				}
			}
			// Result of loadWordsListData. The list is replaced before notifyDataSetChanged so the
			// adapter redraws with the new size; an empty result shows the no-data text instead.
			if (msg.what == MSG_LOAD_DATA_END) {
				stopProgressDialog();
				if (msg.obj != null) {
					unitList = (ArrayList<UnitModel>) msg.obj;
					listAdapter.notifyDataSetChanged();
					
					if (unitList.size() == 0) {
						nodataTv.setVisibility(View.VISIBLE);
					} else {
						nodataTv.setVisibility(View.GONE);
					}
				}
				// One-time tip: the flag defaults to true and is written false right after the
				// dialog first shows, so it appears only after the first load. commit writes the
				// change synchronously.
				if(pref.getBoolean(Constant.PREF_COLLECT_CHANGE_TIP, true)){
					showTipDialog(getResources().getString(R.string.collet_change_tip), "我知道了");
					pref.edit().putBoolean(Constant.PREF_COLLECT_CHANGE_TIP, false).commit();
				}
			}
		};
	};

	// 加载默认的单词列表
	public void loadWordsListData() {
		// Each call starts a fresh thread. The show type is read when the thread runs, and that
		// type decides which collected units the query returns.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<UnitModel> unitstLists = dbHelper.queryAllCollect(pref.getInt(Constant.PREF_COLLECT_SHOW, 0));
				myHandler.obtainMessage(MSG_LOAD_DATA_END, unitstLists).sendToTarget();
			}
		}).start();
	}

	public void initListListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long arg3) {
				// Saved so that later next/previous broadcasts step from the unit tapped here.
				clickPosition = position;
				Bundle bundle = new Bundle();
				
				// Stored term indices carry an offset for show types other than 0. The branches
				// below subtract it before the file check. For example, a stored term of
				// CHU_TERM_ADD_VALUE + 3 under type 1 is checked as term 3.
				int termIndex = unitList.get(position).getTermIndex();
				int unitIndex = unitList.get(position).getUnitIndex();
				if (pref.getInt(Constant.PREF_COLLECT_SHOW, 0) == 0) 
				{
					if (unitFileExist(termIndex, unitIndex)) 
					{
						// The bundle carries the whole list, not just the tapped unit, plus
						// listIndex pointing at the tap.
						setBundle_zero(bundle, position);
						gotoActivityFromMain(bundle, BooksPlayerActivity.class);
					}
					else
					{
						showToast("播放失败，存储卡内该单元文件不存在。");
					}
				}
				else if (pref.getInt(Constant.PREF_COLLECT_SHOW, 0) == 1) 
				{
					termIndex = termIndex - Constant.CHU_TERM_ADD_VALUE;
					if(unitFileExist_chu_addword(termIndex, unitIndex))
					{
						setBundle_chu(bundle, position);
						gotoActivityFromMain(bundle, BooksPlayerActivity.class);
					}
					else
					{
						showToast("播放失败，存储卡内该单元文件不存在。");
					}
				}
				else
				{
					termIndex = termIndex - Constant.GONG_TERM_ADD_VALUE;
					if(unitFileExist_gong(termIndex, unitIndex))
					{
						setBundle_gong(bundle, position);
						// Under this type the tap opens PlayerGongActivityNew, while continue
						// messages in myHandler and gotoPlayer open PlayerGongActivity.
						gotoActivityFromMain(bundle, PlayerGongActivityNew.class);
					}
					else
					{
						showToast("播放失败，存储卡内该单元文件不存在。");
					}
				}
			}
		});
	}

	/**
	 * Follows the same three-way branch as the click listener, but only adds the offset-free
	 * termIndex to the caller's bundle. When the unit file is missing it shows a toast and does
	 * not navigate.
	 */
	public void gotoPlayer(int termIndex, int unitIndex, Bundle bundle) {
		if (pref.getInt(Constant.PREF_COLLECT_SHOW, 0) == 0) {
			if (unitFileExist(termIndex, unitIndex)) {
				bundle.putInt("termIndex", termIndex);
				gotoActivityFromMain(bundle, BooksPlayerActivity.class);
			} else {
				showToast("播放失败，存储卡内该单元文件不存在。");
			}
		} else if (pref.getInt(Constant.PREF_COLLECT_SHOW, 0) == 1) {
			termIndex = termIndex - Constant.CHU_TERM_ADD_VALUE;
			if (unitFileExist_chu_addword(termIndex, unitIndex)) {
				bundle.putInt("termIndex", termIndex);
				gotoActivityFromMain(bundle, BooksPlayerActivity.class);
			} else {
				showToast("播放失败，存储卡内该单元文件不存在。");
			}
		} else {
			termIndex = termIndex - Constant.GONG_TERM_ADD_VALUE;
			if (unitFileExist_gong(termIndex, unitIndex)) {
				bundle.putInt("termIndex", termIndex);
				gotoActivityFromMain(bundle, PlayerGongActivity.class);
			} else {
				showToast("播放失败，存储卡内该单元文件不存在。");
			}
		}
	}
	
	
	
	
	
	//设置参数 小学
	private void setBundle_zero(Bundle bundle, int clickPosition)
	{
		// The three arrays run in parallel: index i in each describes unitList item i. The
		// listIndex put below indexes all three.
		String[] unitNameArray = new String[unitList.size()];
		int[] termIndex_array = new int[unitList.size()];
		int[] unitIndex_array = new int[unitList.size()];
		for (int i = 0; i < unitList.size(); i++) {
			UnitModel unitModel = unitList.get(i);
			String unitName = unitModel.getUnitName();
			unitNameArray[i] = unitName;
			termIndex_array[i] = unitModel.getTermIndex();
			unitIndex_array[i] = unitModel.getUnitIndex();
		}
		bundle.putStringArray("unitNameArray", unitNameArray);
		bundle.putIntArray("termIndex_array", termIndex_array);
		bundle.putIntArray("unitIndex_array", unitIndex_array);

		bundle.putInt("listIndex", clickPosition);
		// autoPlay is false for a tap, whereas continue steps from ContinuePlayerReceiver set it
		// true.
		bundle.putBoolean("autoPlay", false);
		bundle.putBoolean("fromCollect", true);

		String bookFolderPath = Constant.WORDS_DIR_PATH + "/unittext";
		String wordFolderPath = Constant.WORDS_DIR_PATH + "/unitword";
		bundle.putString("bookMp3Path", bookFolderPath);
		bundle.putString("wordMp3Path", wordFolderPath);

		bundle.putIntArray("bookRawId_array", getRawBookId_zero());
		bundle.putIntArray("wordRawId_array", getRawWordId_zero());

		// The offset that was subtracted from the term indices above; for this type it is 0
		// because stored indices are used as they are.
		bundle.putInt("termAddValue", 0);
	}
	
	
	
	
	//设置参数 初中
	private void setBundle_chu(Bundle bundle, int clickPosition) {

		String[] unitNameArray = new String[unitList.size()];
		int[] termIndex_array = new int[unitList.size()];
		int[] unitIndex_array = new int[unitList.size()];
		for (int i = 0; i < unitList.size(); i++) {
			UnitModel unitModel = unitList.get(i);
			String unitName = unitModel.getUnitName();
			unitNameArray[i] = unitName;
			// Same shape as setBundle_zero, but each term index has CHU_TERM_ADD_VALUE removed,
			// and termAddValue below records that amount.
			termIndex_array[i] = unitModel.getTermIndex() - Constant.CHU_TERM_ADD_VALUE;
			unitIndex_array[i] = unitModel.getUnitIndex();
		}
		bundle.putStringArray("unitNameArray", unitNameArray);
		bundle.putIntArray("termIndex_array", termIndex_array);
		bundle.putIntArray("unitIndex_array", unitIndex_array);

		bundle.putInt("listIndex", clickPosition);
		bundle.putBoolean("autoPlay", false);
		bundle.putBoolean("fromCollect", true);

		String bookFolderPath = Constant.WORDS_DIR_PATH + "/unittext_chu";
		// The word folder name gets a suffix from CommonUtil.getUniqueStr, so this path depends on
		// the context and preferences.
		String wordFolderPath = Constant.WORDS_DIR_PATH + "/unitword_chu" + CommonUtil.getUniqueStr(mContext, pref);
		bundle.putString("bookMp3Path", bookFolderPath);
		bundle.putString("wordMp3Path", wordFolderPath);

		bundle.putIntArray("bookRawId_array", getRawBookId_chu());
		bundle.putIntArray("wordRawId_array", getRawWordId_chu());

		bundle.putInt("termAddValue", Constant.CHU_TERM_ADD_VALUE);
	}
	
	
	
	
	//设置参数 高中
	private void setBundle_gong(Bundle bundle, int clickPosition) {
			String[] unitNameArray = new String[unitList.size()];
			int[] termIndex_array = new int[unitList.size()];
			int[] unitIndex_array = new int[unitList.size()];

			for (int i = 0; i < unitList.size(); i++) {
				UnitModel unitModel = unitList.get(i);
				String unitName = unitModel.getUnitName();
				unitNameArray[i] = unitName;

				// Term indices lose GONG_TERM_ADD_VALUE. Unlike the other builders, this bundle
				// carries only book paths and ids, with no wordMp3Path or wordRawId_array.
				termIndex_array[i] = unitModel.getTermIndex() - Constant.GONG_TERM_ADD_VALUE;
				unitIndex_array[i] = unitModel.getUnitIndex();
			}
			bundle.putStringArray("unitNameArray", unitNameArray);
			bundle.putIntArray("termIndex_array", termIndex_array);
			bundle.putIntArray("unitIndex_array", unitIndex_array);

			bundle.putInt("listIndex", clickPosition);
			bundle.putBoolean("autoPlay", false);
			bundle.putBoolean("fromCollect", true);

			String bookFolderPath = Constant.WORDS_DIR_PATH + "/unittext_gong";
			bundle.putString("bookMp3Path", bookFolderPath);

			bundle.putIntArray("bookRawId_array", getRawBookId_gong());

			bundle.putInt("termAddValue", Constant.GONG_TERM_ADD_VALUE);
	}
	
	
	
	//小学原单词资源
		//Book
		public int[] getRawBookId_zero()
		{
			// Returns a new array of twelve raw resource ids in fixed order on each call.
			// setBundle_zero passes it unchanged.
			int[] raw_bookId =new int[]{
				R.raw.unittext00_00, R.raw.unittext01_00, R.raw.unittext02_00, R.raw.unittext03_00, R.raw.unittext04_00, R.raw.unittext05_00, R.raw.unittext06_00, R.raw.unittext07_00, R.raw.unittext08_00, R.raw.unittext09_00, R.raw.unittext10_00, R.raw.unittext11_00
			};
			return raw_bookId;
		}
		
		//Word
		public int[] getRawWordId_zero()
		{
			int[] raw_wordId =new int[]{
				R.raw.unitword00_00, R.raw.unitword01_00, R.raw.unitword02_00, R.raw.unitword03_00,R.raw.unitword04_00, R.raw.unitword05_00, R.raw.unitword06_00, R.raw.unitword07_00, R.raw.unitword08_00, R.raw.unitword09_00, R.raw.unitword10_00, R.raw.unitword11_00
			};
			return raw_wordId;
		}
		
		
		
	//初中内置资源
		//Book
		public int[] getRawBookId_chu()
		{
			// Fourteen raw text ids, handed to the player by setBundle_chu.
			int[] raw_bookId = new int[]{
				R.raw.unit_text_chu00_00, R.raw.unit_text_chu01_00, R.raw.unit_text_chu02_00, R.raw.unit_text_chu03_00, R.raw.unit_text_chu04_00, R.raw.unit_text_chu05_00, R.raw.unit_text_chu06_00, R.raw.unit_text_chu07_00, R.raw.unit_text_chu08_00, R.raw.unit_text_chu09_00, R.raw.unit_text_chu10_00, R.raw.unit_text_chu11_00, R.raw.unit_text_chu12_00, R.raw.unit_text_chu13_00
			};
			return raw_bookId;
		}
		
		
		
		//Word
		public int[] getRawWordId_chu()
		{
			// Fourteen raw word ids, the counterpart of getRawBookId_chu.
			int[] raw_wordId = new int[]{
				R.raw.unit_word_chu00_00, R.raw.unit_word_chu01_00, R.raw.unit_word_chu02_00, R.raw.unit_word_chu03_00, R.raw.unit_word_chu04_00, R.raw.unit_word_chu05_00, R.raw.unit_word_chu06_00, R.raw.unit_word_chu07_00, R.raw.unit_word_chu08_00, R.raw.unit_word_chu09_00, R.raw.unit_word_chu10_00, R.raw.unit_word_chu11_00, R.raw.unit_word_chu12_00, R.raw.unit_word_chu13_00
			};
			return raw_wordId;
		}
		
		
	//高中内置资源
		//Book
		public int[] getRawBookId_gong()
		{
			// Twenty-six raw text ids; the trailing comma is legal in a Java array initializer and
			// adds no element.
			int[] raw_bookId = new int[]{
				R.raw.unit_text_gong00_00, R.raw.unit_text_gong01_00, R.raw.unit_text_gong02_00, R.raw.unit_text_gong03_00, R.raw.unit_text_gong04_00, R.raw.unit_text_gong05_00, R.raw.unit_text_gong06_00, R.raw.unit_text_gong07_00, R.raw.unit_text_gong08_00, R.raw.unit_text_gong09_00, R.raw.unit_text_gong10_00, R.raw.unit_text_gong11_00, R.raw.unit_text_gong12_00, R.raw.unit_text_gong13_00, R.raw.unit_text_gong14_00, R.raw.unit_text_gong15_00, R.raw.unit_text_gong16_00, R.raw.unit_text_gong17_00, R.raw.unit_text_gong18_00, R.raw.unit_text_gong19_00, R.raw.unit_text_gong20_00, R.raw.unit_text_gong21_00, R.raw.unit_text_gong22_00, R.raw.unit_text_gong23_00, R.raw.unit_text_gong24_00, R.raw.unit_text_gong25_00, 
			};
			return raw_bookId;
		}
		

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what initView set up: the database helper and the receiver registration.
		dbHelper.close();
		unregisterReceiver(receiver);
	}

	/**
	 * Reads unitList directly from the activity instead of keeping its own copy. Each
	 * notifyDataSetChanged after myHandler replaces the list makes it pick up the new contents.
	 */
	class CollectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (unitList == null) {
				return 0;
			}
			return unitList.size();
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
		public View getView(int position, View convertView, ViewGroup group) {
			if (convertView == null) {
				// A new row is inflated only when the ListView has no recycled view to reuse;
				// either way its text is set to the unit name below.
				convertView = getLayoutInflater().inflate(R.layout.item_unit, group, false);
			}
			UnitModel unitModel = unitList.get(position);
			TextView textView = (TextView) convertView.findViewById(R.id.item_textview);
			textView.setText(unitModel.getUnitName());

			return convertView;
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread, the same thread as the
	 * click listener that also writes clickPosition. The three action checks are independent if
	 * statements.
	 */
	class ContinuePlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("continue.play.next.collect")) {
				// clickPosition moves before the bounds check and moves back when there is no such
				// unit, so after "last unit" a following "pre" opens the unit before the last.
				clickPosition = clickPosition + 1;
				// Example: with five units and clickPosition 4, next makes it 5. Since 5 is not
				// below 5, it drops back to 4 and a toast appears instead of a player.
				if (clickPosition < unitList.size()) {
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_next));
					UnitModel unitModel = unitList.get(clickPosition);

					Bundle bundle = new Bundle();

					int showType = pref.getInt(Constant.PREF_COLLECT_SHOW,0);
					int termIndex = unitModel.getTermIndex();
					int unitIndex = unitModel.getUnitIndex();
									
					// Only the single target unit goes into this bundle, with its term offset
					// removed by show type, and no list arrays.
					if(showType == 0)
					{
						bundle.putInt("termIndex", unitModel.getTermIndex());
					}
					else if(showType == 1)
					{
						bundle.putInt("termIndex", unitModel.getTermIndex() - Constant.CHU_TERM_ADD_VALUE);
					}
					else
					{
						bundle.putInt("termIndex", unitModel.getTermIndex() - Constant.GONG_TERM_ADD_VALUE);
					}
					bundle.putInt("unitIndex", unitModel.getUnitIndex());
					bundle.putString("unitName", unitModel.getUnitName());
					// autoPlay is true here, unlike the tap path, so the player is asked to start
					// on its own.
					bundle.putBoolean("autoPlay", true);
					bundle.putBoolean("fromCollect", true);
					
					Message message = new Message();
					message.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
					message.obj = bundle; 
					// The continue-tip message is handled after 1500 ms while the progress dialog is
					// showing. The handler chooses the player from the show type at that moment: 0 or
					// 1 opens BooksPlayerActivity, and any other value opens PlayerGongActivity.
					myHandler.sendMessageDelayed(message, 1500);
				}else{
					clickPosition = clickPosition - 1;
					showToast("最后一个单元");
				}
			}
			if (intent.getAction().equals("continue.play.pre.collect")) {
				clickPosition = clickPosition - 1;
				// Example: at clickPosition 0, previous makes it -1. The check fails, the position
				// is restored to 0 and a toast appears.
				if (clickPosition >= 0) {
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_pre));
					UnitModel unitModel = unitList.get(clickPosition);

					Bundle bundle = new Bundle();
					int showType = pref.getInt(Constant.PREF_COLLECT_SHOW,0);
					int termIndex = unitModel.getTermIndex();
					int unitIndex = unitModel.getUnitIndex();
					
					if(showType == 0)
					{
						bundle.putInt("termIndex", unitModel.getTermIndex());
					}
					else if(showType == 1)
					{
						bundle.putInt("termIndex", unitModel.getTermIndex() - Constant.CHU_TERM_ADD_VALUE);
					}
					else
					{
						bundle.putInt("termIndex", unitModel.getTermIndex() - Constant.GONG_TERM_ADD_VALUE);
					}
					bundle.putInt("unitIndex", unitModel.getUnitIndex());
					bundle.putString("unitName", unitModel.getUnitName());
					bundle.putBoolean("autoPlay", true);
					bundle.putBoolean("fromCollect", true);
					
					Message message = new Message();
					message.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
					message.obj = bundle; 
					// Like the next branch, this delays the continue message by 1500 ms while the
					// progress dialog shows.
					myHandler.sendMessageDelayed(message, 1500);
				}else{
					clickPosition = clickPosition + 1;
					showToast("已是第一个单元");
				}
			}
			if(intent.getAction().equals("change_collect_show")){
				// Reloads the list with whatever show type the preference now holds; clickPosition
				// keeps its old value.
				loadWordsListData();
			}
		}

	}

}
