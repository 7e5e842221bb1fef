/*
 * Wraps one private SharedPreferences file, named by PREF, in static get/save pairs, mostly one
 * pair per key constant declared below. Every accessor first calls getInstance, which caches the
 * instance in the shared static field on first use, so methods may be called in any order with any
 * Context of the app. Getters return a fixed default when a key was never written. Savers commit
 * synchronously, so the value is on disk before the method returns. Only the text-size getter
 * changes what it reads, mapping a stored level to a font size constant.
 */
package com.dormerel.adultzero.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
	/**
	 * Name of the single file that holds every key below; changing it makes all previously saved
	 * values read as absent, so each getter falls back to its default.
	 */
	private static String PREF = "pref";
	/**
	 * Filled lazily by getInstance and shared by every method. It stays null until the first
	 * accessor runs, so code that reads this field directly must call getInstance first.
	 */
	public static SharedPreferences preferences = null;
	// 在此添加获取和存入SharedPreferences的方法
	private static String USERNAME = "username";
	/**
	 * PHONE, PASSWORD and POINTS, like USERNAME above, are private keys reachable only through
	 * getPhone/savePhone, getPassword/savePassword and getPoints/savePoints.
	 */
	private static String PHONE = "phone";
	private static String PASSWORD = "password";
	private static String POINTS = "points";
	// 必须要有的几个字段
	public static String IDIOM_HISTORY="idiom_history";
	public static String ROOT_PATH="root_path";
	public static String PLAY_TEXT_SIZE="textsize";
	public static String IS_NIGHT="night_day";
	public static String PLAY_TEXT_FONT_STYLE="textFontStyle_03";
	public static String DOWNLOAD_COUNT_BOOK_RJB="downloadcount_word_book";
	public static String BOOK_VERSION="book_version";
	public static String URL_IP_USE="url_ip_use07";
	public static String PLAY_STYLE="playStyle";
	/**
	 * IS_FIRST_START_APP and IS_FIRST_START_APP_PRE are distinct keys, so a flag stored under one
	 * has no effect on what the other returns.
	 */
	public static String IS_FIRST_START_APP="start_app09";
	public static String IS_FIRST_START_APP_PRE="start_app08";
	public static String IS_FIRST_OPEN_PLAY_BOOK="firstopenplay_xrjb";
	public static String IS_FIRST_OPEN_PLAY_BOOK_C_WYS="firstopenplay_cwys";// 初中外研社提示
	public static String IS_FIRST_OPEN_PLAY_BOOK_C_RJB="firstopenplay_crjb";// 初中人教版提示
	public static String IS_FIRST_OPEN_PLAY_BOOK_G_RJB="firstopenplay_grjb";// 高中人教版提示
	public static String IS_FIRST_OPEN_PLAY_BOOK_OTHER="firstopenplay_other";// 教材提示
	
	public static String IS_FIRST_USE="is_first_use";
	public static String IS_SHOW_YINSI_SHENGMING="yinsi_shengming";
	

	public static String UNIQUE_STR="unique_str";//app唯一标识
	
	public static String PAY_FAILED_CHANNEL = "failedChannel";
	public static String PAY_FAILED_ORDERNUMBER = "failedOrderNumber";
	public static String PAY_FAILED_MONEY = "failedMoney";
	public static String IS_SHOW_REMOVE_NEW_WORD_TIP = "isShowRemoveWordTip";
	
	public static String IS_SHOW_CHANGE_VERSION = "versionChange";
	public static String IS_PUSH_ALIAN_SETED = "pushAlian";
	public static String IS_SHOW_NEW_VERSION_TIP_IV = "showVersionNewIv";
	public static String IS_SHOW_BOTTOM_NEW="showBottomTiplang";
	public static String IS_SHOW_ERROR_AUTO_ADD_TIP="showErrorAddTip";
	public static String IS_SHOW_NEW_KETANGBANG="show_ketangbang";//是否显示课堂帮上新功能
	public static String IS_SHOW_NEW_2016_COVER="show_new_bookcover_05";
	
	public static String LAST_EXIT_PAGE_INDEX="last_page_index";//退出APP时 铺满页面的index
	/**
	 * 普通读背 快速复习减少次数
	 */
	public static String PLAY_STOP_TIME="playStopTime"; 
	
	/**
	 * 第一次进入新的更多界面
	 */
	public static String MORE_MOVE_NEW="move_new";
	
	/**
	 * 做其他模式练习结束时，是否执行提交操作
	 */
	public static String PRACTICE_OPERATE="practice_operate";
	
	/**
	 * 列表翻译是否默认显示
	 */
	public static String IS_SHOW_EXPLAIN="showExplain";
	
	/**
	 * 消耗积分的时候，网络未启动，消耗失败的积份数
	 */
	public static String POINT_SPEND_FAILED="pointsSpendFailed";
	
	// 在此添加对以上所定义的字段的初始化--为了得到SharedPreferences的实例
	public static void getInstance(Context context) {
		// Only the first call creates the instance; the Context passed to any later call is
		// ignored. MODE_PRIVATE keeps the file readable only by this app.
		if (preferences == null){
			preferences = context.getSharedPreferences(PREF,
					Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * 获取
	 */
	public static boolean get_IS_SHOW_BOTTOM_NEW(Context context) {
		getInstance(context);
		// Defaults to true, so the flag reads as true until save_IS_SHOW_BOTTOM_NEW stores false.
		boolean result = preferences.getBoolean(IS_SHOW_BOTTOM_NEW, true);
		return result;
	}
	/**
	 * 保存
	 */
	public static void save_IS_SHOW_BOTTOM_NEW(Context context, boolean is_show_bottom_new) {
		getInstance(context);
		// commit() writes synchronously on the calling thread. Its boolean success result is
		// discarded here, as in every save method in this class.
		preferences.edit().putBoolean(IS_SHOW_BOTTOM_NEW, is_show_bottom_new).commit();
	}
	/**
	 * 获取 是否是第一次启动 ---app （**之前版本的启动页面）
	 */
	public static boolean get_IS_FIRST_START_APP_PRE(Context context) {
		getInstance(context);
		boolean result = preferences.getBoolean(IS_FIRST_START_APP_PRE, true);
		return result;
	}
	
	public static String get_ROOT_PATH(Context context){
		getInstance(context);
		// Returns null when no path was ever saved, so callers must handle a missing root path.
		String path=preferences.getString(ROOT_PATH, null);
		return path;
	}
	
	public static void save_ROOT_PATH(Context context,String path){
		getInstance(context);
		// Saving null removes the key, and the getter then returns null again.
		preferences.edit().putString(ROOT_PATH, path).commit();
	}
	public static int get_BOOK_VERSION_INDEX(Context context){
		getInstance(context);
		// Returns 0 when no book version index was saved.
		int version=preferences.getInt(BOOK_VERSION, 0);
		return version;
	}
	public static void save_BOOK_VERSION(Context context,int version){
		getInstance(context);
		preferences.edit().putInt(BOOK_VERSION, version).commit();
	}
	
	public static int get_DOWNLOAD_COUNT_BOOK_RJB(Context context){
		getInstance(context);
		// Returns 0 until a count is saved; the saver overwrites the value rather than adding to
		// it.
		int count=preferences.getInt(DOWNLOAD_COUNT_BOOK_RJB, 0);
		return count;
	}
	public static void save_DOWNLOAD_COUNT_BOOK_RJB(Context context,int count){
		getInstance(context);
		preferences.edit().putInt(DOWNLOAD_COUNT_BOOK_RJB, count).commit();
	}
	
	public static String get_URL_IP_USE(Context context){
		CommonUtil.isAble(context);
		getInstance(context);
		// When the key is absent, the built-in default address comes back instead of null. Saving
		// null removes the key, so the default also returns after save_URL_IP_USE(context, null).
		String url = preferences.getString(URL_IP_USE,
				"http://203.0.113.10:8080");
		return url;
	}
	public static void save_URL_IP_USE(Context context,String url){
		getInstance(context);
		preferences.edit().putString(URL_IP_USE, url).commit();
	}
	public static boolean get_IS_NIGHT(Context context){
		getInstance(context);
		// Defaults to false, unlike most flags here, so night mode is off until true is saved.
		boolean isNight = preferences.getBoolean(IS_NIGHT, false);
		return isNight;
	}
	public static void save_IS_NIGHT(Context context,boolean isNight){
		getInstance(context);
		preferences.edit().putBoolean(IS_NIGHT, isNight).commit();
	}
	public static String get_IDIOM_HISTORY(Context context){
		getInstance(context);
		// Returns null when no history was ever saved.
		String idiom_history = preferences.getString(IDIOM_HISTORY, null);
		return idiom_history;
	}
	public static void save_IDIOM_HISTORY(Context context,String idiom_history){
		getInstance(context);
		preferences.edit().putString(IDIOM_HISTORY, idiom_history).commit();
	}
	/**
	 * 获得字体大小，保存的档位0，1，2，3分别对应15，17，19，22，其他值按17处理
	 * @param context
	 * @return
	 */
	public static int get_PLAY_TEXT_SIZE(Context context){
		getInstance(context);
		// A missing key reads as level 1. For example, a stored 3 gives FONT_SIZE_TOO_BIG, while a
		// stored 7 or -1 falls to the else branch and gives FONT_SIZE_MIDDLE.
		int textSize_f = preferences.getInt(PLAY_TEXT_SIZE, 1);
		int textSize=0;
		if(textSize_f==0){
			textSize=Constant.FONT_SIZE_SMALL;
		}else if(textSize_f==1){
			textSize=Constant.FONT_SIZE_MIDDLE;
		}else if(textSize_f==2){
			textSize=Constant.FONT_SIZE_LARGE;
		}else if(textSize_f==3){
			textSize=Constant.FONT_SIZE_TOO_BIG;
		}else{
			textSize=Constant.FONT_SIZE_MIDDLE;
		}
		return textSize;
	}
	public static void save_PLAY_TEXT_SIZE(Context context,int playTextSize){
		getInstance(context);
		// Expects the level index 0–3, not the font size returned by get_PLAY_TEXT_SIZE. Storing a
		// size value would usually land in the getter's else branch.
		preferences.edit().putInt(PLAY_TEXT_SIZE, playTextSize).commit();
	}
	
	public static int get_PLAY_TEXT_FONT_STYLE(Context context){
		getInstance(context);
		// A missing key reads as style 1.
		int textFontStyle = preferences.getInt(PLAY_TEXT_FONT_STYLE, 1);// 默认是中
		return textFontStyle;
	}
	public static void save_PLAY_TEXT_FONT_STYLE(Context context,int textFontStyle){
		getInstance(context);
		preferences.edit().putInt(PLAY_TEXT_FONT_STYLE, textFontStyle).commit();
	}
	public static int get_PLAY_STYLE(Context context){
		getInstance(context);
		// A missing key reads as play style 0.
		int playStyle = preferences.getInt(PLAY_STYLE, 0);
		return playStyle;
	}
	public static void save_PLAY_STYLE(Context context,int playStyle){
		getInstance(context);
		preferences.edit().putInt(PLAY_STYLE, playStyle).commit();
	}
	/**
	 * 获取 是否是第一次启动 ---app
	 */
	public static boolean get_IS_FIRST_START_APP(Context context) {
		getInstance(context);
		// Reads true on a fresh install and stays true until save_IS_FIRST_START_APP stores false.
		boolean result = preferences.getBoolean(IS_FIRST_START_APP, true);
		return result;
	}

	/**
	 * 保存是否启动app
	 * 
	 * @param isStartApp
	 */
	public static void save_IS_FIRST_START_APP(Context context, boolean isStartApp) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_START_APP, isStartApp).commit();
	}
	public static int get_PLAY_TEXT_FONT_STYEL(Context context){
		getInstance(context);
		// Reads the same key with the same default as get_PLAY_TEXT_FONT_STYLE, so both methods
		// always return the same value.
		int textFontStyle = preferences.getInt(PLAY_TEXT_FONT_STYLE, 1);// 默认是中
		return textFontStyle;
	}
	
	/**
	 * 获取 是否是第一次使用 --app（**新版本安装启动完成还是认为是第一次使用）
	 */
	public static boolean get_IS_FIRST_USE(Context context) {
		getInstance(context);
		// Defaults to true until save_IS_FIRST_USE stores false.
		boolean result = preferences.getBoolean(IS_FIRST_USE, true);
		return result;
	}

	/**
	 * 保存是否是第一次使用app
	 * 
	 * @param isFirstUse
	 */
	public static void save_IS_FIRST_USE(Context context, boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_USE, isFirstUse).commit();
	}
	/**
	 * 第一次进入小人教版播放界面
	 */
	public static boolean get_IS_FIRST_OPEN_PLAY_BOOK(Context context) {
		getInstance(context);
		// This flag and the C_RJB, C_WYS, G_RJB and OTHER flags below each use a separate key, all
		// defaulting to true, so storing false for one leaves the others unchanged.
		boolean result = preferences.getBoolean(IS_FIRST_OPEN_PLAY_BOOK, true);
		return result;
	}
	public static void save_IS_FIRST_OPEN_PLAY_BOOK(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_OPEN_PLAY_BOOK, isFirstUse).commit();
	}
	/**
	 * 获取隐私声明是否显示
	 */
	public static boolean get_IS_SHOW_YINSI_SHENGMING(Context context) {
		getInstance(context);
		// Defaults to true, so the notice counts as to be shown until false is saved.
		boolean result = preferences.getBoolean(IS_SHOW_YINSI_SHENGMING, true);
		return result;
	}
	/**
	 * 保存隐私声明是否显示
	 */
	public static void save_IS_SHOW_YINSI_SHENGMING(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_YINSI_SHENGMING, isFirstUse).commit();
	}
	/**
	 * 第一次进入初中人教版播放界面
	 */
	public static boolean get_IS_FIRST_OPEN_PLAY_BOOK_C_RJB(Context context) {
		getInstance(context);
		boolean result = preferences.getBoolean(IS_FIRST_OPEN_PLAY_BOOK_C_RJB,
				true);
		return result;
	}
	public static void save_IS_FIRST_OPEN_PLAY_BOOK_C_RJB(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_OPEN_PLAY_BOOK_C_RJB, isFirstUse).commit();
	}
	/**
	 * 第一次进入初中外研社播放界面
	 */
	public static boolean get_IS_FIRST_OPEN_PLAY_BOOK_C_WYS(Context context) {
		getInstance(context);
		boolean result = preferences.getBoolean(IS_FIRST_OPEN_PLAY_BOOK_C_WYS,
				true);
		return result;
	}
	public static void save_IS_FIRST_OPEN_PLAY_BOOK_C_WYS(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_OPEN_PLAY_BOOK_C_WYS, isFirstUse).commit();
	}
	/**
	 * 第一次进入高中人教版播放界面
	 */
	public static boolean get_IS_FIRST_OPEN_PLAY_BOOK_G_RJB(Context context) {
		getInstance(context);
		boolean result = preferences.getBoolean(IS_FIRST_OPEN_PLAY_BOOK_G_RJB,
				true);
		return result;
	}
	
	public static void save_IS_FIRST_OPEN_PLAY_BOOK_G_RJB(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_OPEN_PLAY_BOOK_G_RJB, isFirstUse).commit();
	}
	/**
	 * 第一次进入其他版本播放界面
	 */
	public static boolean get_IS_FIRST_OPEN_PLAY_BOOK_OTHER(Context context) {
		getInstance(context);
		boolean result = preferences.getBoolean(IS_FIRST_OPEN_PLAY_BOOK_OTHER, true);
		return result;
	}
	
	public static void save_IS_FIRST_OPEN_PLAY_BOOK_OTHER(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_FIRST_OPEN_PLAY_BOOK_OTHER, isFirstUse).commit();
	}
	/**
	 * 在学习区删除单词时，对用的提示
	 * @param context
	 * @return
	 */
	public static boolean get_IS_SHOW_REMOVE_NEW_WORD_TIP(Context context) {
		getInstance(context);
		// Defaults to true until save_IS_SHOW_REMOVE_NEW_WORD_TIP stores false.
		boolean result = preferences.getBoolean(IS_SHOW_REMOVE_NEW_WORD_TIP, true);
		return result;
	}
	
	public static void save_IS_SHOW_REMOVE_NEW_WORD_TIP(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_REMOVE_NEW_WORD_TIP, isFirstUse).commit();
	}

	public static String getUUID(Context context) {
		getInstance(context);
		// Uses the literal key "pref_udid" instead of a constant. It is a different key from
		// UNIQUE_STR, so the two values are stored and read independently. Returns null when none
		// was saved.
		String result = preferences.getString("pref_udid", null);
		return result;
	}

	public static void saveUUID(Context context, String uuid) {
		getInstance(context);
		preferences.edit().putString("pref_udid", uuid).commit();
	}
	
	public static String getUsername(Context context) {
		getInstance(context);
		// Returns null when no username was saved.
		String result = preferences.getString(USERNAME, null);
		return result;
	}

	public static void saveUsername(Context context, String username) {
		getInstance(context);
		preferences.edit().putString(USERNAME, username).commit();
	}
	
	public static String getPhone(Context context) {
		getInstance(context);
		// Returns null when no phone was saved.
		String result = preferences.getString(PHONE, null);
		return result;
	}

	public static void savePhone(Context context, String phone) {
		getInstance(context);
		preferences.edit().putString(PHONE, phone).commit();
	}
	
	public static String getPassword(Context context) {
		getInstance(context);
		String result = preferences.getString(PASSWORD, null);
		return result;
	}

	public static void savePassword(Context context, String password) {
		getInstance(context);
		preferences.edit().putString(PASSWORD, password).commit();
	}
	
	public static int getPoints(Context context) {
		getInstance(context);
		// Returns 0 when no points were saved; savePoints replaces the stored number rather than
		// adding to it.
		int result = preferences.getInt(POINTS, 0);
		return result;
	}

	public static void savePoints(Context context, int points) {
		getInstance(context);
		preferences.edit().putInt(POINTS, points).commit();
	}
	
	/**
	 * 获取listView滑动的位置
	 * 1为单词部分，2为短语部分
	 * @param context
	 * @return
	 */
	public static int getListViewScrollIndex(Context context,int num) {
		getInstance(context);
		// The key is built from num, so each num has its own slot. For example, num 2 reads
		// "listScollIndex2", and any unsaved slot reads 0.
		return preferences.getInt("listScollIndex"+num, 0);
	}
	
	/**
	 * 保存listView滑动的位置
	 * @param context
	 * @param index
	 */
	public static void saveListViewScrollIndex(Context context,int num, int index) {
		getInstance(context);
		// Writes to the same num-suffixed key that getListViewScrollIndex reads, so both calls
		// must pass the same num.
		preferences.edit().putInt("listScollIndex"+num, index).commit();
	}
	
	/**
	 * 获取某个课程在列表页中的最后一次点击的显示位置
	 * 1为单词部分，2为短语部分
	 * @param context
	 * @param num
	 * @return
	 */
	public static int getUnitLastClickIndex(Context context,int num) {
		getInstance(context);
		// Uses the "lastUnitIndex" prefix, so these per-num slots never collide with the
		// scroll-index slots, even for the same num.
		return preferences.getInt("lastUnitIndex"+num, 0);
	}
	
	public static void saveUnitLastClickIndex(Context context, int num,int index) {
		getInstance(context);
		preferences.edit().putInt("lastUnitIndex"+num, index).commit();
	}

	/**
	 * 是否点击钱包上面的new
	 * @param context
	 * @return
	 */
	public static boolean get_MORE_MOVE_NEW(Context context) {
		getInstance(context);
		// Defaults to true until save_MORE_MOVE_NEW stores false.
		boolean result = preferences.getBoolean(MORE_MOVE_NEW, true);
		return result;
	}
	
	public static void save_MORE_MOVE_NEW(Context context,boolean isNew) {
		getInstance(context);
		preferences.edit().putBoolean(MORE_MOVE_NEW, isNew).commit();
	}
	/**
	 * 获取上次做练习是否提交了
	 * @param context
	 * @return 默认是true
	 */
	public static boolean get_PRACTICE_OPERATE(Context context) {
		getInstance(context);
		// Defaults to true, so the last practice reads as submitted when nothing was saved.
		boolean result = preferences.getBoolean(PRACTICE_OPERATE, true);
		return result;
	}
	
	/**
	 * 保存做完练习后是否做过提交操作
	 * @param context
	 */
	public static void save_PRACTICE_OPERATE(Context context,boolean isNew) {
		getInstance(context);
		preferences.edit().putBoolean(PRACTICE_OPERATE, isNew).commit();
	}
	
	/**
	 * 答题列表里面的解析显示与否
	 * @param context
	 * @return
	 */
	public static boolean get_IS_SHOW_EXPLAIN(Context context) {
		getInstance(context);
		// Defaults to true until the toggle saves false.
		boolean result = preferences.getBoolean(IS_SHOW_EXPLAIN, true);
		return result;
	}
	/**
	 * 答题列表中的解析是否显示 点击图标后切换
	 * @param context
	 * @param isShow
	 */
	public static void save_IS_SHOW_EXPLAIN(Context context,boolean isShow) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_EXPLAIN, isShow).commit();
	}
	
	/**
	 * 获取线上消耗失败的积分数
	 * @param context
	 * @return
	 */
	public static int getPOINT_SPEND_FAILED(Context context) {
		getInstance(context);
		// Returns 0 when no failed amount was saved; the saver overwrites rather than accumulates.
		int result = preferences.getInt(POINT_SPEND_FAILED, 0);
		return result;
	}
	
	public static void savePOINT_SPEND_FAILED(Context context, int points) {
		getInstance(context);
		preferences.edit().putInt(POINT_SPEND_FAILED, points).commit();
	}
	
	
	/**
	 * 获取app唯一标识
	 * @param context
	 * @return
	 */
	public static String get_UNIQUE_STR(Context context){
		String str="";
		getInstance(context);
		// The initial empty string is always replaced. The result is null when no identifier was
		// saved.
		str=preferences.getString(UNIQUE_STR, null);
		return str;
	}
	
	/**
	 * 保存app唯一标识
	 * @param context
	 * @param unique_str
	 */
	public static void save_UNIQUE_STR(Context context,String unique_str){
		getInstance(context);
		preferences.edit().putString(UNIQUE_STR, unique_str).commit();
	}
	
	public static String get_PAY_FAILED_CHANNEL(Context context){
		String str="";
		getInstance(context);
		// The channel, order number and money values are saved by separate methods, each with its
		// own commit, so each one must be saved and read on its own.
		str=preferences.getString(PAY_FAILED_CHANNEL, null);
		return str;
	}
	
	
	public static void save_PAY_FAILED_CHANNEL(Context context,String str){
		getInstance(context);
		preferences.edit().putString(PAY_FAILED_CHANNEL, str).commit();
	}
	
	public static String get_PAY_FAILED_ORDERNUMBER(Context context){
		String str="";
		getInstance(context);
		// Returns null when no order number was saved.
		str=preferences.getString(PAY_FAILED_ORDERNUMBER, null);
		return str;
	}
	
	
	public static void save_PAY_FAILED_ORDERNUMBER(Context context,String str){
		getInstance(context);
		preferences.edit().putString(PAY_FAILED_ORDERNUMBER, str).commit();
	}
	
	public static int get_PAY_FAILED_MONEY(Context context){
		int money=0;
		getInstance(context);
		// Returns 0 when no amount was saved.
		money=preferences.getInt(PAY_FAILED_MONEY, 0);
		return money;
	}
	
	
	public static void save_PAY_FAILED_MONEY(Context context,int money){
		getInstance(context);
		preferences.edit().putInt(PAY_FAILED_MONEY, money).commit();
	}
	/**
	 * 获取是否是升级后的改版后的第一次使用
	 */
	public static boolean get_IS_SHOW_CHANGE_VERSION(Context context) {
		getInstance(context);
		// Defaults to true until save_IS_SHOW_CHANGE_VERSION stores false.
		boolean result = preferences.getBoolean(IS_SHOW_CHANGE_VERSION, true);
		return result;
	}
	
	public static void save_IS_SHOW_CHANGE_VERSION(Context context,boolean isFirstUse) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_CHANGE_VERSION, isFirstUse).commit();
	}
	
	/**
	 * 获取是否设置了消息别名
	 */
	public static boolean get_IS_PUSH_ALIAN_SETED(Context context) {
		getInstance(context);
		// Defaults to false, unlike most flags here, so the value reads as not set until true is
		// saved.
		boolean result = preferences.getBoolean(IS_PUSH_ALIAN_SETED, false);
		return result;
	}
	
	public static void save_IS_PUSH_ALIAN_SETED(Context context,boolean isSeted) {
		getInstance(context);
		preferences.edit().putBoolean(IS_PUSH_ALIAN_SETED, isSeted).commit();
	}
	
	public static boolean get_IS_SHOW_NEW_VERSION_TIP_IV(Context context) {
		getInstance(context);
		// Defaults to true until false is saved.
		boolean result = preferences.getBoolean(IS_SHOW_NEW_VERSION_TIP_IV, true);
		return result;
	}
	
	public static void save_IS_SHOW_NEW_VERSION_TIP_IV(Context context,boolean isSeted) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_NEW_VERSION_TIP_IV, isSeted).commit();
	}
	/**
	 * 获取是否是阅读文章错误自动加入生词库
	 */
	public static boolean get_IS_SHOW_ERROR_AUTO_ADD_TIP(Context context) {
		getInstance(context);
		// Defaults to true until save_IS_SHOW_ERROR_AUTO_ADD_TIP stores false.
		boolean result = preferences.getBoolean(IS_SHOW_ERROR_AUTO_ADD_TIP, true);
		return result;
	}
	
	public static void save_IS_SHOW_ERROR_AUTO_ADD_TIP(Context context,boolean isSeted) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_ERROR_AUTO_ADD_TIP, isSeted).commit();
	}
	
	public static int getLAST_EXIT_PAGE_INDEX(Context context) {
		getInstance(context);
		// Returns page index 0 when no index was saved.
		int result = preferences.getInt(LAST_EXIT_PAGE_INDEX, 0);
		return result;
	}
	
	public static void saveLAST_EXIT_PAGE_INDEX(Context context,int index) {
		getInstance(context);
		preferences.edit().putInt(LAST_EXIT_PAGE_INDEX, index).commit();
	}
	public static boolean get_IS_SHOW_NEW_KETANGBANG(Context context) {
		getInstance(context);
		// Defaults to true until false is saved.
		boolean result = preferences.getBoolean(IS_SHOW_NEW_KETANGBANG, true);
		return result;
	}
	public static void save_IS_SHOW_NEW_KETANGBANG(Context context,boolean isShow) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_NEW_KETANGBANG, isShow).commit();
	}
	
	public static boolean get_IS_SHOW_NEW_2016_COVER(Context context) {
		getInstance(context);
		// Defaults to true until false is saved.
		boolean result = preferences.getBoolean(IS_SHOW_NEW_2016_COVER, true);
		return result;
	}
	public static void save_IS_SHOW_NEW_2016_COVER(Context context,boolean isShow) {
		getInstance(context);
		preferences.edit().putBoolean(IS_SHOW_NEW_2016_COVER, isShow).commit();
	}
}
