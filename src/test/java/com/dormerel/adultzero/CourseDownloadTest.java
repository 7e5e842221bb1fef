/*
 * Drives the app's course grids the way a user would, against the stub content server, and checks
 * what each download, resume, unit list, player launch, re-download and delete leaves on screen
 * and under Constant.WORDS_DIR_PATH. Each test starts the app and picks a grid through grid(),
 * then chains the private helpers: download() or resume() fill a course, units() opens its list,
 * play() checks the player intent, and redownload() and delete() remove files and verify the
 * result. Tests that involve points use login(), which first adds the user to the stub so the
 * balance the app stores can be awaited. Most helpers read the latest dialog through ShadowDialog,
 * so each press has to follow the tap that opened that dialog.
 */
package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.adultzero.chu.UnitChuActivity;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.gong.PlayerGongActivityNew;
import com.dormerel.adultzero.gong.UnitGongActivity;
import com.dormerel.adultzero.more.LoginActivity;
import com.dormerel.adultzero.more.RegisterActivity;
import com.dormerel.adultzero.second.BooksPlayerActivity;
import com.dormerel.adultzero.second.UnitActivity;
import com.dormerel.adultzero.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubserver.StubServer;

/** The 零基础 / 初级 / 巩固 grids and their unit lists, downloading from the stub content server. */
public class CourseDownloadTest extends AppTest {

	@Test
	public void zeroGridTrialDownloadUnitsAndDelete() {
		startApp();
		AdapterView<?> grid = grid(0, R.id.main_gridview);
		tap(grid, 1); // first use: the trial offer, with the course size
		assertTrue(text(R.id.commondialog_tipmsg).contains("总大小为：" + size("fileSizeArray", 1)));
		press(R.id.commondialog_cancel); // 先去试听: the player on the built-in unit 0 of course 0
		Intent trial = started(BooksPlayerActivity.class);
		assertArrayEquals(new int[] { 0 }, trial.getIntArrayExtra("termIndex_array"));
		assertArrayEquals(new int[] { R.raw.unitword00_00 }, trial.getIntArrayExtra("wordRawId_array"));
		assertTrue(new File(trial.getStringExtra("bookMp3Path") + "0_0.mp3").exists());

		tap(grid, 0); // course 0 holds the built-in unit, yet counts as not downloaded at all
		assertTrue(text(R.id.commondialog_tipmsg).contains("本课程包括10个单元，与课程配套的高清音频文件总大小为：" + size("fileSizeArray", 0)));
		press(R.id.commondialog_cancel);
		download(grid, 1, "fileSizeArray");
		assertEquals(R.drawable.bg_book_shelf_full, shelf(grid, 1));
		long missing = file("unitword1_9").length(); // a partly present course resumes
		assertTrue(file("unitword1_9").delete());
		tap(grid, 1);
		assertTrue(text(R.id.commondialog_tipmsg).contains("部分文件(95%)，剩余文件总大小为：" + CommonUtil.formatFileSize(missing)));
		untilToast(R.id.commondialog_ok, "下载成功");
		assertEquals(missing, file("unitword1_9").length());
		// Course 1 has ten units, so play() below expects termIndex_array to be ten 1s,
		// unitIndex_array to be 0 to 9 and listIndex to be 3.
		ListView list = units(grid, 1, UnitActivity.class, R.array.unitNameArray01);
		Intent play = play(list, 3, 1, 10, BooksPlayerActivity.class);
		assertEquals(Constant.WORDS_DIR_PATH + "/unitword", play.getStringExtra("wordMp3Path"));
		assertEquals(0, play.getIntExtra("termAddValue", -1));
		// Unit 3 of course 1 is stored as unittext1_3 and unitword1_3; both are deleted first,
		// then a long press fetches them again.
		redownload(list, 3, "unittext1_3", "unitword1_3");
		// delete() checks the first text file and the last word file of course 1, which bracket
		// the course's files.
		delete(grid, 1, "unittext1_0", "unitword1_9");
		assertEquals(R.drawable.bg_book_shelf_empty, shelf(grid, 1));
	}

	@Test
	public void chuGridDownloadUnitsAndDelete() {
		startApp();
		AdapterView<?> grid = grid(R.id.base_bar_chu_layout, R.id.main_gridview);
		download(grid, 2, "fileSizeArray_chu_addword");
		assertEquals(R.drawable.bg_book_shelf_full, shelf(grid, 2));
		login("13900000406", 20); // the second 初级 course costs points
		resume(grid, 2, "unittext_chu2_3");
		ListView list = units(grid, 2, UnitChuActivity.class, R.array.unitNameArray_chu02);
		// The 初级 word file prefix includes CommonUtil.getUniqueStr(app, null), so the expected
		// path and file names are built from it rather than written out.
		String word = "unitword_chu" + CommonUtil.getUniqueStr(app, null);
		// Course 2 of 初级 has four units, so the expected play list is terms {2,2,2,2} and units
		// {0,1,2,3}.
		Intent play = play(list, 1, 2, 4, BooksPlayerActivity.class);
		assertEquals(Constant.WORDS_DIR_PATH + "/" + word, play.getStringExtra("wordMp3Path"));
		assertEquals(20, play.getIntExtra("termAddValue", -1));
		redownload(list, 1, "unittext_chu2_1", word + "2_1");
		delete(grid, 2, "unittext_chu2_0", word + "2_3");
		assertEquals(R.drawable.bg_book_shelf_empty, shelf(grid, 2));
	}

	@Test
	public void gongGridDownloadUnitsAndDelete() {
		startApp();
		AdapterView<?> grid = grid(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview);
		// The 巩固 grid marks downloaded courses by text colour, not by a shelf background, so
		// downloadedColour() is checked here instead of shelf().
		assertFalse(downloadedColour(grid, 3));
		download(grid, 3, "fileSizeArray_gg");
		assertTrue(downloadedColour(grid, 3));
		login("13900000407", 20); // the second 巩固 download costs points
		resume(grid, 3, "unittext_gong3_2");
		ListView list = units(grid, 3, UnitGongActivity.class, R.array.unitNameArray_gong03);
		Intent play = play(list, 2, 3, 3, PlayerGongActivityNew.class);
		// The 巩固 player gets bookMp3Path with the unittext_gong prefix, and its files are all
		// checked as unittext_gong names.
		assertEquals(Constant.WORDS_DIR_PATH + "/unittext_gong", play.getStringExtra("bookMp3Path"));
		assertEquals(40, play.getIntExtra("termAddValue", -1));
		redownload(list, 2, "unittext_gong3_2");
		delete(grid, 3, "unittext_gong3_0", "unittext_gong3_2");
		assertFalse(downloadedColour(grid, 3));
	}

	@Test
	public void pointsRules() {
		startApp();
		AdapterView<?> grid = grid(0, R.id.main_gridview);
		tap(grid, 1);
		untilToast(R.id.commondialog_ok, "下载成功"); // 直接下载 on the trial offer
		download(grid, 2, "fileSizeArray"); // the second one is free as well
		// Course 3 would be the third download for a guest; its OK leads to registration instead
		// of a download.
		tap(grid, 3);
		press(R.id.commondialog_ok);
		started(RegisterActivity.class); // then a guest is sent to register
		String uid = login("13900000401", 20);
		download(grid, 3, "fileSizeArray"); // 20 points of the balance
		// The stub balance is awaited rather than asserted at once, since the charge can reach the
		// stub after the success toast.
		waitFor(() -> StubServer.integral(uid) == 0);
		assertEquals(0, PrefUtil.getPoints(app));
		// With no points left, OK on course 4 opens the purchase screen.
		tap(grid, 4);
		press(R.id.commondialog_ok);
		started(WXPayEntryActivity.class); // no points left: buy points
	}

	@Test
	public void downloadAllChainsEveryMissingCourse() {
		startApp();
		// 500 points is below the minimum the download-all dialog states, so this first attempt
		// ends on the purchase screen.
		login("13900000402", 500);
		AdapterView<?> grid = grid(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview);
		GongActivity gong = (GongActivity) grid.getContext();
		View all = gong.findViewById(R.id.main_chu_download_all_tv);
		assertEquals(View.VISIBLE, all.getVisibility());
		all.performClick();
		idle();
		assertTrue(text(R.id.commondialog_tipmsg).contains("至少需要 520 积分，您当前剩余积分为 500"));
		press(R.id.commondialog_ok);
		started(WXPayEntryActivity.class);

		// A new user with exactly the stated 520 points presses the same button again.
		String uid = login("13900000403", 520);
		all.performClick();
		idle();
		// No 巩固 course is downloaded yet, so the expected total sums the stub sizes of all 26
		// courses, indexes 0 to 25.
		long total = 0;
		for (int t = 0; t < 26; t++)
			total += StubServer.total("fileSizeArray_gg", t);
		assertTrue(text(R.id.commondialog_tipmsg).contains("剩余课程文件总大小为：" + CommonUtil.formatFileSize(total)));
		untilToast(R.id.commondialog_ok, "下载成功");
		for (int t = 0; t < 26; t++)
			assertTrue(gong.alreadyDownload_addword(t));
		// Once no course is missing, the download-all button is hidden.
		assertEquals(View.GONE, all.getVisibility());
		// The whole 520-point balance is spent across the chain.
		waitFor(() -> StubServer.integral(uid) == 0);
	}

	@Test
	public void downloadAllEndsWhenEveryCourseCountsAsPresent() throws IOException {
		// Every request for unit 1 of 巩固 course 0 is refused, so resuming the partial file cannot
		// complete.
		refuse(uri -> uri.getPath().endsWith("/term_gong0/unit1.mp3"));
		startApp();
		login("13900000404", 520);
		file("unittext_gong0_1").getParentFile().mkdirs();
		Files.write(file("unittext_gong0_1").toPath(), new byte[100]); // a partial unit whose resume fails
		AdapterView<?> grid = grid(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview);
		View all = ((Activity) grid.getContext()).findViewById(R.id.main_chu_download_all_tv);
		all.performClick();
		idle();
		press(R.id.commondialog_ok);
		// The chain still ends: the button hides, the progress dialog closes and the partial file
		// keeps its 100 bytes.
		waitFor(() -> all.getVisibility() == View.GONE);
		assertFalse(progress().isShowing());
		assertEquals(100, file("unittext_gong0_1").length());
	}

	@Test
	public void leavingThePageStopsTheDownloadAllChain() throws InterruptedException {
		startApp();
		login("13900000405", 520);
		AdapterView<?> grid = grid(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview);
		((Activity) grid.getContext()).findViewById(R.id.main_chu_download_all_tv).performClick();
		idle();
		press(R.id.commondialog_ok);
		home.getLocalActivityManager().dispatchDestroy(true); // the user leaves the app
		// Name of course 0's last unit file, from the first entry of termCountArray_gg; a count of
		// 3, for example, gives unittext_gong0_2.
		String last = "unittext_gong0_" + (app.getResources().getIntArray(R.array.termCountArray_gg)[0] - 1);
		// Course 0 may still finish after the destroy; two more seconds of idling then show that
		// course 1 never starts.
		waitFor(() -> file(last).length() >= 10000);
		idleFor(2000);
		assertFalse(file("unittext_gong1_0").exists());
	}

	@Test
	public void failedDownloadsReportAsCoded() throws IOException {
		// CommonUtil.changeUriIp moves Constant.URL_IP to fixed addresses: here they lead to a closed local port.
		String stopped = "http://127.0.0.1:" + refuse(uri -> String.valueOf(uri.getHost()).startsWith("203.0.113."));
		try {
			startApp();
			AdapterView<?> grid = grid(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview);
			Constant.URL_IP = stopped; // the content server stops
			tap(grid, 1);
			press(R.id.commondialog_ok);
			// two automatic retries, then the offer to continue
			waitFor(() -> text(R.id.commondialog_tipmsg).equals("您已下载0%，部分文件下载失败，点击[继续下载]按钮，可以再次启动下载程序。"));
			press(R.id.commondialog_cancel);
			assertFalse(downloadedColour(grid, 1));

			Constant.URL_IP = serverUrl; // back: failed downloads did not use up the free one
			download(grid, 0, "fileSizeArray_gg");
			ListView list = units(grid, 0, UnitGongActivity.class, R.array.unitNameArray_gong00);
			Constant.URL_IP = stopped;
			// A long press on unit 1 of the downloaded course starts its download again while the
			// server is stopped.
			longTap(list, 1);
			press(R.id.commondialog_ok);
			waitFor(() -> text(R.id.tipdialog_tipmsg).equals("下载失败"));
			assertFalse(file("unittext_gong0_1").exists()); // no empty file stands for the unit
			// After the failures the app has moved Constant.URL_IP to one of the fixed hosts.
			assertTrue(Constant.URL_IP.startsWith("http://203.0.113."));
		} finally {
			// URL_IP is static, so it is restored even when an assertion fails; otherwise later
			// tests would reach the wrong server.
			Constant.URL_IP = serverUrl;
		}
	}

	// ---- a user's taps and what the screens show ----

	/** The grid of a tab (0: the first, already shown). */
	private AdapterView<?> grid(int tab, int id) {
		// Tab 0 means the activity already shown by home's local activity manager; any other value
		// is a tab id passed to tab().
		Activity screen = tab == 0 ? home.getLocalActivityManager().getCurrentActivity() : tab(tab);
		return screen.findViewById(id);
	}

	private static String size(String array, int course) {
		// Formats the stub's total for a course the same way the dialog does, so contains() can
		// match the shown string.
		return CommonUtil.formatFileSize(StubServer.total(array, course));
	}

	private static String text(int id) {
		// Reads only from the latest dialog; a missing view gives an empty string, so waitFor can
		// keep polling instead of hitting a null.
		TextView t = ShadowDialog.getLatestDialog().findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	private static void untilToast(int button, String toast) {
		// Earlier toasts are cleared first so that a success toast from a previous step cannot end
		// the wait.
		ShadowToast.reset();
		press(button);
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void longTap(AdapterView<?> v, int position) {
		// Calls the long-click listener directly with no row view, and the position doubles as the
		// item id.
		v.getOnItemLongClickListener().onItemLongClick(v, null, position, position);
		idle();
	}

	private static View row(AdapterView<?> v, int position) {
		// Builds a fresh row from the adapter with no convertView, so it shows the adapter's
		// current state rather than a recycled view.
		return v.getAdapter().getView(position, null, v);
	}

	private static int shelf(AdapterView<?> grid, int course) {
		// Returns the resource id the shelf background was created from, e.g.
		// R.drawable.bg_book_shelf_full after a download.
		return shadowOf(row(grid, course).findViewById(R.id.item_shelf).getBackground()).getCreatedFromResId();
	}

	private boolean downloadedColour(AdapterView<?> grid, int course) {
		int colour = ((TextView) row(grid, course).findViewById(R.id.item_group_gridview_tv)).getCurrentTextColor();
		return colour == app.getResources().getColor(R.color.common_txt_color);
	}

	private Intent started(Class<?> cls) {
		// Takes the next started activity from the queue, so each call uses up one start and calls
		// must follow the order the app started them in.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static File file(String name) {
		// Downloaded files lie flat in WORDS_DIR_PATH: file("unitword1_9") is unitword1_9.mp3 in
		// that folder.
		return new File(Constant.WORDS_DIR_PATH, name + ".mp3");
	}

	/** Taps a missing course: its size, then the download with the progress dialog. */
	private static void download(AdapterView<?> grid, int course, String sizeArray) {
		tap(grid, course);
		assertTrue(text(R.id.commondialog_tipmsg).contains("与课程配套的高清音频文件总大小为：" + size(sizeArray, course)));
		untilToast(R.id.commondialog_ok, "下载成功");
		// By the time the success toast is seen, the progress dialog must already be closed.
		assertFalse(progress().isShowing());
	}

	private static Dialog progress() {
		// Keeps the last shown dialog that holds the download progress bar; if none was shown the
		// result is null, so a download has to have run first.
		Dialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.download_progressbar) != null)
				progress = d;
		return progress;
	}

	/** A course with one file missing: the other, whole files are resumed past their end. */
	private static void resume(AdapterView<?> grid, int course, String name) {
		// The length is read before the delete so the resumed file can be compared with it.
		long size = file(name).length();
		assertTrue(file(name).delete());
		tap(grid, course);
		untilToast(R.id.commondialog_ok, "下载成功");
		assertEquals(size, file(name).length());
	}

	/** Taps a downloaded course and checks the unit names of the list it opens. */
	private <T extends Activity> ListView units(AdapterView<?> grid, int course, Class<T> cls, int names) {
		tap(grid, course);
		// next() gives the activity the tap started, and its list is then checked row by row.
		ListView list = next(cls).findViewById(R.id.unit_listview);
		String[] expected = app.getResources().getStringArray(names);
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int u = 0; u < expected.length; u++) {
			assertEquals(expected[u], ((TextView) row(list, u).findViewById(R.id.item_textview)).getText().toString());
			// A visible item_right on a row marks that unit's files as present.
			assertEquals(View.VISIBLE, row(list, u).findViewById(R.id.item_right).getVisibility());
		}
		return list;
	}

	/** Taps a unit: the player gets the whole course as its play list. */
	private Intent play(ListView list, int unit, int course, int count, Class<?> player) {
		tap(list, unit);
		Intent intent = started(player);
		// Expected extras for count units of one course, e.g. course 2 with count 4 gives terms
		// {2,2,2,2} and units {0,1,2,3}.
		int[] terms = new int[count], units = new int[count];
		for (int u = 0; u < count; u++) {
			terms[u] = course;
			units[u] = u;
		}
		assertArrayEquals(terms, intent.getIntArrayExtra("termIndex_array"));
		assertArrayEquals(units, intent.getIntArrayExtra("unitIndex_array"));
		assertEquals(unit, intent.getIntExtra("listIndex", -1));
		assertEquals(count, intent.getStringArrayExtra("unitNameArray").length);
		return intent;
	}

	/** A long press on a unit downloads its files again. */
	private static void redownload(ListView list, int unit, String... names) {
		for (String n : names)
			assertTrue(file(n).delete());
		// With a file of the unit gone, its item_right marker must be hidden before the long
		// press.
		assertEquals(View.INVISIBLE, row(list, unit).findViewById(R.id.item_right).getVisibility());
		longTap(list, unit);
		untilToast(R.id.commondialog_ok, "下载成功");
		for (String n : names)
			assertTrue(file(n).length() >= 10000);
		assertEquals(View.VISIBLE, row(list, unit).findViewById(R.id.item_right).getVisibility());
	}

	/** A long press on a course deletes its files after the warning. */
	private static void delete(AdapterView<?> grid, int course, String... names) {
		longTap(grid, course);
		assertTrue(text(R.id.commondialog_tipmsg).startsWith("确定要删除该课程的所有文件吗？"));
		untilToast(R.id.commondialog_ok, "删除成功");
		for (String n : names)
			assertFalse(file(n).exists());
	}

	/** Logs in through the login screen as a user whom the server gives this balance. */
	private String login(String uid, int points) {
		// The user is added with the password hashed by CommonUtil.getMD5Pwd and the given balance
		// before the login screen submits it.
		StubServer.addUser(uid, CommonUtil.getMD5Pwd("123456"), points);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.login_edit_username)).setText(uid);
		((TextView) login.findViewById(R.id.login_edit_password)).setText("123456");
		login.findViewById(R.id.login_tv_commit).performClick();
		// Login counts as done only when the stored username and the points both match.
		waitFor(() -> uid.equals(PrefUtil.getUsername(app)) && PrefUtil.getPoints(app) == points);
		return uid;
	}
}
