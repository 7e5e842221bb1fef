/*
 * Tests buying points on WXPayEntryActivity, reached by logging in from the 更多 tab and tapping 充值,
 * against the sales settings and balances that the stub server holds. tapRecharge() does the login
 * and opens the screen; openPoints() also waits until all five sale cells exist, which grid() and
 * choose() rely on. Payment answers come either from PaidPayTask, a Robolectric shadow of PayTask,
 * or from hand-built BaseResp objects passed to onResp. To show a new balance, a test re-adds the
 * user to the stub with the credited points before the success path queries it.
 */
package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.more.LoginActivity;
import com.dormerel.adultzero.more.MoreActivity;
import com.dormerel.adultzero.net.URLUtils;
import com.dormerel.adultzero.wxapi.WXEntryActivity;
import com.dormerel.adultzero.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** Buying points on WXPayEntryActivity, opened from 更多, against the stub's sales settings. */
public class PayTest extends AppTest {

	/** Test-only stand-in for a paid Alipay answer. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("resultStatus", "9000");
			return result;
		}
	}

	private WXPayEntryActivity openPoints(String phone) {
		WXPayEntryActivity pay = tapRecharge(phone);
		// The grid is filled once the sales request returns, with one cell for each of the five
		// settings.
		waitFor(() -> grid(pay).getChildCount() == 5);
		return pay;
	}

	/** Starts the app, logs in (balance 100) from 更多 and taps 充值. */
	private WXPayEntryActivity tapRecharge(String phone) {
		startApp();
		StubServer.addUser(phone, CommonUtil.getMD5Pwd("123456"), 100);
		MoreActivity more = (MoreActivity) tab(R.id.base_bar_more_layout);
		more.findViewById(R.id.more_personal_notlogin).performClick();
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_edit_username)).setText(phone);
		((EditText) login.findViewById(R.id.login_edit_password)).setText("123456");
		login.findViewById(R.id.login_tv_commit).performClick();
		// The login screen finishing marks the login as done, and 充值 is pressed only after that.
		waitFor(login::isFinishing);
		more.findViewById(R.id.more_personal_chongzhi).performClick();
		return next(WXPayEntryActivity.class);
	}

	private static GridView grid(WXPayEntryActivity pay) {
		return (GridView) pay.findViewById(R.id.points_sale_gridview);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String balance(WXPayEntryActivity pay) {
		return ((TextView) pay.findViewById(R.id.points_balance_value_tv)).getText().toString();
	}

	private static void choose(WXPayEntryActivity pay, int position) {
		// Clicks the existing child view at that position, as a tap on the cell would.
		grid(pay).performItemClick(grid(pay).getChildAt(position), position, 0);
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listsSaleOptionsAndBalanceAndWeChatIsNotInstalled() {
		WXPayEntryActivity pay = openPoints("13900000071");
		assertEquals("100 积分", balance(pay));
		// settings: 6:1.0, 12:1.1, 30:1.2, 50:1.25, 98:1.5
		String[] points = { "300 积分", "660 积分", "1800 积分", "3125 积分", "7350 积分" };
		// Original prices are price × factor with the fraction dropped: 12 × 1.1 = 13.2 shows ¥13
		// and 50 × 1.25 = 62.5 shows ¥62; the factor-1.0 option shows none.
		String[] yuanjia = { null, "¥13", "¥36", "¥62", "¥147" };
		int[] covers = { 0, R.drawable.ic_zhekou_01, R.drawable.ic_zhekou_02, R.drawable.ic_zhekou_11, R.drawable.ic_zhekou_05 };
		for (int i = 0; i < 5; i++) {
			View cell = grid(pay).getChildAt(i);
			assertEquals(points[i], text(cell, R.id.item_sale_gridview_tv_point));
			TextView old = (TextView) cell.findViewById(R.id.item_sale_gridview_tv_yuanjia);
			assertEquals(yuanjia[i] == null ? View.GONE : View.VISIBLE, old.getVisibility());
			// Every cell's original-price text carries the strike-through flag, even where it is
			// hidden.
			assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
			if (yuanjia[i] != null)
				assertEquals(yuanjia[i], old.getText().toString());
			View cover = cell.findViewById(R.id.item_sale_gridview_iv_zhekou);
			assertEquals(covers[i] == 0 ? View.GONE : View.VISIBLE, cover.getVisibility());
			if (covers[i] != 0)
				assertEquals(covers[i], shadowOf(((android.widget.ImageView) cover).getDrawable()).getCreatedFromResId());
		}
		assertEquals("¥12元", text(grid(pay).getChildAt(1), R.id.item_sale_gridview_tv_money));
		pay.findViewById(R.id.points_layout_weixin).performClick();
		// With no WeChat app present, the WeChat button only shows a toast.
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedSalesRequestEndsTheWaitWithATimeout() throws IOException {
		// Only the sales request is refused, so the screen opens but its loading wait ends with a
		// timeout toast.
		refuse(uri -> uri.toString().equals(URLUtils.GET_PRICE_URL)); // the sales request meets a closed port
		tapRecharge("13900000075");
		waitForToast("连接超时");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void alipayAsksForAChoiceThenTheStubOrderIsUnpaid() {
		WXPayEntryActivity pay = openPoints("13900000072");
		pay.findViewById(R.id.points_layout_zhifubao).performClick();
		// Without a chosen cell, Alipay is not started.
		assertEquals("请先选择充值金额。", ShadowToast.getTextOfLatestToast());
		choose(pay, 1);
		pay.findViewById(R.id.points_layout_zhifubao).performClick();
		waitForToast("支付取消"); // the stub accepted the order (660 points for 12), the stand-in answers 6001
		// Neither the shown balance nor the stub balance changes.
		assertEquals("100 积分", balance(pay));
		assertEquals(100, StubServer.integral("13900000072"));
	}

	@Test
	@Config(shadows = PaidPayTask.class)
	public void aPaidAlipayAnswerQueriesAndShowsTheNewBalance() throws Exception {
		WXPayEntryActivity pay = openPoints("13900000073");
		StubServer.addUser("13900000073", CommonUtil.getMD5Pwd("123456"), 760); // as if the order were credited
		choose(pay, 1);
		pay.findViewById(R.id.points_layout_zhifubao).performClick();
		waitForToast("充值成功");
		assertEquals("760 积分", balance(pay));
		// The new balance is also stored in preferences.
		assertEquals(760, PrefUtil.getPoints(pay));
	}

	private static BaseResp resp(final int type, int errCode) {
		// An anonymous BaseResp whose getType returns the given type; errCode and errStr are what
		// the callbacks react to.
		BaseResp resp = new BaseResp() {
			public int getType() {
				return type;
			}
		};
		resp.errCode = errCode;
		resp.errStr = "err";
		return resp;
	}

	@Test
	public void weChatCallbacks() {
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// WXEntryActivity finishes on a response of type 1 with errCode -2.
		entry.onResp(resp(1, -2));
		assertTrue(entry.isFinishing());

		WXPayEntryActivity pay = openPoints("13900000074");
		// Type 5 with errCode -2 gives a toast built from errCode and errStr, as the expected text
		// shows.
		pay.onResp(resp(5, -2));
		assertEquals("支付失败-2--err", ShadowToast.getTextOfLatestToast());
		StubServer.addUser("13900000074", CommonUtil.getMD5Pwd("123456"), 400);
		// With errCode 0 the screen queries the balance, which the stub now holds as 400.
		pay.onResp(resp(5, 0));
		waitForToast("充值成功");
		assertEquals("400 积分", balance(pay));
	}
}
