/*
 * Shows the user's point balance and a grid of priced point packages loaded from the server, and
 * lets the user buy the selected package through Alipay or WeChat Pay. Network and payment calls
 * run on background threads through LoadDataManager or the payment SDKs, and their results come
 * back as messages to myHandler, which runs on the main thread and updates the dialogs, the grid
 * and the balance text. The fields infoBean, selectPosition and payInfobean are shared between
 * those threads, the click handler and the handler. After a successful payment on either channel,
 * doQueryPoint(true) waits through a countdown, fetches the balance from the server, retries once
 * on failure, then saves and shows it. WeChat results arrive in onResp after api.handleIntent is
 * called from onCreate or onNewIntent.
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

public class WXPayEntryActivityTemp extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {
    public static final String WX_APPID = "WX_APP_ID_PLACEHOLDER";
    /**
     * Message codes for myHandler: worker threads send them and handleMessage dispatches on them.
     * Price-info success and failure use the literal codes 0 and 1, which none of these constants
     * share.
     */
    private static final int MSG_ADD_POINT_NORMAL = 21;
    private static final int MSG_ADD_POINT_NULL = 19;
    private static final int MSG_GET_WX_INFO_NORMAL = 30;
    private static final int MSG_GET_WX_INFO_ERROR = 31;
    private static final int MSG_GET_PAYINFO_NORMAL = 11;
    private static final int MSG_GET_PAYINFO_ERROR = 10;
    private static final int MSG_QUERY_POINT_SUCCESS = 23;
    private static final int MSG_QUERY_POINT_FAILED = 24;
    private static final int SDK_PAY_FLAG = 100;
    /**
     * The three countdown codes are posted by doQueryPoint(true) with delays of 1, 2 and 3
     * seconds, and each one redraws the recharge dialog with the label "3", "2" or "1".
     */
    private static final int MSG_DIALOG_TIME_SECOND_01 = 50;
    private static final int MSG_DIALOG_TIME_SECOND_02 = 51;
    private static final int MSG_DIALOG_TIME_SECOND_03 = 52;
    /**
     * Sent when a request returns null; the handler closes the dialog and shows a timeout toast.
     */
    public static final int MSG_NULL = -1;

    private IWXAPI api;
    private RelativeLayout layoutZhifubao;
    private RelativeLayout layoutWeixin;
    private ScrollView mScrollView;
    private MyGridView myGridView;
    private LoadDataManager loadManager;
    private PriceInfoBean infoBean;
    private PayInfoBean payInfobean;
    private TextView pointValueTv;
    /**
     * Counts consecutive failed balance fetches after a payment; it is reset to 0 on success or
     * after the second failure.
     */
    private int addPointFailedTime;
    /**
     * Index into infoBean's sale list picked in the grid; -1 means nothing is picked yet, and both
     * payment buttons refuse to start then.
     */
    private int selectPosition=-1;

    @SuppressLint("HandlerLeak")
    Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    stopProgressDialog();
                    // A non-null but empty sale list is replaced by one package with price 1 and
                    // sale 1, so the grid offers one item instead of none; by getJifenValue that
                    // item is worth 1 × 1 × 50 = 50 points.
                    if (infoBean != null && infoBean.getSaleList() != null && infoBean.getSaleList().size() == 0) {
                        SaleBean bean = new SaleBean();
                        bean.setPrice(1);
                        bean.setSale(1);
                        ArrayList<SaleBean> als = new ArrayList<SaleBean>();
                        als.add(bean);
                        infoBean.setSaleList(als);
                    }
                    // The adapter reads infoBean directly, so it is attached only here, after the
                    // worker has assigned the field and posted code 0.
                    myGridView.setAdapter(new GridViewAdapter());
                    mScrollView.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_PAYINFO_ERROR:
                    stopProgressDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    }
                    break;
                case MSG_GET_PAYINFO_NORMAL:
                    stopProgressDialog();
                    if (msg.obj != null) {
                        // The bean is kept in the field, and its order string goes to
                        // pay_zhifubao, which runs the Alipay SDK on its own thread.
                        payInfobean = (PayInfoBean) msg.obj;
                        String info = payInfobean.getInfo();
                        pay_zhifubao(info);
                    }
                    break;
                case 1:
                    stopProgressDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    }
                    break;
                case MSG_ADD_POINT_NULL:
                    // Trace: the first failure raises the count to 1, which is below 2, so a
                    // second fetch with a new countdown starts; a second failure raises it to 2,
                    // resets it and just closes the dialog, with no toast.
                    addPointFailedTime++;
                    if (addPointFailedTime < 2) {
                        doQueryPoint(true);
                        break;
                    } else {
                        addPointFailedTime = 0;
                        stopProgressDialog();
                    }
                    break;
                case MSG_ADD_POINT_NORMAL:
                    // The returned total both updates the label and is saved through PrefUtil, so
                    // the next onCreate can show it before any fetch.
                    addPointFailedTime = 0;
                    stopProgressDialog();
                    if (msg.obj != null) {
                        QueryPointBean pointBean = (QueryPointBean) msg.obj;
                        setPointShow(pointBean.getCountPoints());
                        PrefUtil.savePoints(mContext, pointBean.getCountPoints());
                    }
                    showToast("充值成功");
                    break;
                case MSG_QUERY_POINT_FAILED:
                    stopProgressDialog();
                    break;
                case MSG_QUERY_POINT_SUCCESS:
                    stopProgressDialog();
                    // The plain query has already saved the points on its worker thread, so the
                    // handler only reads them back from PrefUtil here.
                    setPointShow(PrefUtil.getPoints(mContext));
                    break;
                case MSG_DIALOG_TIME_SECOND_01:
                    showProgressDialog("充值中，请稍候...", "3");
                    break;
                case MSG_DIALOG_TIME_SECOND_02:
                    showProgressDialog("充值中，请稍候...", "2");
                    break;
                case MSG_DIALOG_TIME_SECOND_03:
                    showProgressDialog("充值中，请稍候...", "1");
                    break;
                case MSG_GET_WX_INFO_NORMAL:
                    stopProgressDialog();
                    // pay_weixin assigned payInfobean and checked that its request is non-null
                    // before posting this code; sendReq hands the request to WeChat, whose answer
                    // comes back through onResp.
                    api.sendReq(payInfobean.getPayReq());
                    break;
                case MSG_GET_WX_INFO_ERROR:
                    stopProgressDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    }
                    break;
                case MSG_NULL:
                    stopProgressDialog();
                    showToast("连接超时");
                    break;
                // The braces give payResult and its strings their own scope; PayResult wraps the
                // map that PayTask.payV2 returned.
                case SDK_PAY_FLAG: {
                    stopProgressDialog();
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the points are not added locally; the server balance is
                        // fetched after the countdown.
                        doQueryPoint(true);
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(WXPayEntryActivityTemp.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // “6001”为用户取消，其他值为支付失败
                            if (TextUtils.equals(resultStatus, "6001")) {
                                Toast.makeText(WXPayEntryActivityTemp.this, "支付取消", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(WXPayEntryActivityTemp.this, "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The price request starts before the views below are looked up, but its message is only
        // handled after onCreate returns, because the handler shares this thread, so myGridView
        // and mScrollView are assigned by then.
        setContentView(R.layout.activity_points);
        setTopbarTitle("我的积分");
        myGridView = (MyGridView) findViewById(R.id.points_sale_gridview);
        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is kept for onClick, and the tapped cell gets the red-outlined
                // background last, so it ends up highlighted.
                selectPosition=position;
                for (int i = 0; i < parent.getCount(); i++) { 
                    View v = parent.getChildAt(i); 
                    if (position == i) { 
                        view.setBackgroundResource(R.drawable.board_white_redcircle_shape);
                    } else {     
                        v.setBackgroundResource(R.drawable.board_white_shape);
                    } 
                    v.setBackgroundResource(R.drawable.board_white_shape);
                } 
                view.setBackgroundResource(R.drawable.board_white_redcircle_shape);
            }
        });
        loadManager = LoadDataManager.getInstance(this);
        showProgressDialog();
        doGetPriceInfo();
        layoutZhifubao = (RelativeLayout) findViewById(R.id.points_layout_zhifubao);
        layoutWeixin = (RelativeLayout) findViewById(R.id.points_layout_weixin);
        layoutZhifubao.setOnClickListener(this);
        layoutWeixin.setOnClickListener(this);
        mScrollView = (ScrollView) findViewById(R.id.points_scroll);
        mScrollView.setVisibility(View.INVISIBLE);
        TextView questionQqTv = (TextView) findViewById(R.id.points_question_qq);
        questionQqTv.setOnClickListener(this);
        questionQqTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        questionQqTv.getPaint().setAntiAlias(true);
        pointValueTv = (TextView) findViewById(R.id.points_balance_value_tv);
        // The cached balance from PrefUtil is shown at once, before any server query.
        setPointShow(PrefUtil.getPoints(this));
        // The API must be created and registered before handleIntent, which passes a WeChat result
        // carried by the launch intent to onReq or onResp; onNewIntent and onClick use this same
        // field.
        api = WXAPIFactory.createWXAPI(this, WX_APPID, false);
        api.registerApp(WX_APPID);
        api.handleIntent(getIntent(), this);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent, and its WeChat result is
        // then passed to onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: WeChat pay response
        if (resp.getType() == 5) {
            // In the WeChat SDK an errCode of 0 means success, so the balance is fetched; any
            // other code is shown with errStr in a long toast.
            if (resp.errCode == 0) {
                showToast("回调成功");
                showProgressDialog("充值中，请稍候...");
                doQueryPoint(true);
            } else {
                String result = resp.errCode + "--" + resp.errStr;
                Toast.makeText(this, "支付失败" + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Assigns the shared infoBean on the worker thread, then posts MSG_NULL when it is null, 0
     * when its code is 0, or 1 with the server message for any other code.
     */
    private void doGetPriceInfo() {
        showProgressDialog("请求中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                infoBean = loadManager.getPriceInfoBean();
                if (infoBean == null) {
                    myHandler.sendEmptyMessage(MSG_NULL);
                } else {
                    if (infoBean.getCode() == 0) {
                        myHandler.sendEmptyMessage(0);
                    } else {
                        myHandler.obtainMessage(1, infoBean.getMsg()).sendToTarget();
                    }
                }
            }
        }).start();
    }

    private void doGetPayInfo(final int money, final int jifen) {
        showProgressDialog("连接中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The local infoBean hides the field, so a pay-info request leaves the loaded
                // price list untouched; the constant "01" is passed through as given.
                PayInfoBean infoBean = loadManager.getPayInfoBean("01", money, jifen);
                if (infoBean == null) {
                    myHandler.obtainMessage(MSG_GET_PAYINFO_ERROR, "连接超时").sendToTarget();
                } else {
                    if (infoBean.getCode() == 0) {
                        myHandler.obtainMessage(MSG_GET_PAYINFO_NORMAL, infoBean).sendToTarget();
                    } else {
                        myHandler.obtainMessage(MSG_GET_PAYINFO_ERROR, infoBean.getMsg()).sendToTarget();
                    }
                }
            }
        }).start();
    }

    /**
     * With waitForRecharge true it runs the countdown and then the fetch, reporting through
     * MSG_ADD_POINT_*; with false it fetches at once and saves the points on the worker before
     * reporting through MSG_QUERY_POINT_*.
     */
    private void doQueryPoint(boolean waitForRecharge) {
        if (waitForRecharge) {
            showProgressDialog("充值中，请稍候...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The delayed messages are queued from the worker but run on the main thread;
                    // the 3500 ms sleep starts the fetch after the "1" label posted at 3000 ms,
                    // and an interrupt only cuts the wait short.
                    myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_SECOND_01, 1000);
                    myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_SECOND_02, 2000);
                    myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_SECOND_03, 3000);
                    try {
                        Thread.sleep(3500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    QueryPointBean pointBean = loadManager.getQueryPointBean();
                    if (pointBean == null) {
                        // A null bean and a nonzero code both count as a failure, so either one
                        // leads to the single retry in the handler.
                        myHandler.obtainMessage(MSG_ADD_POINT_NULL).sendToTarget();
                    } else {
                        if (pointBean.getCode() == 0) {
                            myHandler.obtainMessage(MSG_ADD_POINT_NORMAL, pointBean).sendToTarget();
                        } else {
                            myHandler.obtainMessage(MSG_ADD_POINT_NULL).sendToTarget();
                        }
                    }
                }
            }).start();
        } else {
            showProgressDialog("查询中，请稍候...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    QueryPointBean pointBean = loadManager.getQueryPointBean();
                    // Null and nonzero-code results share one failure message, which just closes
                    // the dialog.
                    if (pointBean == null || pointBean.getCode() != 0) {
                        myHandler.obtainMessage(MSG_QUERY_POINT_FAILED).sendToTarget();
                    } else {
                        PrefUtil.savePoints(mContext, pointBean.getCountPoints());
                        myHandler.obtainMessage(MSG_QUERY_POINT_SUCCESS).sendToTarget();
                    }
                }
            }).start();
        }
    }

    private void setPointShow(int points) {
        pointValueTv.setText(points + " 积分");
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result map is
     * posted to the handler as SDK_PAY_FLAG.
     */
    public void pay_zhifubao(final String orderInfo) {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(WXPayEntryActivityTemp.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                myHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Writes the shared payInfobean from the worker: null posts MSG_NULL, a bean with a request
     * posts MSG_GET_WX_INFO_NORMAL so the handler sends it, and any other bean posts its server
     * message.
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
                }
                if (payInfobean.getPayReq() != null) {
                    myHandler.sendEmptyMessage(MSG_GET_WX_INFO_NORMAL);
                } else {
                    myHandler.obtainMessage(MSG_GET_WX_INFO_ERROR, payInfobean.getMsg()).sendToTarget();
                }
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.points_layout_weixin:
                // The WeChat button checks that the app is installed and then the selection; the
                // Alipay button checks only the selection.
                if (!api.isWXAppInstalled()) {
                    showToast("请先安装微信");
                } else {
                    if(selectPosition==-1){
                        showToast("请先选择充值金额。");
                        break;
                    }
                    // selectPosition changes only when a grid item is tapped, and items exist only
                    // after the price list was loaded and the adapter set, so infoBean holds that
                    // list here.
                    SaleBean bean = infoBean.getSaleList().get(selectPosition);
                    pay_weixin(bean.getPrice(), getJifenValue(bean));
                }
                break;
            case R.id.points_layout_zhifubao:
                if(selectPosition==-1){
                    showToast("请先选择充值金额。");
                }else{
                    SaleBean bean = infoBean.getSaleList().get(selectPosition);
                    doGetPayInfo(bean.getPrice(), getJifenValue(bean));
                }
                break;
            case R.id.points_question_qq:
                CommonUtil.startQQ(this);
                break;
            default:
                break;
        }
    }

    /**
     * Points are price × sale × 50, truncated to int; for example, price 10 with sale 1.5 gives
     * 15.0 × 50 = 750 points.
     */
    private int getJifenValue(SaleBean bean) {
        int jifen = (int) (bean.getPrice() * bean.getSale() * 50);
        return jifen;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown and result messages so they are not handled after the activity
        // is destroyed.
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads infoBean's sale list directly, and reports 0 items while the bean or its list is null.
     */
    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (infoBean != null && infoBean.getSaleList() != null) {
                return infoBean.getSaleList().size();
            }
            return 0;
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
            ViewHolderGridView holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sale_gridview, parent, false);
                holder = new ViewHolderGridView();
                holder.jifenTv = (TextView) convertView.findViewById(R.id.item_sale_gridview_tv_point);
                holder.moneyTv = (TextView) convertView.findViewById(R.id.item_sale_gridview_tv_money);
                holder.yuanjiaTv = (TextView) convertView.findViewById(R.id.item_sale_gridview_tv_yuanjia);
                holder.zhekouCoverIv = (ImageView) convertView.findViewById(R.id.item_sale_gridview_iv_zhekou);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderGridView) convertView.getTag();
            }
            // The strike-through flag is set on every bind because the text view may come from a
            // recycled cell.
            holder.yuanjiaTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 设置中划线并加清晰
            SaleBean bean = infoBean.getSaleList().get(position);
            double sale = bean.getSale();
            int jifen = getJifenValue(bean);
            int money = bean.getPrice();
            // The struck-through price is price × sale, truncated, and is hidden when sale is
            // exactly 1; for example, price 10 with sale 1.5 shows "¥10元", a struck "¥15" and 750
            // points.
            int yuanjia = (int) (bean.getPrice() * sale);
            holder.yuanjiaTv.setVisibility(View.VISIBLE);
            if (sale == 1) {
                holder.yuanjiaTv.setVisibility(View.GONE);
            }
            holder.jifenTv.setText(jifen + " 积分");
            holder.moneyTv.setText("¥" + money + "元");
            holder.yuanjiaTv.setText("¥" + yuanjia);
            //折扣遮盖设置
            int coverResId = getZhekouCoverIvResId(sale);
            // The badge is hidden first so a recycled cell does not keep the previous item's
            // badge.
            holder.zhekouCoverIv.setVisibility(View.GONE);
            if (coverResId != -1) {
                holder.zhekouCoverIv.setVisibility(View.VISIBLE);
                holder.zhekouCoverIv.setImageResource(coverResId);
            }
            return convertView;
        }
    }

    /**
     * Holds one cell's four views, stored with setTag so recycled cells skip findViewById.
     */
    static class ViewHolderGridView {
        TextView jifenTv;
        TextView moneyTv;
        TextView yuanjiaTv;
        ImageView zhekouCoverIv;
    }

   /**
    * Maps a sale factor to a badge drawable by exact double comparison with each listed value; a
    * factor of 1, or any value not listed, returns -1, which getView treats as no badge.
    */
   public int getZhekouCoverIvResId(double sale){
        if(sale==1){//无折扣
            return -1;
        }else if(sale==1.1){         
            return R.drawable.ic_zhekou_01;
        }else if(sale==1.2){
            return R.drawable.ic_zhekou_02;
        }else if(sale==1.3){
            return R.drawable.ic_zhekou_03;
        }else if(sale==1.4){
            return R.drawable.ic_zhekou_04;
        }else if(sale==1.5){
            return R.drawable.ic_zhekou_05;
        }else if(sale==1.6){
            return R.drawable.ic_zhekou_06;
        }else if(sale==1.7){
            return R.drawable.ic_zhekou_07;
        }else if(sale==1.8){
            return R.drawable.ic_zhekou_08;
        }else if(sale==1.9){
            return R.drawable.ic_zhekou_09;
        }else if(sale==2){
            return R.drawable.ic_zhekou_10;
        }else if(sale==1.25){
            return R.drawable.ic_zhekou_11;
        }
        return -1;
    }
}
