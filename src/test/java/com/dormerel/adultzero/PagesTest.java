/*
 * Checks the policy and agreement tab pages, the about page and the advice dialog by opening them
 * as a user would: from the first-run privacy dialog, the register screen and the 更多 tab.
 * ExplainTabActivity is read through three helpers: tabs() waits for the tab row and checks its
 * titles, pager() gives the ViewPager, and html() returns the HTML last loaded into the current
 * page's WebView. assertSelected() ties these together, checking that tab colours and pager
 * position agree in day or night colours.
 */
package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerel.adultzero.more.AboutUsActivity;
import com.dormerel.adultzero.more.ExplainTabActivity;
import com.dormerel.adultzero.more.LoginActivity;
import com.dormerel.adultzero.more.MoreActivity;
import com.dormerel.adultzero.more.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The privacy policy and user agreement pages, about us and the advice dialog. */
public class PagesTest extends AppTest {

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/** Waits for the page's tabs, checks its title and tab titles, and returns the tab row. */
	private static LinearLayout tabs(ExplainTabActivity page, String title, String... tabTitles) {
		LinearLayout tabs = page.findViewById(R.id.explain_tab_topmenu_layout);
		// The tab row is filled after the activity starts, so the wait must come before any count
		// or title check.
		waitFor(() -> tabs.getChildCount() > 0);
		assertEquals(title, text(page.findViewById(R.id.topbar_text)));
		assertEquals(tabTitles.length, tabs.getChildCount());
		for (int i = 0; i < tabTitles.length; i++)
			assertEquals(tabTitles[i], text(tabs.getChildAt(i)));
		assertEquals(tabTitles.length, pager(page).getAdapter().getCount());
		return tabs;
	}

	private static ViewPager pager(ExplainTabActivity page) {
		return page.findViewById(R.id.play_viewpager);
	}

	/** The HTML of the page the pager shows (its WebView is the adapter's page of that index). */
	private static String html(ExplainTabActivity page) {
		// Reads the private viewList field by reflection, then the data last loaded with a base
		// URL into the page at the pager's current index.
		List<WebView> pages = ReflectionHelpers.getField(page, "viewList");
		return shadowOf(pages.get(pager(page).getCurrentItem())).getLastLoadDataWithBaseURL().data;
	}

	/** Checks that only tab i shows the selected text colour and that the pager shows page i. */
	private void assertSelected(ExplainTabActivity page, LinearLayout tabs, int i, boolean night) {
		int select = app.getResources().getColor(night ? R.color.tab_select_tv_color_night : R.color.tab_select_tv_color_day);
		for (int j = 0; j < tabs.getChildCount(); j++)
			assertEquals(i == j, ((TextView) tabs.getChildAt(j)).getCurrentTextColor() == select);
		assertEquals(i, pager(page).getCurrentItem());
	}

	@Test
	public void privacyDialogOpensThePolicyAndItsTabsAndSwipesMoveBetweenPages() {
		startApp();
		// OK on the privacy dialog shown at first start opens the policy page.
		ShadowDialog.getLatestDialog().findViewById(R.id.commondialog_ok).performClick();
		ExplainTabActivity page = next(ExplainTabActivity.class);
		LinearLayout tabs = tabs(page, "隐私政策", "隐私政策", "信息使用", "联系我们");
		assertSelected(page, tabs, 0, false);
		String html = html(page);
		assertTrue(html.contains("注册时我们保存您的手机号"));
		// The day theme shows in the HTML as #FFFFFF along with the two font sizes.
		assertTrue(html.contains("#FFFFFF") && html.contains("font-size: 17px") && html.contains("font-size: 18px"));
		tabs.getChildAt(2).performClick();
		assertSelected(page, tabs, 2, false);
		assertTrue(html(page).contains("建议与投诉"));
		pager(page).setCurrentItem(1); // a swipe
		assertSelected(page, tabs, 1, false);
		assertTrue(html(page).contains("积分余额"));
	}

	@Test
	public void registerLinksOpenThePolicyAndTheAgreementAtNight() {
		startApp();
		ShadowDialog.getLatestDialog().findViewById(R.id.commondialog_cancel).performClick(); // privacy dialog
		home.findViewById(R.id.topbar_left_layout).performClick(); // night
		more().findViewById(R.id.more_personal_notlogin).performClick();
		next(LoginActivity.class).findViewById(R.id.login_tv_register).performClick();
		RegisterActivity register = next(RegisterActivity.class);

		register.findViewById(R.id.yinsi_tv).performClick();
		ExplainTabActivity policy = next(ExplainTabActivity.class);
		assertSelected(policy, tabs(policy, "隐私政策", "隐私政策", "信息使用", "联系我们"), 0, true);
		// At night the policy HTML carries #1E1E1E instead.
		assertTrue(html(policy).contains("#1E1E1E"));

		register.findViewById(R.id.yonghu_xieyi_tv).performClick();
		ExplainTabActivity terms = next(ExplainTabActivity.class);
		LinearLayout tabs = tabs(terms, "用户协议", "用户协议", "积分与下载");
		assertSelected(terms, tabs, 0, true);
		pager(terms).setCurrentItem(1);
		assertSelected(terms, tabs, 1, true);
		String html = html(terms);
		assertTrue(html.contains("每门消耗20积分") && html.contains("#1E1E1E"));
	}

	@Test
	public void aboutUsShowsTheAppAndItsVersion() {
		startApp();
		more().findViewById(R.id.more_aboutus).performClick();
		AboutUsActivity about = next(AboutUsActivity.class);
		assertEquals("关于我们", text(about.findViewById(R.id.topbar_text)));
		assertEquals(app.getString(R.string.app_name) + " 1.0", text(about.findViewById(R.id.about_version)));
	}

	@Test
	public void adviceOpensTheQQLinkOrSaysToCheckQQ() {
		startApp();
		MoreActivity more = more();
		more.findViewById(R.id.more_advice).performClick();
		Dialog advice = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.advice_tip), text(advice.findViewById(R.id.commondialog_tipmsg)));
		advice.findViewById(R.id.commondialog_ok).performClick();
		assertFalse(advice.isShowing());
		// OK starts a VIEW intent on the QQ chat link; at this point nothing checks whether an app
		// handles it.
		Intent qq = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, qq.getAction());
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123456789", qq.getDataString());

		shadowOf(app).checkActivities(true); // no app takes the link: QQ is not installed
		more.findViewById(R.id.more_advice).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.commondialog_ok).performClick();
		// With activity checking on, the start finds no handler and the app answers with a toast
		// instead.
		assertEquals("检查是否安装QQ", ShadowToast.getTextOfLatestToast());
	}
}
