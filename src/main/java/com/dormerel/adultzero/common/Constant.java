/*
 * Collects the app's shared constants: preference keys, server path suffixes and base addresses,
 * message codes, broadcast actions, intent extra keys, database names, playback modes and font
 * sizes. Most are final, but a few such as URL_IP, WORDS_DIR_PATH and some preference keys are
 * plain static fields, so their value is whatever was last assigned at runtime. MyDataBaseHelper
 * reads the database names, and the term offsets line up with the term bands it filters on.
 */
package com.dormerel.adultzero.common;

import android.os.Environment;

public class Constant {
	public static final String APP_ID = "1";

	public static final String SHAREPREF_NAME = "enspeakdictpref";

	/**
	 * Written as seconds times 1000, giving 15000 and 20000; both are int.
	 */
	public static final int CONN_TIME_OUT = 15 * 1000;
	public static final int READ_TIME_OUT = 20 * 1000;

	/**
	 * Each path starts with a slash, matching the server bases below, which end at the port with
	 * no trailing slash, so a base and a path join by plain concatenation.
	 */
	public static final String URL_TERM = "/term";
	public static final String URL_TERM_CHU = "/term_chu";
	public static final String URL_TERM_GONG = "/term_gong";
	public static final String URL_UNIT_WORDS = "/unitword";
	public static final String URL_UNIT_WORD_CHU = "/unitword_chu";
	public static final String URL_UNIT_TEXT = "/unittext";
	public static final String URL_UNIT_TEXT_CHU = "/unittext_chu";
	public static final String URL_UNIT_TEXT_GONG = "/unittext_gong";

	public static final String URL_DIR = "/englishadultzero";

	public static final String PREF_UDID = "pref_udid";

	public static String PREF_NIGHT_DAY = "night_day03";
	public static final String PREF_CLICK_MORE_BOTTOM = "more_bottom_click02";
	public static final String PREF_MORE_MOVE_NEW = "move_move_new";
	public static final String PREF_CLICK_NIGHT_NEW = "night_new_click02";
	public static final String PREF_CLICK_CHU_BOTTOM = "chu_bottom_click";
	public static String PREF_COLLECT_CHANGE_TIP = "collect_change";
	public static String PREF_COLLECT_SHOW = "collect_show";
	public static final String PREF_GONG_INTRODUCE = "gong_introduce";

	public static String PREF_ROOT_PATH = "root_path";

	/**
	 * All the codes are distinct (1 to 10, 13, 211, 212); keep any new code distinct as well, so
	 * code that branches on the code cannot mistake one message for another.
	 */
	public static final int MSG_SHOW_PROGRESS_DIALOG = 1;
	public static final int MSG_CHANGE_PROGRESS = 2;
	public static final int MSG_DOWNLOAD_SINGLE_COURSE_RESULT = 3;
	public static final int MSG_DOWNLOAD_SINGLE_RESULT = 4;
	public static final int MSG_DOWNLOAD_ALL_COURSE_RESULT = 13;
	public static final int MSG_NO_POINTS = 5;
	public static final int MSG_CURRENT_MEDIAPLAY_LINE_INDEX = 6;
	public static final int MSG_CURRENT_PLAY_PROGRESS = 7;
	public static final int MSG_REFRESH_PLAY_LISTVIEW = 8;
	public static final int MSG_CANCEL_CONTINUETIP_DIALOG = 9;
	public static final int MSG_DISPLAY_START_IMAGE = 10;
	public static final int MSG_MEDIA_CUR = 211;
	public static final int MSG_MEDIA_COMPLETE = 212;

	public static final int POINTS_ZERO = 2;

	public static final String PREF_MY_POINTS = "myPoints";
	public static final String PREF_DOWNLOAD_COUNT = "downloadcount";
	public static final String PREF_DOWNLOAD_COUNT_CHU = "downloadcount_chu";
	public static final String PREF_DOWNLOAD_COUNT_GONG = "downloadcount_gong";
	public static final String PREF_SHOW_POINTS = "show_points";
	public static final String PREF_PAY_LARGE_USER = "larger_user";
	public static final String PREF_FIRST_OPEN_START_IMAGEVIEW09 = "firstopenstart09";

	public static final String EXTRA_WORD_RAW_ID = "wordRawId";
	public static final String EXTRA_BOOK_RAW_ID = "bookRawId";

	/**
	 * MyDataBaseHelper passes DB_DB_NAME and DB_VERSION to SQLiteOpenHelper; raising DB_VERSION
	 * makes onUpgrade drop and recreate the collect table, which loses every saved row.
	 */
	public static final String DB_DB_NAME = "englishadultzero.db";
	public static final String DB_TABLE_NAME = "collect";
	public static final String DB_KEY_ID = "_id";
	public static final int DB_VERSION = 1;

	/**
	 * These are the column names in MyDataBaseHelper's CREATE TABLE and its queries. onCreate runs
	 * only when the database file does not yet exist, so a renamed column reaches existing
	 * installs only with a DB_VERSION bump.
	 */
	public static final String DB_TERM = "term";
	public static final String DB_UNIT = "unit";
	public static final String DB_UNITNAME = "unitname";

	public static final int PLAY_UI_BOOK = 0;
	public static final int PLAY_UI_WORD = 1;

	// 0:学习模式
	public static final int PLAY_STYLE_LEARN = 0;
	// 1:听书模式——只听课文
	public static final int PLAY_STYLE_LISTEN_ONLY_BOOK = 1;
	// 2:听书模式——普通模式
	public static final int PLAY_STYLE_LISTEN_NORMAL = 2;
	// 3:听书模式——单词书循环
	public static final int PLAY_STYLE_LISTEN_LOOP = 3;
	public static final String PREF_PLAY_UI = "playui";
	public static final String PREF_PLAY_PLAYSTYLE = "playstyle";
	public static final String PREF_PLAY_TEXT_SIZE = "textsize_new02";
	public static final String PREF_PLAY_TEXT_FONT = "textfont";

	/**
	 * Each size builds on the one before: 15, then 17, then 19, then 22.
	 */
	public static final int FONT_SIZE_SMALL = 15;
	public static final int FONT_SIZE_MIDDLE = FONT_SIZE_SMALL + 2;
	public static final int FONT_SIZE_LARGE = FONT_SIZE_MIDDLE + 2;
	public static final int FONT_SIZE_TOO_BIG = FONT_SIZE_LARGE + 3;

	public static final String FILE_MP3 = ".mp3";
	public static final String TAG_BTN_PAUSE = "pause";
	public static final String TAG_BTN_PLAY = "play";

	public static final String PREF_PLAY_PLAYSTYLE_GONG = "playstyle_gong";
	public static final String PREF_FIRST_CLICK_CHANGESTYLE = "firstclickcs";
	public static final String PREF_FIRST_PLAY = "firstPlay";
	/**
	 * The action strings are all distinct, so a receiver that tells actions apart by string match
	 * never confuses two of them.
	 */
	public static final String ACTION_PLAYER = "click.player";
	public static final String ACTION_PAUSE = "click.pause";
	public static final String ACTION_COMPLETE_MEDIAPLAY = "complete.mediaplay";
	public static final String ACTION_MEDIA_CUR = "media.cur";
	public static final String ACTION_CONTINUE_PLAY_NEXT = "continue.play.next";
	public static final String ACTION_CONTINUE_PLAY_PRE = "continue.play.pre";
	public static final String ACTION_CONTINUE_PLAY_NEXT_GONG = "continue.play.nextgong";
	public static final String ACTION_CONTINUE_PLAY_PRE_GONG = "continue.play.pregong";
	public static final String ACTION_CONTINUE_PLAY_NEXT_COLLECT = "continue.play.next.collect";
	public static final String ACTION_CONTINUE_PLAY_PRE_COLLECT = "continue.play.pre.collect";
	public static final String ACTION_COMPLETE_START_SERVICE = "complete.start.service";
	public static final String ACTION_CLICK_ITEM_PLAYER = "click.item.player";
	public static final String ACTION_CHANGE_PLAYSOURCE = "btn.change.source";
	public static final String ACTION_CHANGE_COLLECT_SHOW = "change_collect_show";

	public static final String PREF_FIRST_TRY_USE = "firsttryuse";

	/**
	 * Gives 20 and 40. These offsets match the bands MyDataBaseHelper.queryAllCollect filters on:
	 * terms below 19, 20 to 39, and 40 and up.
	 */
	public static final int CHU_TERM_ADD_VALUE = 20;
	public static final int GONG_TERM_ADD_VALUE = CHU_TERM_ADD_VALUE * 2;

	public static final String URL_IP_FIRST = "http://203.0.113.10:8080";
	public static final String URL_IP_BACKUP = "http://203.0.113.11:8080";
	public static final String URL_IP_THIRD = "http://203.0.113.12:8080";
	public static final String URL_IP_FOURTH = "http://203.0.113.13:8080";

	/**
	 * Non-final and starts at URL_IP_FIRST, so any code that reads it gets whichever base was last
	 * assigned, not a fixed one.
	 */
	public static String URL_IP = URL_IP_FIRST;
	public static String PREF_URL_IP_USE = "url_ip_use08";

	public static String PREF_ADD_WORD_TIP = "add_word_tip";

	public static final int LARGEST_FREE_DOWNLOAD_COUNT = 2;
	public static final int LARGEST_FREE_DOWNLOAD_COUNT_CHU = 1;
	public static final int LARGEST_FREE_DOWNLOAD_COUNT_POINT = 3;
	public static final int SECRET_INT = 1;

	public static final String EXTRA_MEIDA_CUR = "mediaCurPosition";
	public static final String EXTRA_CLICK_PLAYER_TIME = "clickPlayTime";
	public static final int SPEND_POINTS_SINGLE = 20;

	public static final String EXTRA_CHANGE_COLLECT_SHOW_VALUE = "change_collect_value";

	public static final String EXTRA_BOOK_RAW_ID_ARRAY = "bookRawId_array";
	public static final String EXTRA_WORD_RAW_ID_ARRAY = "wordRawId_array";
	public static final String EXTRA_UNIT_NAME_ARRAY = "unitNameArray";

	public static final String EXTRA_AUTO_PLAY = "autoPlay";

	public static final String EXTRA_TERM_INDEX_ARRAY = "termIndex_array";
	public static final String EXTRA_UNIT_INDEX_ARRAY = "unitIndex_array";

	/**
	 * Computed once, when the class is first loaded, from the external storage directory at that
	 * moment; later storage changes do not update it.
	 */
	public static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/wordsenglishadultzero";

	/**
	 * Has no initializer, so it stays null until some code assigns it.
	 */
	public static String WORDS_DIR_PATH;

	public static final String EXTRA_WORD_MP3_PATH = "wordMp3Path";
	public static final String EXTRA_BOOK_MP3_PATH = "bookMp3Path";
	public static final String EXTRA_UNIT_NAME = "unitName";
	public static final String EXTRA_EXPLAIN_RAW_ID = "webRawId";

	public static final String EXTRA_LIST_INDEX = "listIndex";
	public static final String EXTRA_TERM_INDEX = "termIndex";
	public static final String EXTRA_UNIT_INDEX = "unitIndex";
	public static final String EXTRA_DATA_SOURCE = "dataSource";
	public static final String EXTRA_TERM_ADD_VALUE = "termAddValue";
	public static final String EXTRA_ENTER_FROM_COLLECT = "fromCollect";
	public static final String EXTRA_SHOW_TAG = "extraShowTag";

	public static final String EXTRA_UNITLIST_POSITION = "unitlistpos";

}
