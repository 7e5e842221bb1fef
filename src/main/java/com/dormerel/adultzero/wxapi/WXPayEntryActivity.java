/*
 * Shows the user's points balance and a grid of recharge options loaded from the server, then
 * takes payment through Alipay or WeChat. All network and SDK calls run on short-lived threads
 * that post results to myHandler, which updates views on the main thread. infoBean must be loaded
 * before the grid is bound, because the adapter and onClick both index its sale list with
 * selectPosition. A WeChat payment leaves the app and comes back through onCreate or onNewIntent
 * into onResp. Both payment paths end in doQueryPoint(true), which polls the balance with one
 * retry.
 */
package com.dormerel.adultzero.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.bean.PayInfoBean;
import com.dormerel.adultzero.bean.PriceInfoBean;
import com.dormerel.adultzero.bean.QueryPointBean;
import com.dormerel.adultzero.bean.SaleBean;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.MyGridView;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.net.LoadDataManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

public class WXPayEntryActivity extends BaseActivity  implements View.OnClickListener,IWXAPIEventHandler{

	/**
	 * Both activities pass this id to WXAPIFactory, so the WeChat callbacks here and in
	 * WXEntryActivity use the same registration.
	 */
	public static final String WX_APPID = "YOUR_WX_APPID";

	/**
	 * These codes select branches in myHandler. Price loading also posts the plain codes 0 for
	 * success and 1 for a server error.
	 */
	private static final int SDK_PAY_FLAG = 100;
	public static final int MSG_NULL = -1;
	private static final int MSG_GET_PAYINFO_ERROR = 10;
	private static final int MSG_GET_PAYINFO_NORMAL = 11;
	private static final int MSG_ADD_POINT_NULL = 19;
	private static final int MSG_ADD_POINT_NORMAL = 21;
	private static final int MSG_QUERY_POINT_SUCCESS = 23;
	private static final int MSG_QUERY_POINT_FAILED = 24;
	private static final int MSG_GET_WX_INFO_NORMAL = 30;
	private static final int MSG_GET_WX_INFO_ERROR = 31;
	private static final int MSG_DIALOG_TIME_SECOND_01 = 50;
	private static final int MSG_DIALOG_TIME_SECOND_02 = 51;
	private static final int MSG_DIALOG_TIME_SECOND_03 = 52;

	private PriceInfoBean infoBean;
	private LoadDataManager loadManager;
	private MyGridView myGridView;
	private ScrollView mScrollView;
	/**
	 * -1 means no recharge option is picked yet, and onClick refuses to pay until the grid sets a
	 * real index.
	 */
	private int selectPosition = -1;
	private RelativeLayout layoutZhifubao;
	private RelativeLayout layoutWeixin;
	/**
	 * For WeChat this is written on the pay_weixin thread before MSG_GET_WX_INFO_NORMAL is posted,
	 * and that handler case reads the request from it.
	 */
	private PayInfoBean payInfobean;
	private IWXAPI api;
	/**
	 * Counts failed balance queries after a payment, so MSG_ADD_POINT_NULL retries only once.
	 */
	private int addPointFailedTime;
	private TextView pointValueTv;

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// A failed balance query after a payment gets one retry; the counter starts again once
			// the query succeeds or is given up.
			case MSG_ADD_POINT_NULL:
				addPointFailedTime ++;
				if (addPointFailedTime < 2) {
					doQueryPoint(true);
				}else {
					addPointFailedTime = 0;
					stopProgressDialog();
				}
				break;
			// The server's count updates both the label and the cached value in PrefUtil.
			case MSG_ADD_POINT_NORMAL:
				addPointFailedTime = 0;
				stopProgressDialog();
				if (msg.obj != null) {
					QueryPointBean bean = (QueryPointBean) msg.obj;
					setPointShow(bean.getCountPoints());
					PrefUtil.savePoints(mContext, bean.getCountPoints());
				}
				showToast("充值成功");
				break;
			// The worker has already saved the new count to PrefUtil, so the label reads it back
			// from there.
			case MSG_QUERY_POINT_SUCCESS:
				stopProgressDialog();
				setPointShow(PrefUtil.getPoints(mContext));
				break;
			case MSG_QUERY_POINT_FAILED:
				stopProgressDialog();
				break;

			// Posted when price info or WeChat order info comes back null.
			case MSG_NULL:
				stopProgressDialog();
				showToast("连接超时");
				break;
			// Prices loaded. An empty sale list is replaced by one option with price 1 and sale 1,
			// which the grid shows as ¥1 and 1*1*50 = 50 points.
			case 0:
				stopProgressDialog();
				if (infoBean != null && infoBean.getSaleList() != null) {
					if (infoBean.getSaleList().size() == 0) {
						SaleBean saleBean = new SaleBean();
						saleBean.setPrice(1);
						saleBean.setSale(1);
						ArrayList<SaleBean> saleList = new ArrayList<SaleBean>();
						saleList.add(saleBean);
						infoBean.setSaleList(saleList);
					}
				}
				myGridView.setAdapter(new GridViewAdapter());
				mScrollView.setVisibility(View.VISIBLE);
				break;
			// The server answered with a nonzero code, and obj carries its message.
			case 1:
				stopProgressDialog();
				if (msg.obj != null) {
					showToast(msg.obj.toString());
				}
				break;
			// The Alipay order string from the server is handed straight to the SDK.
			case MSG_GET_PAYINFO_NORMAL:
				stopProgressDialog();
				if (msg.obj != null) {
					PayInfoBean bean = (PayInfoBean) msg.obj;
					payInfobean = bean;
					String payInfo = bean.getInfo();
					pay_zhifubao(payInfo);
				}
				break;
			case MSG_GET_PAYINFO_ERROR:
				stopProgressDialog();
				if (msg.obj != null) {
					showToast(msg.obj.toString());
				}
				break;

			// doQueryPoint posts these at 1, 2 and 3 seconds, so the dialog counts 3, 2, 1 before
			// the balance query runs.
			case MSG_DIALOG_TIME_SECOND_01:
				showProgressDialog("充值中，请稍候...", "3");
				break;
			case MSG_DIALOG_TIME_SECOND_02:
				showProgressDialog("充值中，请稍候...", "2");
				break;
			case MSG_DIALOG_TIME_SECOND_03:
				showProgressDialog("充值中，请稍候...", "1");
				break;

				// 微信部分：
			case MSG_GET_WX_INFO_NORMAL:
				stopProgressDialog();
				api.sendReq(payInfobean.getPayReq());
				break;
			case MSG_GET_WX_INFO_ERROR:
				stopProgressDialog();
				if (msg.obj != null) {
					showToast(msg.obj.toString());
				}
				break;

			// Only status "9000" starts the balance query. Every other status ends with a toast
			// and leaves the balance label unchanged.
			case SDK_PAY_FLAG:
				stopProgressDialog();
				@SuppressWarnings("rawtypes")
				PayResult payResult = new PayResult((Map) msg.obj);
				String resultInfo = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultInfo, "9000")) {
					// 支付成功，查询积分
					doQueryPoint(true);
				} else {
					// "8000"：支付结果确认中；"6001"：支付取消；其他值为支付失败
					if (TextUtils.equals(resultInfo, "8000")) {
						Toast.makeText(WXPayEntryActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					} else if (TextUtils.equals(resultInfo, "6001")) {
						Toast.makeText(WXPayEntryActivity.this, "支付取消",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(WXPayEntryActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_points);
		setTopbarTitle("我的积分");
		myGridView = (MyGridView) findViewById(R.id.points_sale_gridview);
		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes infoBean's sale list when a pay button is pressed.
				selectPosition = position;
				for (int i = 0; i < parent.getCount(); i++) {
					View v = parent.getChildAt(i);
					if (position == i) {
						view.setBackgroundResource(R.drawable.board_white_redcircle_shape);
					}else {
						v.setBackgroundResource(R.drawable.board_white_shape);
					}
					v.setBackgroundResource(R.drawable.board_white_shape);
				}
				view.setBackgroundResource(R.drawable.board_white_redcircle_shape);
			}
		});

		// Loading starts at once. The grid gets its adapter only when the handler receives code 0.
		loadManager = LoadDataManager.getInstance(this);
		showProgressDialog();
		doGetPriceInfo();

		layoutZhifubao = (RelativeLayout) findViewById(R.id.points_layout_zhifubao);
		layoutWeixin = (RelativeLayout) findViewById(R.id.points_layout_weixin);
		layoutZhifubao.setOnClickListener(this);
		layoutWeixin.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.points_scroll);
		mScrollView.setVisibility(View.INVISIBLE);
		TextView questionQQ = (TextView) findViewById(R.id.points_question_qq);
		questionQQ.setOnClickListener(this);
		questionQQ.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );// 下划线
		questionQQ.getPaint().setAntiAlias(true);// 抗锯齿
		pointValueTv = (TextView) findViewById(R.id.points_balance_value_tv);
		// The cached balance is shown until a server query replaces it.
		setPointShow(PrefUtil.getPoints(this));

		// 微信相关
		api = WXAPIFactory.createWXAPI(WXPayEntryActivity.this, WX_APPID, false);
		// The app is registered before handleIntent, so a launch carrying a WeChat payment result
		// reaches onResp during creation.
		api.registerApp(WX_APPID);
		api.handleIntent(getIntent(), this);		

		mScrollView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent keeps getIntent current. The WeChat SDK reads the result from this
		// intent and calls onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * Type 5 is the payment callback. errCode 0 starts the post-payment balance query, and any
	 * other code is shown with its text.
	 */
	@Override
	public void onResp(BaseResp resp) {
		// 5：微信支付的回调类型
		if(resp.getType() == 5){
			if(resp.errCode == 0){
				showToast("回调成功");
				showProgressDialog("充值中，请稍候...");
				doQueryPoint(true);
			}else {
				String payInfo = resp.errCode +"--" + resp.errStr;
				Toast.makeText(this, "支付失败" + payInfo, Toast.LENGTH_LONG).show();			
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * infoBean is assigned on the worker thread before the message is posted, so the handler and
	 * the adapter see the loaded value.
	 */
	private void doGetPriceInfo() {
		showProgressDialog("请求中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				infoBean = loadManager.getPriceInfoBean();
				if (infoBean == null) {
					myHandler.sendEmptyMessage(MSG_NULL);
				}else if (infoBean.getCode() == 0) {
					myHandler.sendEmptyMessage(0);
				}else {
					myHandler.obtainMessage(1, infoBean.getMsg()).sendToTarget();
				}
			}
		}).start();
	}


	/**
	 * Asks the server for an Alipay order for the chosen price and points, passing "01" as given.
	 * On success the handler starts pay_zhifubao with the order string.
	 */
	private void doGetPayInfo(final int money, final int jifen) {
		showProgressDialog("连接中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayInfoBean bean = loadManager.getPayInfoBean("01", money, jifen);
				if (bean == null) {
					myHandler.obtainMessage(MSG_GET_PAYINFO_ERROR, "连接超时").sendToTarget();
				}else if (bean.getCode() == 0) {
					myHandler.obtainMessage(MSG_GET_PAYINFO_NORMAL, bean).sendToTarget();
				}else {
					myHandler.obtainMessage(MSG_GET_PAYINFO_ERROR, bean.getMsg()).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * With afterPayment true, it shows a countdown and waits 3.5 s, then queries. A null or failed
	 * reply triggers one retry through MSG_ADD_POINT_NULL. With false, it queries at once and
	 * saves the count before posting.
	 */
	private void doQueryPoint(final boolean afterPayment){
		if (afterPayment) {
			showProgressDialog("充值中，请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_SECOND_01, 1000);
					myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_SECOND_02, 2000);
					myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_SECOND_03, 3000);
					try {
						// The sleep outlasts the last countdown message at 3000 ms, so the query
						// starts after the dialog shows 1.
						Thread.sleep(3500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					QueryPointBean bean = loadManager.getQueryPointBean();
					if (bean == null) {
						myHandler.obtainMessage(MSG_ADD_POINT_NULL).sendToTarget();
					}else if (bean.getCode() == 0) {
						myHandler.obtainMessage(MSG_ADD_POINT_NORMAL, bean).sendToTarget();
					}else {
						myHandler.obtainMessage(MSG_ADD_POINT_NULL).sendToTarget();
					}
				}
			}).start();
		}else {
			showProgressDialog("查询中，请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					QueryPointBean bean = loadManager.getQueryPointBean();
					if (bean != null && bean.getCode() == 0) {
						PrefUtil.savePoints(mContext, bean.getCountPoints());
						myHandler.obtainMessage(MSG_QUERY_POINT_SUCCESS).sendToTarget();
					}else {
						myHandler.obtainMessage(MSG_QUERY_POINT_FAILED).sendToTarget();
					}
				}
			}).start();
		}
	}

	private void setPointShow(int point) {
		pointValueTv.setText(point + " 积分");
	}

	/**
	 * PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its result
	 * map is posted as SDK_PAY_FLAG.
	 */
	public void pay_zhifubao(final String payInfo) {

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(WXPayEntryActivity.this);
				@SuppressWarnings("rawtypes")
				Map result = alipay.payV2(payInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		};
		Thread thread = new Thread(payRunnable);
		thread.start();
	}

	/**
	 * Fetches a WeChat pay request for the chosen option. When a request is present, the handler
	 * sends it with api.sendReq, and the outcome arrives later in onResp.
	 */
	private void pay_weixin(final int money, final int jifen) {
		showProgressDialog("连接中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				payInfobean = loadManager.getPayInfoBean_wx(money, jifen);
				if (payInfobean == null) {
					myHandler.sendEmptyMessage(MSG_NULL);
					return;
				}else {
					if(payInfobean.getPayReq() != null){
						myHandler.sendEmptyMessage(MSG_GET_WX_INFO_NORMAL);
					}else {
						myHandler.obtainMessage(MSG_GET_WX_INFO_ERROR, payInfobean.getMsg()).sendToTarget();
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.points_question_qq:
			CommonUtil.startQQ(this);
			break;
		case R.id.points_layout_zhifubao:
			if (selectPosition == -1) {
				showToast("请先选择充值金额。");
			}else {
				SaleBean saleBean = infoBean.getSaleList().get(selectPosition);
				doGetPayInfo(saleBean.getPrice(), getJifenValue(saleBean));
			}
			break;
		case R.id.points_layout_weixin:
			if(!api.isWXAppInstalled()){
				showToast("请先安装微信");
				return;
			}
			if (selectPosition == -1) {
				showToast("请先选择充值金额。");
			}else {
				SaleBean saleBean = infoBean.getSaleList().get(selectPosition);
				pay_weixin(saleBean.getPrice(), getJifenValue(saleBean));
			}
			break;
		}
	}

	/**
	 * Points are price × sale × 50, truncated to int. For example, price 10 with sale 1.5 gives 10
	 * × 1.5 × 50 = 750.
	 */
	private int getJifenValue(SaleBean saleBean) {
		return (int) (saleBean.getPrice() * saleBean.getSale() * 50);
	}

	/**
	 * Holds an item's four child views so that recycled grid cells skip findViewById.
	 */
	static class ViewHolderGridView {
		TextView jifenTv;
		ImageView zhekouCoverIv;
		TextView yuanjiaTv;
		TextView moneyTv;
	}

	/**
	 * Reads infoBean directly, and getCount returns 0 until a sale list exists.
	 */
	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (infoBean == null || infoBean.getSaleList() == null) {
				return 0;
			}
			return infoBean.getSaleList().size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderGridView holder = null;
			if (convertView == null) {
				convertView = WXPayEntryActivity.this.getLayoutInflater().inflate(R.layout.item_sale_gridview,
						parent, false);
				holder = new ViewHolderGridView();
				holder.jifenTv = (TextView) convertView.findViewById(R.id.item_sale_gridview_tv_point);
				holder.moneyTv = (TextView) convertView.findViewById(R.id.item_sale_gridview_tv_money);
				holder.yuanjiaTv = (TextView) convertView.findViewById(R.id.item_sale_gridview_tv_yuanjia);
				holder.zhekouCoverIv = (ImageView) convertView.findViewById(R.id.item_sale_gridview_iv_zhekou);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolderGridView) convertView.getTag();
			}
			// The strike-through is set on every bind because cells are recycled.
			holder.yuanjiaTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			SaleBean bean = infoBean.getSaleList().get(position);
			double sale = bean.getSale();
			int point = getJifenValue(bean);
			int money = bean.getPrice();
			// The struck-through price is price × sale, truncated. For price 10 and sale 1.5 it
			// shows ¥15 beside ¥10元, and it is hidden when sale is exactly 1.0.
			int yuanjia = (int) (bean.getPrice() * sale);

			holder.yuanjiaTv.setVisibility(View.VISIBLE);
			if (sale == 1.0) {
				holder.yuanjiaTv.setVisibility(View.GONE);
			}
			holder.jifenTv.setText(point+" 积分");
			holder.moneyTv.setText("¥" + money + "元");
			holder.yuanjiaTv.setText("¥" + yuanjia);
			int zhekouIcRes = getZhekouCoverIvResId(sale);
			// The badge is hidden first and shown only when a drawable matches, so a recycled cell
			// does not keep an earlier badge.
			holder.zhekouCoverIv.setVisibility(View.GONE);
			if (zhekouIcRes != -1) {
				holder.zhekouCoverIv.setVisibility(View.VISIBLE);
				holder.zhekouCoverIv.setImageResource(zhekouIcRes);
			}

			return convertView;
		}
	}

	/**
	 * Maps a sale ratio to a badge drawable by exact comparison. 1.0 and any value not listed
	 * return -1, which means no badge.
	 */
	public int getZhekouCoverIvResId(double sale) {	
		if (sale == 1.0) {
			return -1;
		}else if (sale == 1.1) {
			return R.drawable.ic_zhekou_01;
		}else if (sale == 1.2) {
			return R.drawable.ic_zhekou_02;
		}else if (sale == 1.3) {
			return R.drawable.ic_zhekou_03;
		}else if (sale == 1.4) {
			return R.drawable.ic_zhekou_04;
		}else if (sale == 1.5) {
			return R.drawable.ic_zhekou_05;
		}else if (sale == 1.6) {
			return R.drawable.ic_zhekou_06;
		}else if (sale == 1.7) {
			return R.drawable.ic_zhekou_07;
		}else if (sale == 1.8) {
			return R.drawable.ic_zhekou_08;
		}else if (sale == 1.9) {
			return R.drawable.ic_zhekou_09;
		}else if (sale == 2.0) {
			return R.drawable.ic_zhekou_10;
		}else if (sale == 1.25) {
			return R.drawable.ic_zhekou_11;
		}else {
			return -1;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears queued messages, including pending countdown steps, so they are not handled after
		// the activity is destroyed.
		myHandler.removeCallbacksAndMessages(null);
	}
}
