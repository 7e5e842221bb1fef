/*
 * Shows the unit list for one term, picked by the "termIndex" intent extra, with a marker on each
 * row for which unitFileExist_gong returns true. A tap opens the player with parallel arrays
 * covering every unit of the term, and a long press offers to download that unit again. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, handles requests to
 * move to the next or previous unit: it either opens the player after a delay through myHandler or
 * offers a download. Downloads run on a worker thread and post their result to the same handler,
 * which refreshes the list on success.
 */
package com.dormerel.adultzero.gong;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;

public class UnitGongActivity extends BaseActivity {
	private UnitListAdapter listAdapter;
	private ListView mListView;

	private View contentLayoutView;
	/**
	 * Set by setChangeNightStyle from the night or day palette and applied to every row's text in
	 * getView.
	 */
	private int normalTextColor;

	private boolean night;

	/**
	 * Built by setChangeNightStyle, which initView calls before setDivider, so the divider always
	 * gets the themed line.
	 */
	Drawable lineDrawable = null;

	private String[] unitNameArray;

	/**
	 * Zero-based term index from the launching intent. It indexes the term count array and the
	 * unit name arrays, and it names the download folder.
	 */
	private int termIndex;

	private ContinuePlayerReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit);
		// Order matters: initView creates the adapter, loadData fills unitNameArray, and
		// changeView makes the adapter re-read its count. Until then getCount returns 0.
		initView();
		loadData();
		changeView();
		IntentFilter filter = new IntentFilter("continue.play.nextgong");
		filter.addAction("continue.play.pregong");
		receiver = new ContinuePlayerReceiver();
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public void initView() {
		// The launching intent must carry extras, because getExtras() is dereferenced directly. A
		// missing key reads as 0.
		termIndex = getIntent().getExtras().getInt("termIndex");
		setChangeNightStyle();
		// The title is one-based, so termIndex 2 shows "BOOKS  3".
		setTopbarTitle("BOOKS  " + (termIndex + 1));
		mListView = (ListView) findViewById(R.id.unit_listview);
		mListView.setDivider(lineDrawable);
		listAdapter = new UnitListAdapter();
		mListView.setAdapter(listAdapter);
		initListListener();
	}

	private void setChangeNightStyle() {
		// The night setting is read only once here, so the colours chosen below stay fixed for
		// this activity's lifetime.
		night = this.night();
		contentLayoutView = findViewById(R.id.unit_layout);
		TextView topbarTextView = (TextView) findViewById(R.id.topbar_text);
		if (night) {
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.line_dark);
			lineDrawable = new BitmapDrawable(b);
			normalTextColor = getResources().getColor(R.color.dark_normal_text_color);
			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
			topbarTextView.setTextColor(getResources().getColor(R.color.dark_select_text_color));
		} else {
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.line);
			lineDrawable = new BitmapDrawable(b);
			normalTextColor = getResources().getColor(R.color.dialog_title_txt_color);
			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.commonbg_color));
			topbarTextView.setTextColor(getResources().getColor(R.color.white));
		}
	}

	public void loadData() {
		unitNameArray = loadArrayData(termIndex);
	}

	public void changeView() {
		listAdapter.notifyDataSetChanged();
	}

	class UnitListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards the window before loadData assigns the array.
			if (unitNameArray == null) {
				return 0;
			}
			return unitNameArray.length;
		}

		/**
		 * Items and ids carry no data; the click handlers work from the position alone.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled. Both visibility branches below are set on every call so that a
			// reused row never keeps the marker of another unit.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_unit, parent, false);
			}
			ImageView rightView = (ImageView) convertView.findViewById(R.id.item_right);
			if (unitFileExist_gong(termIndex, position)) {
				rightView.setVisibility(View.VISIBLE);
			} else {
				rightView.setVisibility(View.INVISIBLE);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.item_textview);
			tv.setTextColor(normalTextColor);
			tv.setText(unitNameArray[position]);
			return convertView;
		}
	}

	public void initListListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				Bundle b = new Bundle();
				b.putStringArray("unitNameArray", unitNameArray);
				b.putBoolean("autoPlay", false);
				b.putBoolean("fromCollect", false);
				// The unit count comes from termCountArray_gg, not from unitNameArray.length. With
				// a count of 5, termIndex_array becomes five copies of termIndex and
				// unitIndex_array becomes 0..4, and listIndex picks the clicked entry.
				int totalUnitCount = getResources().getIntArray(R.array.termCountArray_gg)[termIndex];
				int[] termIndex_array = new int[totalUnitCount];
				int[] unitIndex_array = new int[totalUnitCount];
				for (int i = 0; i < totalUnitCount; i++) {
					termIndex_array[i] = termIndex;
					unitIndex_array[i] = i;
				}
				b.putIntArray("termIndex_array", termIndex_array);
				b.putIntArray("unitIndex_array", unitIndex_array);
				b.putInt("listIndex", position);
				b.putString("bookMp3Path", Constant.WORDS_DIR_PATH + "/unittext_gong");
				// The same full raw-id array is sent whatever the term.
				b.putIntArray("bookRawId_array", getRawBookId());
				b.putInt("termAddValue", Constant.GONG_TERM_ADD_VALUE);
				gotoActivity(b, PlayerGongActivityNew.class, false);
			}

		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Returning true consumes the long press, so the plain click handler does not also
				// fire.
				new BuilderDialog(mContext) {

					@Override
					public void positiveDo(Dialog dialog) {
						dialog.cancel();
						downloadFile(position);
					}
				}.show("提示", getResources().getString(R.string.reload_tip), "重新下载", "取消", true);
				return true;
			}
		});
	}

	/**
	 * Returns 26 raw resource ids in name order as a new array on each call.
	 */
	public int[] getRawBookId() {
		int[] rawId_array = new int[] { R.raw.unit_text_gong00_00, R.raw.unit_text_gong01_00, R.raw.unit_text_gong02_00,
				R.raw.unit_text_gong03_00, R.raw.unit_text_gong04_00, R.raw.unit_text_gong05_00,
				R.raw.unit_text_gong06_00, R.raw.unit_text_gong07_00, R.raw.unit_text_gong08_00,
				R.raw.unit_text_gong09_00, R.raw.unit_text_gong10_00, R.raw.unit_text_gong11_00,
				R.raw.unit_text_gong12_00, R.raw.unit_text_gong13_00, R.raw.unit_text_gong14_00,
				R.raw.unit_text_gong15_00, R.raw.unit_text_gong16_00, R.raw.unit_text_gong17_00,
				R.raw.unit_text_gong18_00, R.raw.unit_text_gong19_00, R.raw.unit_text_gong20_00,
				R.raw.unit_text_gong21_00, R.raw.unit_text_gong22_00, R.raw.unit_text_gong23_00,
				R.raw.unit_text_gong24_00, R.raw.unit_text_gong25_00 };
		return rawId_array;
	}

	public String[] loadArrayData(int index) {
		// the unit name arrays of all terms have consecutive resource ids
		int arrayId = R.array.unitNameArray_gong00 + index;
		return mContext.getResources().getStringArray(arrayId);
	}

	/**
	 * Created as a field during construction on the main thread, so its messages, including those
	 * posted from the download thread, are handled on the main thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.MSG_CANCEL_CONTINUETIP_DIALOG: // continue playing the next or previous unit
				stopProgressDialog();
				if (msg.obj != null) {
					// Continue requests open PlayerGongActivity with a single-unit bundle, while
					// list clicks open PlayerGongActivityNew with whole-term arrays.
					gotoActivity((Bundle) msg.obj, PlayerGongActivity.class, false);
				}
				break;
			case Constant.MSG_DOWNLOAD_SINGLE_RESULT:
				stopProgressDialog();
				// The worker posts the summed download result, and 0 means success; the refresh
				// then re-runs getView so the marker appears.
				int result = (Integer) msg.obj;
				if (result == 0) {
					showToast("下载成功");
					listAdapter.notifyDataSetChanged();
				} else {
					CommonUtil.changeUriIp(UnitGongActivity.this);
					showTipDialog("下载失败", "我知道了");
				}
				break;
			}
		}
	};

	class ContinuePlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("continue.play.nextgong")) {
				// unitIndex is the unit the sender is currently on.
				int unitIndex = intent.getExtras().getInt("unitIndex");
				int totalUnitCount = getResources().getIntArray(R.array.termCountArray_gg)[termIndex];
				// With 10 units, unitIndex 8 moves to 9, and unitIndex 9 is the last one, so only
				// the toast appears.
				if (unitIndex < totalUnitCount - 1) {
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_next));
					final int nextIndex = unitIndex + 1;
					if (unitFileExist_gong(termIndex, nextIndex)) {
						Bundle b = new Bundle();
						b.putInt("termIndex", termIndex);
						b.putInt("unitIndex", nextIndex);
						// Names come from unitNameArray, so that array must be at least as long as
						// the term count for this lookup.
						b.putString("unitName", unitNameArray[nextIndex]);
						b.putBoolean("autoPlay", true);
						b.putBoolean("fromCollect", false);
						Message msg = new Message();
						msg.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
						msg.obj = b;
						// After the delay, the continue-tip message closes the progress dialog and
						// opens the player with this bundle.
						myHandler.sendMessageDelayed(msg, 1500);
					} else {
						// The progress dialog shown above is closed at once, because no delayed
						// message will be sent to close it.
						stopProgressDialog();
						new BuilderDialog(mContext) {

							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								downloadFile(nextIndex);
							}
						}.show("提示", "该单元文件不存在，请下载。", "下载", "取消", true);
					}
				} else {
					showToast("已是最后一个单元");
				}
			}
			if (intent.getAction().equals("continue.play.pregong")) {
				int unitIndex = intent.getExtras().getInt("unitIndex");
				// Index 0 is the first unit, so there is no previous one.
				if (unitIndex != 0) {
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_pre));
					// For example, unitIndex 4 loads unit 3 of the same term.
					final int behindIndex = unitIndex - 1;
					if (unitFileExist_gong(termIndex, behindIndex)) {
						Bundle b = new Bundle();
						b.putInt("termIndex", termIndex);
						b.putInt("unitIndex", behindIndex);
						b.putString("unitName", unitNameArray[behindIndex]);
						b.putBoolean("autoPlay", true);
						b.putBoolean("fromCollect", false);
						Message msg = new Message();
						msg.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
						msg.obj = b;
						// Uses the same 1500 ms delay as the next-unit path before the handler
						// opens the player.
						myHandler.sendMessageDelayed(msg, 1500);
					} else {
						stopProgressDialog();
						new BuilderDialog(mContext) {

							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								downloadFile(behindIndex);
							}
						}.show("提示", "该单元文件不存在，请下载。", "下载", "取消", true);
					}
				} else {
					showToast("已是第一个单元");
				}

			}

		}

	}

	/**
	 * The progress dialog is shown on the calling thread, and the network work runs on a new
	 * thread. The handler's MSG_DOWNLOAD_SINGLE_RESULT case closes the dialog, so each call leads
	 * to exactly one result message.
	 */
	public void downloadFile(final int unitIndex) {
		showProgressDialog("下载中,请稍候...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				int result = 0;
				// termIndex 4 gives a uri ending in "/englishadultzero/term_gong4".
				String uri = Constant.URL_IP + "/englishadultzero/term_gong" + termIndex;
				// result starts at 0 and adds the single download's return value, so any nonzero
				// return is reported as a failure.
				result += downloadSingleNoProgressBar(uri, "/unittext_gong", termIndex, unitIndex, 2);
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_RESULT, result).sendToTarget();
			}
		}).start();
	}

	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}
}
