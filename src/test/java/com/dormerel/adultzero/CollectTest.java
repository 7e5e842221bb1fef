/*
 * Checks the 收藏 tab: which collected units it lists for each of three bands, the band-switch
 * popup, a tip dialog shown only once, and where tapping a row leads. Downloads are imitated by
 * copying files from the stub server's content folder into Constant.WORDS_DIR_PATH and registering
 * a duration with ShadowMediaPlayer, so the players open without network. Units are collected
 * either through a player's collect button or by inserting rows with MyDataBaseHelper.
 */
package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.MyDataBaseHelper;
import com.dormerel.adultzero.gong.PlayerGongActivityNew;
import com.dormerel.adultzero.model.UnitModel;
import com.dormerel.adultzero.second.BooksPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CollectTest extends AppTest {

	/** Puts content files where a download stores them: from/to are formats of the unit number. */
	static void files(String from, String to, int units) throws Exception {
		// For u from 0 to units - 1, both formats get u. For example,
		// files("term1/unitword%d.mp3", "unitword1_%d.mp3", 2) copies unitword0 and unitword1 to
		// unitword1_0.mp3 and unitword1_1.mp3.
		for (int u = 0; u < units; u++) {
			File f = new File(Constant.WORDS_DIR_PATH, String.format(to, u));
			Files.copy(new File(content, "englishadultzero/" + String.format(from, u)).toPath(), f.toPath());
			// Registers a 15000 ms duration for that path so that Robolectric's player can prepare
			// the file.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(15000, 0));
		}
	}

	String wordChu() {
		// The 初级 word files carry a per-install suffix from CommonUtil.getUniqueStr, so their
		// names are built the same way here.
		return "unitword_chu" + CommonUtil.getUniqueStr(app, app.getSharedPreferences(Constant.SHAREPREF_NAME, 0));
	}

	static void tap(Activity a, int listId, int pos) {
		tap((AdapterView<?>) a.findViewById(listId), pos);
	}

	/** Opens a unit's player from a course grid and taps its collect button; returns the unit name. */
	String collect(int bar, int grid, int course, Class<? extends Activity> list, int unit, Class<? extends Activity> player) {
		// Taps the course in the tab's grid, then the unit in the list screen, then collect on the
		// player. The toast is read at once because the collect click runs without idle.
		tap(tab(bar), grid, course);
		tap(next(list), R.id.unit_listview, unit);
		Activity p = next(player);
		p.findViewById(R.id.play_collect_iv).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The player's title is the unit name that the collect list is expected to show.
		return ((TextView) p.findViewById(R.id.topbar_text)).getText().toString();
	}

	/**
	 * Builds one string from every row's text with a ';' after each. Rows U1_3 and U1_4 give
	 * U1_3;U1_4;, and an empty list gives an empty string.
	 */
	static String rows(CollectActivity c) {
		ListView l = (ListView) c.findViewById(R.id.collect_listview);
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.item_textview)).getText() + ";";
		return s;
	}

	void band(int item) {
		home.findViewById(R.id.topbar_middle_layout).performClick();
		// The band popup is read from the home's changeCollectPw field because it is not in the
		// activity's view tree.
		PopupWindow pw = ReflectionHelpers.getField(home, "changeCollectPw");
		pw.getContentView().findViewById(item).performClick();
	}

	@Test
	public void collectTabListsTheChosenBandAndSwitchesBand() throws Exception {
		startApp();
		CollectActivity c = (CollectActivity) tab(R.id.base_bar_collect_layout);
		// With nothing collected, the empty view shows and a tip dialog appears.
		waitFor(() -> c.findViewById(R.id.collect_nodata).isShown());
		TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipdialog_tipmsg);
		assertEquals(c.getString(R.string.collet_change_tip), tip.getText().toString());
		// The default band is 零基础.
		assertEquals("收藏_零基础", ((TextView) home.findViewById(R.id.topbar_collect_middle_tv)).getText().toString());

		// Files for every unit of the three courses are copied before collecting, since the
		// players are opened afterwards.
		files("term1/unittext%d.mp3", "unittext1_%d.mp3", 10);
		files("term1/unitword%d.mp3", "unitword1_%d.mp3", 10);
		files("term_chu2/unit%d.mp3", "unittext_chu2_%d.mp3", 4);
		files("term_chu2/unit_word%d.mp3", wordChu() + "2_%d.mp3", 4);
		files("term_gong3/unit%d.mp3", "unittext_gong3_%d.mp3", 3);
		// One unit per band is collected: 零基础 course 1 unit 0, 初级 course 2 unit 1, and course 3
		// unit 2 of the third band.
		String zero = collect(R.id.base_bar_main_layout, R.id.main_gridview, 1, com.dormerel.adultzero.second.UnitActivity.class, 0, BooksPlayerActivity.class);
		String chu = collect(R.id.base_bar_chu_layout, R.id.main_gridview, 2, com.dormerel.adultzero.chu.UnitChuActivity.class, 1, BooksPlayerActivity.class);
		String gong = collect(R.id.base_bar_middle_layout, R.id.group_exampractice_gridview, 3, com.dormerel.adultzero.gong.UnitGongActivity.class, 2, PlayerGongActivityNew.class);

		// The count of shown dialogs lets the check below prove that reopening the tab adds no new
		// tip.
		int dialogs = ShadowDialog.getShownDialogs().size();
		CollectActivity c2 = (CollectActivity) tab(R.id.base_bar_collect_layout);
		// Each band must list only its own collected unit.
		waitFor(() -> rows(c2).equals(zero + ";"));
		assertFalse(c2.findViewById(R.id.collect_nodata).isShown());
		band(R.id.popup_night_layout02);
		waitFor(() -> rows(c2).equals(chu + ";"));
		assertEquals("收藏_初级", ((TextView) home.findViewById(R.id.topbar_collect_middle_tv)).getText().toString());
		band(R.id.popup_night_layout03);
		waitFor(() -> rows(c2).equals(gong + ";"));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // the tip showed only once
	}

	@Test
	public void tappingAUnitOpensItsPlayerOrSaysItsAudioIsMissing() throws Exception {
		startApp();
		MyDataBaseHelper db = new MyDataBaseHelper();
		db.open(app);
		// Each pair is a term index and a unit index. As the lists below show, term 1 falls in
		// 零基础, terms 22 and 23 in 初级, and term 43 in the third band.
		int[][] rows = { { 1, 3 }, { 1, 4 }, { 22, 1 }, { 23, 0 }, { 43, 2 } };
		for (int[] r : rows) {
			UnitModel m = new UnitModel();
			m.setTermIndex(r[0]);
			m.setUnitIndex(r[1]);
			m.setUnitName("U" + r[0] + "_" + r[1]);
			db.insertData(m);
		}
		db.close();
		// Only unit 3 of term 1 gets files, so U1_4 has no audio.
		files("term1/unittext3.mp3", "unittext1_3.mp3", 1);
		files("term1/unitword3.mp3", "unitword1_3.mp3", 1);
		files("term_chu2/unit1.mp3", "unittext_chu2_1.mp3", 1);
		files("term_chu2/unit_word1.mp3", wordChu() + "2_1.mp3", 1);
		files("term_gong3/unit2.mp3", "unittext_gong3_2.mp3", 1);

		CollectActivity c = (CollectActivity) tab(R.id.base_bar_collect_layout);
		waitFor(() -> rows(c).equals("U1_3;U1_4;"));
		tap(c, R.id.collect_listview, 1);
		// A row without files toasts this message; the row tapped next is the first started
		// activity checked.
		assertEquals("播放失败，存储卡内该单元文件不存在。", ShadowToast.getTextOfLatestToast());
		tap(c, R.id.collect_listview, 0);
		Intent i = shadowOf(app).peekNextStartedActivity();
		// The player receives the term of every listed row, here 1 and 1.
		assertArrayEquals(new int[] { 1, 1 }, i.getIntArrayExtra("termIndex_array"));
		assertEquals("U1_3", ((TextView) next(BooksPlayerActivity.class).findViewById(R.id.topbar_text)).getText().toString());

		band(R.id.popup_night_layout02);
		waitFor(() -> rows(c).equals("U22_1;U23_0;"));
		tap(c, R.id.collect_listview, 0);
		i = shadowOf(app).peekNextStartedActivity();
		// The 初级 terms 22 and 23 arrive as 2 and 3, that is, 20 lower.
		assertArrayEquals(new int[] { 2, 3 }, i.getIntArrayExtra("termIndex_array"));
		assertEquals(Arrays.asList("U22_1", "U23_0"), Arrays.asList(i.getStringArrayExtra("unitNameArray")));
		assertEquals("U22_1", ((TextView) next(BooksPlayerActivity.class).findViewById(R.id.topbar_text)).getText().toString());

		band(R.id.popup_night_layout03);
		waitFor(() -> rows(c).equals("U43_2;"));
		tap(c, R.id.collect_listview, 0);
		// Term 43 reaches the third band's player as 3, that is, 40 lower.
		assertArrayEquals(new int[] { 3 }, shadowOf(app).peekNextStartedActivity().getIntArrayExtra("termIndex_array"));
		assertEquals("U43_2", ((TextView) next(PlayerGongActivityNew.class).findViewById(R.id.topbar_text)).getText().toString());
	}
}
