/*
 * Drives the 更多 tab and the account screens through Robolectric against the shared stub server,
 * checking what the user sees: dialog and toast texts, view visibility, the verify icon and the
 * saved preferences. Each test seeds users with StubServer.addUser, starts the app, then taps
 * views and runs the main looper while background requests reply. The helpers at the top wrap
 * typing, reading the newest dialog or toast, and opening the login and forgot-password screens.
 * openLogin taps the 更多 tab of the started home, so it must come after startApp.
 */
package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.more.ExplainTabActivity;
import com.dormerel.adultzero.more.ForgetPwdActivity;
import com.dormerel.adultzero.more.LoginActivity;
import com.dormerel.adultzero.more.MoreActivity;
import com.dormerel.adultzero.more.RegisterActivity;
import com.dormerel.adultzero.more.VerifyPersonInfoActivity;
import com.dormerel.adultzero.net.MyHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** 更多 and the account screens (register, login, logout, forgot password, verify phone) against the stub server. */
public class AccountTest extends AppTest {

	/**
	 * Puts the text straight into the view with that id; no key events are sent.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Waits for a new dialog and returns its message. */
	private static String dialogText(Dialog before, int textId) {
		// The dialog that was newest before the tap is passed in, so a stale dialog with the same
		// text view cannot end the wait. waitFor fails after 30 seconds if no new dialog appears.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(textId) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString();
	}

	private static String toastAfter(Runnable tap) {
		// The reset comes first so that a toast from an earlier step cannot satisfy the wait
		// below.
		ShadowToast.reset();
		tap.run();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static int icon(Activity a) {
		// Compares the resource id the drawable was created from, for example
		// R.drawable.ic_not_verify against ic_already_verify.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_verify_phone)).getDrawable()).getCreatedFromResId();
	}

	private LoginActivity openLogin() {
		// Tapping the not-logged-in panel of 更多 must start LoginActivity; next throws if any other
		// screen was asked for.
		click(more(), R.id.more_personal_notlogin);
		return next(LoginActivity.class);
	}

	/** A user whose password is "oldpass" opens 忘记密码 from the login screen. */
	private ForgetPwdActivity openForgetPwd(String phone) {
		// The server stores the hashed form from CommonUtil.getMD5Pwd, while the screens are typed
		// the plain password.
		StubServer.addUser(phone, CommonUtil.getMD5Pwd("oldpass"), 0);
		startApp();
		click(openLogin(), R.id.login_tv_findpwd);
		return next(ForgetPwdActivity.class);
	}

	private void login(String phone, String pwd) {
		LoginActivity login = openLogin();
		type(login, R.id.login_edit_username, phone);
		type(login, R.id.login_edit_password, pwd);
		// Both the 登录成功 toast and the finishing screen are checked, so a login that fails silently
		// does not pass.
		assertEquals("登录成功", toastAfter(() -> click(login, R.id.login_tv_commit)));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerChecksTheFormAndLogsTheNewUserIn() {
		// The existing user 13900000001 makes the last form case reach the server's
		// already-registered reply.
		StubServer.addUser("13900000001", CommonUtil.getMD5Pwd("abcdef"), 0);
		startApp();
		LoginActivity login = openLogin();
		click(login, R.id.login_tv_register);
		RegisterActivity reg = next(RegisterActivity.class);
		// Each pair is a link view and the raw page id that the explain screen must receive as
		// webRawId.
		for (int[] link : new int[][] { { R.id.yinsi_tv, R.raw.yinsi_shengming }, { R.id.yonghu_xieyi_tv, R.raw.yonghu_xieyi } }) {
			click(reg, link[0]);
			ExplainTabActivity page = next(ExplainTabActivity.class);
			assertEquals(link[1], page.getIntent().getIntExtra("webRawId", 0));
		}
		// The cases follow the order of the checks: empty phone, a 10-digit phone, a 5-character
		// password, then a duplicate phone that passes the local checks and is refused by the
		// server.
		String[][] cases = { { "", "", "手机号未填写！" }, { "1390000000", "abcdef", "请输入正确的手机号！" },
				{ "13900000002", "abc12", "密码至少6位！" }, { "13900000001", "abcdef", "该用户已注册！" } };
		for (String[] c : cases) {
			type(reg, R.id.register_edit_username, c[0]);
			type(reg, R.id.register_edit_password, c[1]);
			Dialog before = ShadowDialog.getLatestDialog();
			click(reg, R.id.register_tv_commit);
			assertEquals("【注册失败】： " + c[2], dialogText(before, R.id.tipdialog_tipmsg));
		}
		// None of the failed attempts may have saved a login.
		assertNull(PrefUtil.getUsername(app));
		type(reg, R.id.register_edit_username, "13900000002");
		type(reg, R.id.register_edit_password, "abc123");
		assertEquals("注册成功", toastAfter(() -> click(reg, R.id.register_tv_commit)));
		assertTrue(reg.isFinishing());
		MoreActivity more = more();
		assertEquals("13900000002", ((TextView) more.findViewById(R.id.more_personal_username_tv)).getText().toString());
		// A fresh registration is logged in, but its phone is not yet verified.
		assertEquals(R.drawable.ic_not_verify, icon(more));
	}

	@Test
	public void loginVerifyPhoneAndLogout() {
		String phone = "13900000011";
		// The user starts with 30 points, which 更多 must show as 积分  30 once logged in.
		StubServer.addUser(phone, CommonUtil.getMD5Pwd("secret1"), 30);
		startApp();
		LoginActivity login = openLogin();
		type(login, R.id.login_edit_username, phone);
		// The wrong password must produce a dialog, not a toast, and must save nothing.
		type(login, R.id.login_edit_password, "secret2");
		Dialog before = ShadowDialog.getLatestDialog();
		click(login, R.id.login_tv_commit);
		assertEquals("【登录失败】： 密码错误！", dialogText(before, R.id.tipdialog_tipmsg));
		assertNull(PrefUtil.getUsername(app));

		login(phone, "secret1");
		MoreActivity more = more();
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_personal_login_ed).getVisibility());
		assertEquals(phone, ((TextView) more.findViewById(R.id.more_personal_username_tv)).getText().toString());
		assertEquals("积分  30", ((TextView) more.findViewById(R.id.more_personal_point_tv)).getText().toString());
		assertEquals(R.drawable.ic_not_verify, icon(more));

		// verify phone: the number is filled in, a code is sent, then the phone is bound
		click(more, R.id.iv_verify_phone);
		VerifyPersonInfoActivity verify = next(VerifyPersonInfoActivity.class);
		assertEquals(phone, ((TextView) verify.findViewById(R.id.verify_et_phone)).getText().toString());
		assertEquals("发送成功", toastAfter(() -> click(verify, R.id.verify_tv_getcode)));
		// The code typed is the one the stub server holds for the USER_INFO_PREFECT purpose and
		// this phone.
		type(verify, R.id.verify_et_code, StubServer.smsCode("USER_INFO_PREFECT", phone));
		assertEquals("验证成功", toastAfter(() -> click(verify, R.id.verify_et_commit)));
		assertTrue(verify.isFinishing());
		assertEquals(R.drawable.ic_already_verify, icon(more()));

		// logout asks first, then 更多 shows the logged-out state; logging in again shows the bound phone
		for (int round = 0; round < 2; round++) {
			more = more();
			click(more, R.id.more_zhuxiao_v);
			Dialog confirm = ShadowDialog.getLatestDialog();
			assertEquals("确定要退出登录吗？", ((TextView) confirm.findViewById(R.id.commondialog_tipmsg)).getText().toString());
			confirm.findViewById(R.id.commondialog_ok).performClick();
			// The OK tap posts work to the main looper; idle runs it before the visibility checks.
			idle();
			assertEquals(View.VISIBLE, more.findViewById(R.id.more_personal_notlogin).getVisibility());
			assertEquals(View.GONE, more.findViewById(R.id.more_personal_login_ed).getVisibility());
			assertEquals(View.GONE, more.findViewById(R.id.more_zhuxiao_v).getVisibility());
			assertNull(PrefUtil.getUsername(app));
			if (round == 0) {
				login(phone, "secret1");
				assertEquals(R.drawable.ic_already_verify, icon(more()));
			}
		}
	}

	@Test
	public void forgotPasswordResetsWithTheSmsCode() {
		String phone = "13900000021";
		ForgetPwdActivity forget = openForgetPwd(phone);
		// With an empty phone field the code request is refused on the device.
		assertEquals("请输入手机号码", toastAfter(() -> click(forget, R.id.forget_pwd_tv_getcode)));
		type(forget, R.id.forget_pwd_et_phone, "1390000002");
		// Ten digits give the wrong-length toast rather than a request.
		assertEquals("手机号码位数不正确", toastAfter(() -> click(forget, R.id.forget_pwd_tv_getcode)));
		type(forget, R.id.forget_pwd_et_phone, phone);
		assertEquals("发送成功", toastAfter(() -> click(forget, R.id.forget_pwd_tv_getcode)));
		TextView send = (TextView) forget.findViewById(R.id.forget_pwd_tv_getcode);
		// Right after sending, the countdown shows 60 or 59 depending on whether one tick has
		// already run.
		assertTrue(send.getText().toString().matches("(60|59)秒"));
		assertFalse(send.isClickable());
		// Advancing the looper clock by 30 seconds moves the countdown to 30 or 29.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(send.getText().toString().matches("(30|29)秒"));
		// After 31 more seconds, 61 in all, the countdown is over: the label is restored and the
		// button is clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("获取验证码", send.getText().toString());
		assertTrue(send.isClickable());

		String code = StubServer.smsCode("PASSWORD_RESET", phone);
		type(forget, R.id.forget_pwd_et_newpwd, "newpass");
		// Any six digits other than the real code will do: 000001 when the real code is 000000,
		// otherwise 000000.
		type(forget, R.id.forget_pwd_et_code, code.equals("000000") ? "000001" : "000000");
		assertEquals("验证码错误", toastAfter(() -> click(forget, R.id.forget_pwd_et_commit)));
		type(forget, R.id.forget_pwd_et_code, code);
		Dialog before = ShadowDialog.getLatestDialog();
		click(forget, R.id.forget_pwd_et_commit);
		assertEquals("修改成功，请重新登录", dialogText(before, R.id.tipdialog_tipmsg));
		// Tapping OK on the success dialog must finish the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.tipdialog_ok).performClick();
		assertTrue(forget.isFinishing());
		// The new password must now log in and save the phone as the user name.
		login(phone, "newpass");
		assertEquals(phone, PrefUtil.getUsername(app));
	}

	@Test
	public void aResetReplyAfterTheScreenIsLeftShowsNothing() throws InterruptedException {
		String phone = "13900000022";
		ForgetPwdActivity forget = openForgetPwd(phone);
		type(forget, R.id.forget_pwd_et_phone, phone);
		assertEquals("发送成功", toastAfter(() -> click(forget, R.id.forget_pwd_tv_getcode)));
		type(forget, R.id.forget_pwd_et_newpwd, "newpass");
		type(forget, R.id.forget_pwd_et_code, StubServer.smsCode("PASSWORD_RESET", phone));
		// performClick runs without idle, so the reply is still pending when the screen finishes.
		forget.findViewById(R.id.forget_pwd_et_commit).performClick();
		forget.finish(); // the user leaves before the reply
		// Whatever dialog is newest now must still be newest after the reply has been handled.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The server drops the stored code once it has reset the password, so a null code shows
		// that the reply has been sent.
		waitFor(() -> StubServer.smsCode("PASSWORD_RESET", phone) == null); // the server has reset it
		// One more second of looper time lets the reply's posted work run; no new dialog may
		// appear.
		idleFor(1000);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void startSyncsTheBalanceAndResendsAFailedSpend() {
		String phone = "13900000031";
		// The server holds 100 points, the saved balance is 50 and a failed spend of 20 is
		// pending. On start the spend is resent, so both sides must reach 100 - 20 = 80.
		StubServer.addUser(phone, CommonUtil.getMD5Pwd("secret1"), 100);
		PrefUtil.saveUsername(app, phone);
		PrefUtil.savePoints(app, 50);
		PrefUtil.savePOINT_SPEND_FAILED(app, 20);
		startApp();
		waitFor(() -> StubServer.integral(phone) == 80 && PrefUtil.getPoints(app) == 80);
		// The pending failed spend must be cleared once it has been resent.
		waitFor(() -> PrefUtil.getPOINT_SPEND_FAILED(app) == 0);
		assertEquals("积分  80", ((TextView) more().findViewById(R.id.more_personal_point_tv)).getText().toString());
	}

	@Test
	public void myHttpClientMainPrintsTheReply() throws Exception {
		HttpServer server = null;
		try {
			// MyHttpClient.main is expected to reach port 8080, so the stub server is started
			// there if the port is free.
			server = StubServer.start(8080, content);
		} catch (BindException e) {
			// something else already listens on 8080 (e.g. the README's server): it answers instead
		}
		// With 100 points on the server, the reply checked below leaves 50.
		StubServer.addUser("13000000000", CommonUtil.getMD5Pwd("123456"), 100);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is redirected so that what main prints can be read; autoflush makes each line
		// visible to the wait.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MyHttpClient.main(new String[0]);
			// Waits until some printed line starts like a JSON reply carrying rspcode.
			waitFor(() -> Arrays.stream(printed.toString("UTF-8").split("\n")).anyMatch(l -> l.startsWith("{\"rspcode\"")));
		} finally {
			System.setOut(out);
			if (server != null)
				server.stop(0);
		}
		// The exact reply is checked only when the stub server answered, because another server on
		// 8080 may reply differently.
		if (server != null)
			assertTrue(printed.toString("UTF-8").contains("\n{\"rspcode\":0,\"rspmsg\":\"消费成功\",\"integarl\":50}"));
	}
}
