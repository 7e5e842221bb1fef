/*
 * Lists the units of one term, marks the units whose audio files are present, and opens the player
 * or a re-download for a unit. onCreate reads the term index, applies day or night colors, loads
 * the unit names, then refreshes the adapter. The steps run in this order because the divider
 * drawable and row text color exist only after setChangeNightStyle, and the rows need
 * unitNameArray. Downloads run on a worker thread and report back through myHandler, which
 * refreshes the list or shows a failure tip. ContinuePlayerReceiver handles next and previous
 * requests by posting a delayed message that myHandler turns into a player launch.
 */
package com.dormerel.adultzero.second;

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

public class UnitActivity extends BaseActivity {
	
	private ListView mListView;
	private UnitListAdapter listAdapter;

	/**
	 * Zero-based term index from the intent extra. The title shows it plus one, so termIndex 0
	 * gives "BOOKS  1".
	 */
	private int termIndex;
	private boolean night;
	
	/**
	 * Null until loadData runs. getCount reports 0 while it is null, so the adapter is safe to
	 * attach before the data is loaded.
	 */
	private String[] unitNameArray;

	/**
	 * Chosen in setChangeNightStyle and applied to every row in getView, so it must be set before
	 * the first notifyDataSetChanged.
	 */
	private int normalTextColor;
	
	private View contentLayoutView;
	
	/**
	 * Stays null until setChangeNightStyle decodes the day or night line bitmap.
	 */
	Drawable lineDrawable = null;  
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_unit);
 
        initView();
        loadData();
        changeView();
    }

	public void initView() {
		termIndex = getIntent().getExtras().getInt("termIndex");
		setTopbarTitle("BOOKS  " + (termIndex+1));
		
		// Has to run before setDivider below, because it creates lineDrawable. Without it the list
		// would get a null divider.
		setChangeNightStyle();
		
		mListView = (ListView)findViewById(R.id.unit_listview);
		mListView.setDivider(lineDrawable);
		listAdapter = new UnitListAdapter();
		mListView.setAdapter(listAdapter);

		initListListener();
	}
	
	
	private void setChangeNightStyle()
	{
		// The night flag picks which line bitmap, background color and text colors are used below.
		night = night();
        contentLayoutView = findViewById(R.id.unit_layout);
        
        TextView titleTxt = (TextView) findViewById(R.id.topbar_text);

        if(night)
        {
        		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line_dark); 
          	lineDrawable = new BitmapDrawable(mBitmap);

          	normalTextColor = getResources().getColor(R.color.dark_normal_text_color);
          	contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
  			titleTxt.setTextColor(getResources().getColor(R.color.dark_select_text_color));
        }else
        {
        		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line); 
          	lineDrawable = new BitmapDrawable(mBitmap);

          	normalTextColor = getResources().getColor(R.color.dialog_title_txt_color);
          	contentLayoutView.setBackgroundColor(getResources().getColor(R.color.commonbg_color));
  			titleTxt.setTextColor(getResources().getColor(R.color.white));
        }
	}
	
    public void loadData() {
    		unitNameArray = loadArrayData(termIndex);
	}
 
    /**
     * Redraws the rows once unitNameArray has been filled by loadData.
     */
    public void changeView() {
    		listAdapter.notifyDataSetChanged();
    }
 
    public void initListListener() {
    		
    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					final int position, long id) {
    				Bundle bundle = new Bundle();
    				bundle.putStringArray("unitNameArray", unitNameArray);
    				bundle.putBoolean("autoPlay", false);
    			 	bundle.putBoolean("fromCollect", false);
    			 	
    			 	// Builds parallel arrays with one entry per unit of this term. Every term
    			 	// entry is the same and the unit entries count up. For example, termIndex 2
    			 	// with a count of 3 gives termIndex_array {2,2,2} and unitIndex_array {0,1,2}.
    			 	// listIndex is the clicked position within these arrays.
    			 	int termCount = (getResources().getIntArray(R.array.termCountArray))[termIndex];
    		        int[] termIndexArray = new int[termCount];
    		        int[] unitIndexArray = new int[termCount];
    		        for(int i=0; i<termCount; i++)
    		        {
    		        		termIndexArray[i] = termIndex;
    		        		unitIndexArray[i] = i;
    		        }
    		        bundle.putIntArray("termIndex_array", termIndexArray);
    			 	bundle.putIntArray("unitIndex_array", unitIndexArray);
    			 	bundle.putInt("listIndex", position);
    			 	// Only directory prefixes are passed here. The receiver below passes full
    			 	// per-unit file paths instead.
    			 	String bookMp3Path = Constant.WORDS_DIR_PATH + "/unittext";
    			 	String wordMp3Path = Constant.WORDS_DIR_PATH + "/unitword";
    			 	bundle.putString("bookMp3Path", bookMp3Path);
    			 	bundle.putString("wordMp3Path", wordMp3Path);
    			 	
    			 	// Each array holds twelve raw resource ids, and both are rebuilt on every
    			 	// click.
    			 	bundle.putIntArray("bookRawId_array", getRawBookId());
    			 	bundle.putIntArray("wordRawId_array", getRawWordId());
    			 	
    			 	bundle.putInt("termAddValue", 0);
    			 	gotoActivity(bundle, BooksPlayerActivity.class, false);
    			}
    		});
    		
    		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			
    			@Override
    			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
    					final int position, long arg3) {
    				// The positive button closes the dialog and then downloads the unit that was
    				// long-pressed.
    				BuilderDialog dialog = new BuilderDialog(mContext){
    					@Override
    					public void positiveDo(Dialog dialog) {
    						dialog.cancel();
    	      				downloadFile(position);
    	      			}
    	      		};
    	      		dialog.show("提示", getResources().getString(R.string.reload_tip), "重新下载", "取消", true);
    	      		// Returning true consumes the long press, so the item click listener is not
    	      		// also triggered.
    	      		return true;
    			}
    		});
    }
    
    public String[] loadArrayData(int termIndex) {
    		// unit name arrays are consecutive resources, starting with the one for the first term
    		return mContext.getResources().getStringArray(R.array.unitNameArray00 + termIndex);
    }
    
    public int[] getRawBookId(){
    		int[] bookRawId_array = new int[]{ 
    				R.raw.unittext00_00,  R.raw.unittext01_00,  R.raw.unittext02_00,  R.raw.unittext03_00,  
    				R.raw.unittext04_00,  R.raw.unittext05_00,  R.raw.unittext06_00,  R.raw.unittext07_00, 
    				R.raw.unittext08_00,  R.raw.unittext09_00,  R.raw.unittext10_00,  R.raw.unittext11_00   
    				};
    		return bookRawId_array;
    }
    
    public int[] getRawWordId(){
        int[] wordRawId_array = new int[]{ 
        		R.raw.unitword00_00,  R.raw.unitword01_00,  R.raw.unitword02_00,  R.raw.unitword03_00,  
        		R.raw.unitword04_00,  R.raw.unitword05_00,  R.raw.unitword06_00,  R.raw.unitword07_00, 
        		R.raw.unitword08_00,  R.raw.unitword09_00,  R.raw.unitword10_00,  R.raw.unitword11_00   
            };
		return wordRawId_array;
    }
    
    /**
     * Reads the activity's fields directly and has no data of its own. Rows are keyed only by
     * position, which is why getItem and getItemId return placeholders.
     */
    class UnitListAdapter extends BaseAdapter 
    {

		@Override
		public int getCount() {
			if(unitNameArray == null) {
				return 0;
			}else {
				return unitNameArray.length;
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
			View view;
			if(convertView == null) {
				// A new row is inflated only when there is no recycled view to reuse.
				view = getLayoutInflater().inflate(R.layout.item_unit, parent, false);
			}else {
				view = convertView;
			}
			
			ImageView rightImageView = (ImageView) view.findViewById(R.id.item_right);
			// The right-hand icon shows only when the unit's files exist. INVISIBLE keeps the
			// icon's space, so the row layout does not shift between states.
			if(unitFileExist(termIndex, position)) {
				rightImageView.setVisibility(View.VISIBLE);
			}else {
				rightImageView.setVisibility(View.INVISIBLE);
			}
			
			TextView textView1= (TextView)view.findViewById(R.id.item_textview);
			textView1.setTextColor(normalTextColor);
			textView1.setText(unitNameArray[position]);

			return view;
		}
		
    }
    
    
/**
 * Shows a progress dialog, then downloads the text audio and the word audio for unit pos on a new
 * thread. The two return codes are added together, so a total of 0 is reported as success and any
 * other total as failure.
 */
public void downloadFile(final int pos) {
		
		showProgressDialog("下载中,请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
    		    String urlBase = Constant.URL_IP + "/englishadultzero/term" + termIndex;
    		    int ret_code = 0; 
	    		ret_code += downloadSingleNoProgressBar(urlBase,  "/unittext", termIndex, pos, 0);
				ret_code += downloadSingleNoProgressBar(urlBase,  "/unitword", termIndex, pos, 0);
	       	     
				// The result goes to myHandler, so the list refresh and the dialogs happen on the
				// handler's thread rather than the worker thread.
				myHandler.obtainMessage(Constant.MSG_DOWNLOAD_SINGLE_RESULT, Integer.valueOf(ret_code)).sendToTarget();
			}
		}).start();
	}
    
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. The continue-tip message comes delayed from the receiver, and the download
     * result comes from the download thread.
     */
    Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Continue tip: open the player for the next/previous unit
			if(msg.what == Constant.MSG_CANCEL_CONTINUETIP_DIALOG) {
				stopProgressDialog();
				// A message carrying no bundle only closes the progress dialog.
				if(msg.obj != null) {
					gotoActivity((Bundle)msg.obj, BooksPlayerActivity.class, false);
				}
			}
			
			// Download result, 0 means success
			if(msg.what == Constant.MSG_DOWNLOAD_SINGLE_RESULT) {
				int ret_code = ((Integer)msg.obj).intValue();
				if(ret_code == 0){
					showToast("下载成功");
					// Redraws the rows so the icon for the downloaded unit now appears.
					listAdapter.notifyDataSetChanged();
				}else {
					// Before the failure tip, calls CommonUtil.changeUriIp with this activity.
					CommonUtil.changeUriIp(UnitActivity.this);
					showTipDialog("下载失败", "我知道了");
				}
				
				// The progress dialog opened by downloadFile is closed after either outcome.
				stopProgressDialog();
			}
		}
	};
    
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	class ContinuePlayerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Advances only while the unit is before the last one. With a count of 10, unit 8
			// moves to 9, while unit 9 shows the last-unit toast.
			if (intent.getAction().equals("continue.play.next")) {
				Bundle bundle = intent.getExtras();
				int unitIndex = bundle.getInt("unitIndex");
				int unitCount = (getResources().getIntArray(R.array.termCountArray))[termIndex];
				if(unitIndex < unitCount -1 ){
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_next));
					unitIndex++;
					if(unitFileExist(termIndex, unitIndex)){
						Bundle bundle2 = new Bundle();
					 	bundle2.putInt("termIndex", termIndex);
					 	bundle2.putInt("unitIndex", unitIndex);
					 	// The paths name the exact files. For example, termIndex 1 and unitIndex 4
					 	// give "/unittext1_4.mp3" under WORDS_DIR_PATH.
					 	bundle2.putString("unitName", unitNameArray[unitIndex]);
					 	bundle2.putBoolean("autoPlay", true);
					 	bundle2.putBoolean("fromCollect", false);
					 	String bookMp3Path = Constant.WORDS_DIR_PATH + "/unittext" + termIndex
					    		+ "_" + unitIndex + ".mp3";
				 		String wordMp3Path = Constant.WORDS_DIR_PATH + "/unitword" + termIndex
					    		+ "_" + unitIndex + ".mp3";
					 	bundle2.putString("bookMp3Path", bookMp3Path);
					 	bundle2.putString("wordMp3Path", wordMp3Path);
					 	bundle2.putInt("termAddValue", 0);
					 	
					 	Message message = new Message();
						message.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
						message.obj = bundle2;
						// The player opens 1.5 s later. The continue-tip message then closes the
						// progress dialog shown above.
						myHandler.sendMessageDelayed(message, 1500L);
					}else {
						// The progress dialog shown above is closed before the download prompt
						// appears.
						stopProgressDialog();
						// A final copy is needed because the anonymous dialog subclass captures
						// it, while unitIndex itself is reassigned.
						final int unitIndex2 = unitIndex;
						BuilderDialog dialog = new BuilderDialog(mContext){
		      				@Override
		      				public void positiveDo(Dialog dialog) {
		      					dialog.cancel();
		      					downloadFile(unitIndex2);
		      				}
		      			};
		      			dialog.show("提示", "该单元文件不存在，请下载。", "下载", "取消", true);					
					}
				}else {
					showToast("已是最后一个单元");
				}
			}	 
				  
			// Mirrors the next-unit branch, but stops at unit 0 and needs no unit count.
			if (intent.getAction().equals("continue.play.pre")) {
				Bundle bundle = intent.getExtras();
				int unitIndex = bundle.getInt("unitIndex");
				if(unitIndex != 0){
					showProgressDialog(createStringFromRes(R.string.progressdialog_continue_load_pre));
					unitIndex--;
					if(unitFileExist(termIndex, unitIndex)){
						Bundle bundle2 = new Bundle();
					 	bundle2.putInt("termIndex", termIndex);
					 	bundle2.putInt("unitIndex", unitIndex);
					 	bundle2.putString("unitName", unitNameArray[unitIndex]);
					 	bundle2.putBoolean("autoPlay", true);
					 	bundle2.putBoolean("fromCollect", false);
					 	String bookMp3Path = Constant.WORDS_DIR_PATH + "/unittext" + termIndex
					    		+ "_" + unitIndex + ".mp3";
				 		String wordMp3Path = Constant.WORDS_DIR_PATH + "/unitword" + termIndex
					    		+ "_" + unitIndex + ".mp3";
					 	bundle2.putString("bookMp3Path", bookMp3Path);
					 	bundle2.putString("wordMp3Path", wordMp3Path);
					 	bundle2.putInt("termAddValue", 0);
					 	
					 	Message message = new Message();
						message.what = Constant.MSG_CANCEL_CONTINUETIP_DIALOG;
						message.obj = bundle2;
						// Uses the same 1.5 s delay, after which myHandler closes the progress
						// dialog and opens the player.
						myHandler.sendMessageDelayed(message, 1500L);	
					}else {
						stopProgressDialog();
						final int unitIndex2 = unitIndex;
						BuilderDialog dialog = new BuilderDialog(mContext){
		      				@Override
		      				public void positiveDo(Dialog dialog) {
		      					dialog.cancel();
		      					downloadFile(unitIndex2);
		      				}
		      			};
		      			dialog.show("提示", "该单元文件不存在，请下载。", "下载", "取消", true);
					}
				}else {
					showToast("已是第一个单元");
				}
			}
			
		}
		
	}
	
}
