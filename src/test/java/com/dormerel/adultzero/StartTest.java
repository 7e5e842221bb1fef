package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.more.ExplainTabActivity;
import com.dormerel.adultzero.more.MoreActivity;
import com.dormerel.adultzero.second.BooksPlayerActivity;
import com.dormerel.adultzero.update.VersionThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheFirstTabAfterThePermissions() throws Exception {
		startApp();
		assertArrayEquals(PERMISSIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions);
		assertEquals(Constant.ROOT_PATH, Constant.WORDS_DIR_PATH);
		for (String f : new String[] { "unittext0_0.mp3", "unitword0_0.mp3" })
			assertTrue(new File(Constant.WORDS_DIR_PATH, f).length() > 0);
		assertEquals("零基础", text(R.id.topbar_text));
		ZeroActivity zero = (ZeroActivity) home.getLocalActivityManager().getCurrentActivity();
		assertEquals(12, ((GridView) zero.findViewById(R.id.main_gridview)).getAdapter().getCount());
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof VersionThread)
				t.join();
		idle();
		// 服务器版本不比本机新：自动检查不弹框，只有隐私政策对话框
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog privacy = ShadowDialog.getLatestDialog();
		privacy.findViewById(R.id.commondialog_ok).performClick();
		assertFalse(privacy.isShowing());
		ExplainTabActivity page = next(ExplainTabActivity.class);
		assertEquals(R.raw.yinsi_shengming, page.getIntent().getIntExtra("webRawId", 0));

		home.finish();
		startApp(); // 再次启动：不再显示隐私政策
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void refusingStorageAsksAgainThenOffersOnlyToClose() {
		home = Robolectric.buildActivity(HomeGroupActivity.class).setup().get();
		refuse("软件未获得存储文件的权限，无法正常下载课件，需要您允许授权。", "去授权");
		PermissionsRequest again = shadowOf(home).getLastRequestedPermission();
		assertEquals(11, again.requestCode);
		assertArrayEquals(new String[] { PERMISSIONS[1] }, again.requestedPermissions);
		refuse("您没有允许软件获取基本权限，无法正常开启。", "关闭");
		assertTrue(home.isFinishing());
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.lay_contant)).getChildCount()); // 没有启动

		// 第二次询问时同意：正常启动
		home = Robolectric.buildActivity(HomeGroupActivity.class).setup().get();
		refuse("软件未获得存储文件的权限，无法正常下载课件，需要您允许授权。", "去授权");
		shadowOf(app).grantPermissions(PERMISSIONS);
		home.onRequestPermissionsResult(11, new String[] { PERMISSIONS[1] }, new int[] { 0 });
		waitFor(() -> home.findViewById(R.id.base_start_layout).getVisibility() == View.GONE);
		assertEquals("零基础", text(R.id.topbar_text));
	}

	/** Denies the app's last permission request as Android would, then taps the tip's only button. */
	private void refuse(String tip, String button) {
		PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, -1);
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(tip, ((TextView) dialog.findViewById(R.id.tipdialog_tipmsg)).getText().toString());
		TextView ok = dialog.findViewById(R.id.tipdialog_ok);
		assertEquals(button, ok.getText().toString());
		ok.performClick();
	}

	@Test
	public void bottomBarSwitchesTheFiveScreensAndBackAsksBeforeQuitting() {
		startApp();
		int[] bars = { R.id.base_bar_main_layout, R.id.base_bar_chu_layout, R.id.base_bar_middle_layout,
				R.id.base_bar_collect_layout, R.id.base_bar_more_layout };
		Class<?>[] screens = { ZeroActivity.class, ChuActivity.class, GongActivity.class, CollectActivity.class, MoreActivity.class };
		String[] titles = { "零基础", "初级阶段", "巩固阶段", null, "更  多" };
		int[] courses = { 12, 14, 26 };
		int select = app.getResources().getColor(R.color.bg_color_main_bottom_select);
		for (int i = 4; i >= 0; i--) {
			Activity screen = tab(bars[i]);
			assertEquals(screens[i], screen.getClass());
			for (int j = 0; j < bars.length; j++) {
				ColorDrawable bg = (ColorDrawable) home.findViewById(bars[j]).getBackground();
				assertEquals(i == j, bg != null && bg.getColor() == select);
			}
			if (titles[i] == null) { // 收藏：标题换成选择框
				assertEquals(View.GONE, home.findViewById(R.id.topbar_text).getVisibility());
				assertEquals("收藏_零基础", text(R.id.topbar_collect_middle_tv));
			} else {
				assertEquals(View.VISIBLE, home.findViewById(R.id.topbar_text).getVisibility());
				assertEquals(titles[i], text(R.id.topbar_text));
			}
			if (i < 3)
				assertEquals(courses[i], ((GridView) screen.findViewById(i == 2 ? R.id.group_exampractice_gridview : R.id.main_gridview)).getAdapter().getCount());
		}

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog quit = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出程序吗？", ((TextView) quit.findViewById(R.id.commondialog_tipmsg)).getText().toString());
		assertFalse(home.isFinishing());
		quit.findViewById(R.id.commondialog_ok).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void topLeftIconTogglesNightModeWithATipOnlyTheFirstTime() {
		startApp();
		ShadowDialog.getLatestDialog().findViewById(R.id.commondialog_cancel).performClick(); // 隐私政策
		View overlay = home.findViewById(R.id.base_iv_night);
		ImageView icon = home.findViewById(R.id.topbar_left_iv);
		View toggle = home.findViewById(R.id.topbar_left_layout);
		assertEquals(View.GONE, overlay.getVisibility());

		toggle.performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(R.drawable.ic_night, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Dialog tip = ShadowDialog.getLatestDialog();
		assertNightColours(tip, R.id.tipdialog_tipmsg);
		assertEquals("已经切换到【夜间模式】，夜间使用更护眼。", ((TextView) tip.findViewById(R.id.tipdialog_tipmsg)).getText().toString());
		tip.findViewById(R.id.tipdialog_ok).performClick();

		toggle.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(R.drawable.ic_sun, shadowOf(icon.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertSame(tip, ShadowDialog.getLatestDialog()); // 提示只出现一次

		// 夜间的对话框与界面：试听提示和播放界面
		ZeroActivity zero = (ZeroActivity) home.getLocalActivityManager().getCurrentActivity();
		GridView grid = zero.findViewById(R.id.main_gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Dialog trial = ShadowDialog.getLatestDialog();
		assertNightColours(trial, R.id.commondialog_tipmsg);
		trial.findViewById(R.id.commondialog_cancel).performClick(); // 先去试听
		for (String f : new String[] { "/unittext0_0.mp3", "/unitword0_0.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constant.WORDS_DIR_PATH + f), new ShadowMediaPlayer.MediaInfo(1000, 0));
		BooksPlayerActivity player = next(BooksPlayerActivity.class);
		assertEquals(dark(), ((ColorDrawable) player.findViewById(R.id.play_layout).getBackground()).getColor());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play_bottom_night_iv).getVisibility());
	}

	private void assertNightColours(Dialog dialog, int textId) {
		assertEquals(dark(), ((ColorDrawable) dialog.findViewById(R.id.dialog_content_layout).getBackground()).getColor());
		assertEquals(app.getResources().getColor(R.color.dark_select_text_color),
				((TextView) dialog.findViewById(textId)).getCurrentTextColor());
	}

	private int dark() {
		return app.getResources().getColor(R.color.dark_bg_color);
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}
}
