/*
 * Exercises the audio players by copying course files from the content folder into
 * Constant.WORDS_DIR_PATH, registering each with ShadowMediaPlayer as 15 s long, and tapping
 * through a grid and unit list to a player. Time moves only through advance(), which idles the
 * main looper by a set duration; later() wraps it so waitFor can move the clock while it polls.
 * common() runs the checks that both unit players share, and each player test then adds its own
 * unit navigation and play-style chaining. PlayerService is tested on its own by sending the
 * broadcasts it listens for and reading back the positions it broadcasts.
 */
package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.gong.PlayerGongActivity;
import com.dormerel.adultzero.gong.PlayerGongActivityNew;
import com.dormerel.adultzero.gong.UnitGongActivity;
import com.dormerel.adultzero.second.BooksPlayerActivity;
import com.dormerel.adultzero.second.PlayerService;
import com.dormerel.adultzero.second.UnitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The players, opened from the unit lists the app shows; lesson lines start at 00:01.00, 00:04.50, 00:07.00, 00:10.50 (-300 ms). */
public class PlayerTest extends AppTest {

	/** Puts a course's files where a download stores them, registers each as 15 s of audio and taps the course. */
	void openCourse(int tab, int grid, int t, int units, String... fromTo) throws Exception {
		startApp();
		for (int u = 0; u < units; u++)
			for (int i = 0; i < fromTo.length; i += 2) {
				// fromTo holds pairs of source and stored formats, each filled with course t and
				// unit u: "term%d/unittext%d.mp3" with t = 1, u = 0 gives term1/unittext0.mp3,
				// stored as unittext1_0.mp3.
				File f = new File(Constant.WORDS_DIR_PATH, String.format(fromTo[i + 1], t, u));
				Files.copy(new File(content, "englishadultzero/" + String.format(fromTo[i], t, u)).toPath(), f.toPath());
				// Registration gives the shadow player a 15000 ms duration and no preparation
				// delay for each copied file.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(15000, 0));
			}
		// After opening the tab by id, taps course t in its grid.
		tap(tab(tab).findViewById(grid), t);
	}

	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Advances the clock (unit changes load 800 ms later), for use inside waitFor. */
	static boolean later(long ms) {
		advance(ms);
		return true;
	}

	static ListView page(Activity p, int i) {
		return (ListView) ((ViewFlipper) p.findViewById(R.id.play_flipper)).getChildAt(i);
	}

	static TextView row(ListView l, int i) {
		return (TextView) l.getAdapter().getView(i, null, l);
	}

	static MediaPlayer player(Activity p) {
		// Reads the MediaPlayer held in the activity's mPlayerHandler field, both private.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(p, "mPlayerHandler"), "mMediaPlayer");
	}

	long collected(int term, int unit) {
		// Opens the app's database directly and counts collection rows for one term and unit,
		// closing it even when the query fails.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(Constant.DB_DB_NAME).getPath(), null, 0);
		try {
			return DatabaseUtils.queryNumEntries(db, Constant.DB_TABLE_NAME, "term=? and unit=?", new String[] { "" + term, "" + unit });
		} finally {
			db.close();
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What both unit players share: lines, play/pause, highlight, seek, ringing call, collect, settings, learn/listen (stored under styleKey). */
	void common(Activity p, String firstLine, int term, int unit, String styleKey) {
		press(R.id.tipdialog_ok); // usage tip, first play only
		ListView list = page(p, 0);
		// Lines load after the player starts; four rows match the four lesson lines in the class
		// comment.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 4);
		assertEquals(firstLine, row(list, 0).getText().toString());
		int green = app.getResources().getColor(R.color.textgreen);
		assertEquals(green, row(list, 0).getCurrentTextColor());

		click(p, R.id.play_playorpause_iv);
		assertTrue(player(p).isPlaying());
		advance(7000); // position 7000 passes line 2 (6700)
		waitFor(() -> row(list, 2).getCurrentTextColor() == green);
		assertEquals(7000, seekbar(p), 100);
		click(p, R.id.play_playorpause_iv);
		assertFalse(player(p).isPlaying());

		tap(list, 3); // seeks to line 3 and plays
		assertTrue(player(p).isPlaying());
		assertEquals(10200, player(p).getCurrentPosition(), 250);
		waitFor(() -> row(list, 3).getCurrentTextColor() == green && row(list, 2).getCurrentTextColor() != green);

		// A ringing call reported through the shadow TelephonyManager must pause playback.
		shadowOf((TelephonyManager) p.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		idle();
		assertFalse(player(p).isPlaying());

		click(p, R.id.play_collect_iv);
		assertEquals("收藏成功", toast());
		assertEquals(1, collected(term, unit));
		click(p, R.id.play_collect_iv);
		assertEquals("取消成功", toast());
		assertEquals(0, collected(term, unit));

		click(p, R.id.play_set_iv); // settings: default font, size 22, "play02"
		((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.playdialog_font03)).setChecked(true);
		((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.playdialog_size04)).setChecked(true);
		((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.playdialog_play02)).setChecked(true);
		press(R.id.playdialog_ok);
		assertEquals(22f, row(list, 0).getTextSize(), 0.1f);
		assertNull(row(list, 0).getTypeface());
		// The chosen play option is kept as the tag of the top-right icon.
		assertEquals((Integer) R.id.playdialog_play02, p.findViewById(R.id.topbar_right_iv).getTag());

		click(p, R.id.topbar_right_iv); // first time: asks
		press(R.id.commondialog_ok);
		assertEquals((Integer) R.id.playdialog_play01, p.findViewById(R.id.topbar_right_iv).getTag());
		// After the confirmation the style stored under styleKey is 0; the second tap below stores
		// 2.
		assertEquals(0, p.getSharedPreferences("enspeakdictpref", 0).getInt(styleKey, -1));
		click(p, R.id.topbar_right_iv); // later: switches at once
		assertEquals("已切换为随身听模式", toast());
		assertEquals(2, p.getSharedPreferences("enspeakdictpref", 0).getInt(styleKey, -1));
	}

	static String title(Activity p) {
		return ((TextView) p.findViewById(R.id.topbar_text)).getText().toString();
	}

	static int seekbar(Activity p) {
		return ((android.widget.SeekBar) p.findViewById(R.id.play_seekbar)).getProgress();
	}

	@Test
	public void booksPlayer() throws Exception {
		openCourse(R.id.base_bar_main_layout, R.id.main_gridview, 1, 10, "term%d/unittext%d.mp3", "unittext%d_%d.mp3", "term%d/unitword%d.mp3", "unitword%d_%d.mp3");
		UnitActivity units = next(UnitActivity.class);
		tap(units.findViewById(R.id.unit_listview), 0);
		BooksPlayerActivity p = next(BooksPlayerActivity.class);
		common(p, "零基础 第2册 Unit 1 课文", 1, 0, "playstyle");

		click(p, R.id.play_books_topmenu_tv02); // word page
		// The word page is the flipper's second child, and its four lines load after the switch.
		waitFor(() -> page(p, 1).getCount() == 4 && page(p, 1).isShown());
		assertEquals("零基础 第2册 Unit 1 单词", row(page(p, 1), 0).getText().toString());
		click(p, R.id.play_pre_unit_iv);
		assertEquals("已经是第一个单元", toast());

		click(p, R.id.play_totext); // play style 2: the end of the text plays the words, their end the next unit
		waitFor(() -> page(p, 0).isShown());
		click(p, R.id.play_playorpause_iv);
		advance(15000);
		// After 15 s the text has ended and the words play; another 15 s ends the words and loads
		// the next unit.
		waitFor(() -> page(p, 1).isShown() && player(p).isPlaying());
		advance(15000);
		// later(100) moves the clock on each poll, since a unit change loads only after a delay.
		waitFor(() -> later(100) && title(p).equals("Unit 2 第2单元") && row(page(p, 0), 0).getText().toString().equals("零基础 第2册 Unit 2 课文"));
		click(p, R.id.play_pre_unit_iv);
		waitFor(() -> later(100) && title(p).equals("Unit 1 第1单元") && row(page(p, 0), 0).getText().toString().equals("零基础 第2册 Unit 1 课文"));

		// Unit 9 is the last of the ten, so asking for the next unit from it only shows a toast.
		tap(units.findViewById(R.id.unit_listview), 9);
		BooksPlayerActivity last = next(BooksPlayerActivity.class);
		click(last, R.id.play_next_unit_iv);
		assertEquals("已经是最后一个单元", toast());
	}

	@Test
	public void gongPlayerNew() throws Exception {
		openCourse(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview, 1, 3, "term_gong%d/unit%d.mp3", "unittext_gong%d_%d.mp3");
		tap(next(UnitGongActivity.class).findViewById(R.id.unit_listview), 0);
		PlayerGongActivityNew p = next(PlayerGongActivityNew.class);
		// Collections for 巩固 course 1 are counted under term 41.
		common(p, "巩固 第2册 Unit 1 课文", 41, 0, "playstyle_gong");
		// This player stores its style only under playstyle_gong, so playstyle stays unset.
		assertEquals(-1, p.getSharedPreferences("enspeakdictpref", 0).getInt("playstyle", -1));

		click(p, R.id.play_pre_unit_iv);
		assertEquals("已经是第一个单元", toast());
		click(p, R.id.play_playorpause_iv); // play style 2: the end plays the next unit
		advance(15000);
		// The end of one 15 s unit starts the next one and playback continues.
		waitFor(() -> title(p).equals("Unit 2 第2单元") && row(page(p, 0), 0).getText().toString().equals("巩固 第2册 Unit 2 课文") && player(p).isPlaying());
		click(p, R.id.play_next_unit_iv);
		waitFor(() -> title(p).equals("Unit 3 第3单元") && row(page(p, 0), 0).getText().toString().equals("巩固 第2册 Unit 3 课文"));
		click(p, R.id.play_next_unit_iv);
		assertEquals("已经是最后一个单元", toast());
	}

	/** With the text-first layout (playui 1) and 只听课文 (playstyle 1) units open on the text, page 1. */
	void textFirst() {
		// commit() writes synchronously, so both values are stored before the unit is tapped.
		app.getSharedPreferences("enspeakdictpref", 0).edit().putInt("playui", 1).putInt("playstyle", 1).commit();
	}

	static boolean shows(Activity p, String firstLine) {
		// In this layout the text is the flipper's child 1; later(100) keeps the clock moving on
		// each poll.
		return later(100) && page(p, 1).isShown() && page(p, 1).getCount() == 4 && row(page(p, 1), 0).getText().toString().equals(firstLine);
	}

	@Test
	public void textFirstBooksPlayerGoesBackOnTheText() throws Exception {
		openCourse(R.id.base_bar_main_layout, R.id.main_gridview, 1, 10, "term%d/unittext%d.mp3", "unittext%d_%d.mp3", "term%d/unitword%d.mp3", "unitword%d_%d.mp3");
		textFirst();
		tap(next(UnitActivity.class).findViewById(R.id.unit_listview), 1);
		BooksPlayerActivity p = next(BooksPlayerActivity.class);
		waitFor(() -> shows(p, "零基础 第2册 Unit 2 课文"));
		click(p, R.id.play_pre_unit_iv);
		waitFor(() -> shows(p, "零基础 第2册 Unit 1 课文"));
	}

	@Test
	public void textFirstGongPlayerFillsTheTextPage() throws Exception {
		openCourse(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview, 1, 3, "term_gong%d/unit%d.mp3", "unittext_gong%d_%d.mp3");
		textFirst();
		tap(next(UnitGongActivity.class).findViewById(R.id.unit_listview), 0);
		PlayerGongActivityNew p = next(PlayerGongActivityNew.class);
		waitFor(() -> shows(p, "巩固 第2册 Unit 1 课文"));
	}

	/** UnitGongActivity opens the old player itself (extras as its receiver builds them) when the player asks for the next or previous unit. */
	@Test
	public void gongPlayerAsksItsOpener() throws Exception {
		openCourse(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview, 1, 3, "term_gong%d/unit%d.mp3", "unittext_gong%d_%d.mp3");
		next(UnitGongActivity.class);
		Intent intent = new Intent(app, PlayerGongActivity.class).putExtra("termIndex", 1).putExtra("unitIndex", 1).putExtra("unitName", "Unit 2 第2单元")
				.putExtra("autoPlay", true).putExtra("fromCollect", false);
		PlayerGongActivity p = Robolectric.buildActivity(PlayerGongActivity.class, intent).setup().get();
		waitFor(() -> page(p, 0).getAdapter() != null && page(p, 0).getCount() == 4 && player(p).isPlaying());
		assertEquals("巩固 第2册 Unit 2 课文", row(page(p, 0), 0).getText().toString());

		click(p, R.id.play_next_unit_iv);
		// Next unit finishes this player; advance(1500) moves past the delay before the opener
		// starts the new one.
		assertTrue(p.isFinishing());
		advance(1500);
		PlayerGongActivity p2 = next(PlayerGongActivity.class);
		waitFor(() -> page(p2, 0).getAdapter() != null && page(p2, 0).getCount() == 4 && player(p2).isPlaying());
		assertEquals("Unit 3 第3单元", title(p2));
		assertEquals("巩固 第2册 Unit 3 课文", row(page(p2, 0), 0).getText().toString());

		click(p2, R.id.play_pre_unit_iv);
		advance(1500);
		assertEquals("Unit 2 第2单元", title(next(PlayerGongActivity.class)));
	}

	@Test
	public void playerService() throws Exception {
		String a = new File(content, "englishadultzero/term1/unittext0.mp3").getPath(), b = new File(content, "englishadultzero/term1/unittext1.mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(15000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The service starts on file a, given through the dataSource extra, and startCommand runs
		// its start command.
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, new Intent().putExtra("dataSource", a)).create().startCommand(0, 1);
		// Before anything plays, the first reported position is 0.
		assertEquals(0, reported());
		send(new Intent("click.player"), 3000);
		int position = reported();
		assertEquals(3000, position, 100);
		send(new Intent("click.pause"), 3000);
		assertEquals(position, reported());
		// click.item.player seeks to 9000 ms and plays, so after 1000 ms the position is near
		// 10000.
		send(new Intent("click.item.player").putExtra("clickPlayTime", 9000), 1000);
		assertEquals(10000, reported(), 100);
		send(new Intent("btn.change.source").putExtra("dataSource", b), 1000);
		// Changing the source to b resets the position to 0.
		assertEquals(0, reported());
		send(new Intent("click.player"), 6000);
		// b lasts 5000 ms, so 6000 ms of play passes its end and complete.mediaplay is broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("complete.mediaplay")));
		service.destroy();
	}

	void send(Intent intent, long ms) {
		app.sendBroadcast(intent);
		// idle() delivers the broadcast before the clock is moved forward.
		idle();
		advance(ms);
	}

	/** The next position the service reports. */
	int reported() {
		// Old broadcasts are cleared so that only a position sent after this call counts; the
		// first media.cur after that is returned.
		shadowOf(app).clearBroadcastIntents();
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("media.cur")));
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("media.cur")).findFirst().get().getIntExtra("mediaCurPosition", -1);
	}
}
