/*
 * Lists the units of one junior-middle term and opens BooksPlayerActivity on a tapped unit. Tapped
 * units are played from bundled raw resources and downloaded-file path prefixes. A long press
 * offers to download the unit's text and word audio again on a worker thread. The result comes
 * back through myHandler, which then refreshes the list's downloaded marks. ContinuePlayerReceiver
 * handles next and previous requests by checking the neighbouring unit's files. It then either
 * opens the player after a short delay or offers a download. termIndex, unitNameArray and the
 * night-mode colours are shared state, set during onCreate and read by the adapter, listeners and
 * receiver.
 */
package com.dormerel.adultzero.chu;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.dormerel.adultzero.second.BooksPlayerActivity;

/**初中单元列表
 * 1.显示单元列表
 * 2.下载单元文章和单词录音
 * 3.显示已下载的单元列表对号
 */
public class UnitChuActivity extends BaseActivity {
	private ListView mListView;
	private UnitListAdapter listAdapter;
	private View contentLayoutView;
	//单元名
	private String[] unitNameArray;
	/**
	 * Read once from the launching intent. It picks the unit-name array, the unit count in
	 * termCountArray_chu, the download URL and the file names.
	 */
	private int termIndex;
	private boolean night;
	
	/**
	 * Chosen by setChangeNightStyle for day or night mode and applied to every row title in
	 * getView.
	 */
	private int normalTextColor;
	/**
	 * Stays null until setChangeNightStyle decodes the day or night line bitmap into it.
	 */
	Drawable lineDrawable=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit);
		// The adapter is attached in initView while unitNameArray is still null, so getCount
		// reports 0. loadData then fills the array, and changeView notifies the adapter to draw
		// the rows.
		initView();
		loadData();
		changeView();
	}
	
	public void initView(){
		// The intent's extras must carry "termIndex", otherwise getExtras() gives null here. With
		// termIndex 0 the title reads "BOOKS  1".
		termIndex=getIntent().getExtras().getInt("termIndex");
		// Has to run before setDivider below, because it is what assigns lineDrawable and
		// normalTextColor.
		setChangeNightStyle();
		setTopbarTitle("BOOKS  "+(termIndex+1));
		mListView=(ListView)findViewById(R.id.unit_listview);
		mListView.setDivider(lineDrawable);//分割线的颜色
		listAdapter=new UnitListAdapter();
		mListView.setAdapter(listAdapter);
		initListListener();
	}

	/**
	 * 设置晚上和日间模式的布局风格
	 */
	private void setChangeNightStyle() {
		night=night();
		contentLayoutView=findViewById(R.id.unit_layout);
		TextView topbarText=(TextView)findViewById(R.id.topbar_text);
		if(night){
			Bitmap lineBm = BitmapFactory.decodeResource(getResources(),R.drawable.line_dark);
			lineDrawable=new BitmapDrawable(lineBm);
			
			//设置背景
			normalTextColor=getResources().getColor(R.color.dark_normal_text_color);
			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
			topbarText.setTextColor(getResources().getColor(R.color.dark_select_text_color));
		}else{
			Bitmap lineBm = BitmapFactory.decodeResource(getResources(),R.drawable.line);
			lineDrawable=new BitmapDrawable(lineBm);
			
			//设置背景
			normalTextColor=getResources().getColor(R.color.dialog_title_txt_color);
			contentLayoutView.setBackgroundColor(getResources().getColor(R.color.commonbg_color));
			topbarText.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	public void loadData(){
		unitNameArray=loadArrayData(termIndex);
	}

	/**刷新列表显示*/
	public void changeView() {
		listAdapter.notifyDataSetChanged();
	}
	
	public void initListListener(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Bundle bundle=new Bundle();
				
				bundle.putStringArray("unitNameArray", unitNameArray);
				
				//本学期每个单元对应的学期序号和单元序号
				int termCount=getResources().getIntArray(R.array.termCountArray_chu)[termIndex];
				// Every entry gets the current term, and unit indices run 0 to termCount-1. With
				// termCount 3 the arrays are {t,t,t} and {0,1,2}, and listIndex marks which unit
				// to start from.
				int[] termIndex_array=new int[termCount];
				int[] unitIndex_array=new int[termCount];
				for (int i = 0; i < termIndex_array.length; i++) {
					termIndex_array[i]=termIndex;
					unitIndex_array[i]=i;
				}
				bundle.putIntArray("termIndex_array", termIndex_array);
				bundle.putIntArray("unitIndex_array", unitIndex_array);
				bundle.putInt("listIndex", position);
				bundle.putBoolean("autoPlay", false);
				bundle.putBoolean("fromCollect", false);
				// Only directory-and-name prefixes are passed here, with no term, unit or ".mp3"
				// suffix. The receiver below passes complete file names instead.
				String bookPath=Constant.WORDS_DIR_PATH+"/unittext_chu";
				String wordPath=Constant.WORDS_DIR_PATH+"/unitword_chu"+CommonUtil.getUniqueStr(mContext, pref);
				bundle.putString("bookMp3Path",bookPath);
				bundle.putString("wordMp3Path",wordPath);
				// Fourteen raw IDs each, numbered chu00 to chu13, passed alongside the term and
				// unit arrays.
				bundle.putIntArray("bookRawId_array", getRawBookId());
				bundle.putIntArray("wordRawId_array", getRawWordId());
				bundle.putInt("termAddValue", Constant.CHU_TERM_ADD_VALUE);
				gotoActivity(bundle,BooksPlayerActivity.class, false);
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new BuilderDialog(mContext){
					@Override
					public void positiveDo(Dialog dialog) {
						dialog.cancel();
						downloadFile(position);
					}
				}.show("提示",getResources().getString(R.string.reload_tip),"重新下载", "取消", true);
				// Returning true consumes the long press, so the ordinary item click does not also
				// open the player.
				return true;
			}
		});
	}
	
	public int[] getRawBookId() {
		return new int[]{R.raw.unit_text_chu00_00, R.raw.unit_text_chu01_00, R.raw.unit_text_chu02_00,
				R.raw.unit_text_chu03_00, R.raw.unit_text_chu04_00, R.raw.unit_text_chu05_00, R.raw.unit_text_chu06_00,
				R.raw.unit_text_chu07_00, R.raw.unit_text_chu08_00, R.raw.unit_text_chu09_00, R.raw.unit_text_chu10_00,
				R.raw.unit_text_chu11_00, R.raw.unit_text_chu12_00, R.raw.unit_text_chu13_00};
	}
	
	public int[] getRawWordId() {
		return new int[]{R.raw.unit_word_chu00_00, R.raw.unit_word_chu01_00, R.raw.unit_word_chu02_00,
				R.raw.unit_word_chu03_00, R.raw.unit_word_chu04_00, R.raw.unit_word_chu05_00, R.raw.unit_word_chu06_00,
				R.raw.unit_word_chu07_00, R.raw.unit_word_chu08_00, R.raw.unit_word_chu09_00, R.raw.unit_word_chu10_00,
				R.raw.unit_word_chu11_00, R.raw.unit_word_chu12_00, R.raw.unit_word_chu13_00};
	}

	//单元名数组资源按学期序号连续排列
	public String[] loadArrayData(int termindex) {
		// Relies on the generated IDs of the unit-name arrays being consecutive. With termIndex 2
		// this loads the array whose ID is unitNameArray_chu00 + 2.
		return mContext.getResources().getStringArray(R.array.unitNameArray_chu00+termindex);
	}
	
	/**
	 * 下载单元文件，子线程下载文件，下载完成发handler通知主线程更新UI
	 * @param position
	 */
	public void downloadFile(final int position){
		showProgressDialog("下载中,请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url=Constant.URL_IP+"/englishadultzero/term_chu"+termIndex;
				// The text file and the word file are fetched one after the other, and their two
				// results are added together. The handler treats a sum of 0 as success and any
				// other sum as failure.
				int result=downloadSingleNoProgressBar(url,"/unittext_chu", termIndex,position,1)
						+downloadSingleNoProgressBar(url, "/unitword_chu",termIndex,position,1);
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_RESULT, result).sendToTarget();
			}
		}).start();
	}
	
	class ContinuePlayerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//点击下一个按钮
			if(intent.getAction().equals("continue.play.next")){
				final int unitIndex=intent.getExtras().getInt("unitIndex");
				// There is a next unit only while unitIndex is below the term's count minus one.
				// With a count of 10, unitIndex 8 moves to 9, and unitIndex 9 shows the last-unit
				// toast.
				if(unitIndex<getResources().getIntArray(R.array.termCountArray_chu)[termIndex]-1){
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_next));
					// The same check that drives the list's tick mark decides whether to play or
					// to offer a download.
					if(unitFileExist_chu_addword(termIndex,unitIndex+1)){
						Bundle bundle=new Bundle();
						bundle.putInt("termIndex", termIndex);
						bundle.putInt("unitIndex", unitIndex+1);
						bundle.putString("unitName", unitNameArray[unitIndex+1]);
						bundle.putBoolean("autoPlay", true);
						bundle.putBoolean("fromCollect", false);
						// For termIndex 1 and unitIndex 3 this builds WORDS_DIR_PATH +
						// "/unittext_chu1_4.mp3". The word path inserts CommonUtil.getUniqueStr
						// before the same "1_4.mp3" suffix.
						String bookPath=Constant.WORDS_DIR_PATH+"/unittext_chu"+termIndex+"_"+(unitIndex+1)+".mp3";
						String wordPath=Constant.WORDS_DIR_PATH+"/unitword_chu"+CommonUtil.getUniqueStr(mContext, pref)+termIndex+"_"+(unitIndex+1)+".mp3";
						bundle.putString("bookMp3Path",bookPath);
						bundle.putString("wordMp3Path",wordPath);
						bundle.putInt("termAddValue", Constant.CHU_TERM_ADD_VALUE);
						Message msg=new Message();
						msg.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
						msg.obj=bundle;
						// The progress dialog stays up for 1.5 s. The continue-tip message then dismisses it and
						// opens the player.
						myHandler.sendMessageDelayed(msg, 1500);
					}else{
						// The progress dialog opened above is closed before the download prompt
						// appears. Accepting the prompt starts downloadFile for the neighbouring
						// unit.
						stopProgressDialog();
						new BuilderDialog(mContext){
							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								downloadFile(unitIndex+1);
							}
						}.show("提示","该单元文件不存在，请下载。","下载", "取消", true);
					}
				}else{
					showToast("已是最后一个单元");
				}
			}
			
			//点击上一个按钮
			if(intent.getAction().equals("continue.play.pre")){
				final int unitIndex=intent.getExtras().getInt("unitIndex");
				// Unit 0 has no predecessor, so it gets the first-unit toast instead.
				if(unitIndex!=0){
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_pre));
					if(unitFileExist_chu(termIndex,unitIndex-1)){
						Bundle bundle=new Bundle();
						bundle.putInt("termIndex", termIndex);
						bundle.putInt("unitIndex", unitIndex-1);
						bundle.putString("unitName", unitNameArray[unitIndex-1]);
						bundle.putBoolean("autoPlay", true);
						bundle.putBoolean("fromCollect", false);
						String bookPath=Constant.WORDS_DIR_PATH+"/unittext_chu"+termIndex+"_"+(unitIndex-1)+".mp3";
						String wordPath=Constant.WORDS_DIR_PATH+"/unitword_chu"+CommonUtil.getUniqueStr(mContext, pref)+termIndex+"_"+(unitIndex-1)+".mp3";
						bundle.putString("bookMp3Path",bookPath);
						bundle.putString("wordMp3Path",wordPath);
						bundle.putInt("termAddValue", Constant.CHU_TERM_ADD_VALUE);
						Message msg=new Message();
						msg.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
						msg.obj=bundle;
						// Same 1.5 s delay as the next-unit branch, with the bundle carried in
						// msg.obj for the handler to open.
						myHandler.sendMessageDelayed(msg, 1500);
					}else{
						stopProgressDialog();
						new BuilderDialog(mContext){
							@Override
							public void positiveDo(Dialog dialog) {
								dialog.cancel();
								downloadFile(unitIndex-1);
							}
						}.show("提示","该单元文件不存在，请下载。","下载", "取消", true);
					}
				}else{
					showToast("已是第一个单元");
				}
			}
		}
	}
	
	
	//------inner class
	class UnitListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Null until loadData runs, so the list is empty rather than failing.
			if(unitNameArray==null){
				return 0;
			}
			return unitNameArray.length;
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
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_unit, parent, false);
			}
			ImageView rightImage=(ImageView)convertView.findViewById(R.id.item_right);
			// Both visibilities are set on every call, because recycled row views keep whatever
			// state their previous unit left.
			if(unitFileExist_chu_addword(termIndex,position)){
				rightImage.setVisibility(View.VISIBLE);
			}else{
				rightImage.setVisibility(View.INVISIBLE);
			}
			TextView titleText=(TextView)convertView.findViewById(R.id.item_textview);
			titleText.setTextColor(normalTextColor);
			titleText.setText(unitNameArray[position]);
			return convertView;
		}
	}
	
	Handler myHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == Constant.MSG_CANCEL_CONTINUETIP_DIALOG){//实现自动播放下一个单元
				stopProgressDialog();
				// The continue branches always attach a bundle; with no bundle the dialog is
				// simply dismissed.
				if(msg.obj!=null){
					gotoActivity((Bundle) msg.obj,BooksPlayerActivity.class, false);
				}
			}
			//下载文件后显示是否成功
			if(msg.what == Constant.MSG_DOWNLOAD_SINGLE_RESULT){
				stopProgressDialog();
				// msg.obj holds the boxed sum of both download results. A refresh on success lets
				// getView re-check the files and show the tick.
				if(((Integer)msg.obj)==0){
					showToast("下载成功");
					listAdapter.notifyDataSetChanged();
				}else{
					CommonUtil.changeUriIp(UnitChuActivity.this);//更换ip地址
					showTipDialog("下载失败","我知道了");
				}
			}
		};
	};
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
