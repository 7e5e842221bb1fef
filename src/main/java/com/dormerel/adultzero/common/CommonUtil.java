/*
 * Static helpers used across the app. They cover file creation, copying and recursive deletion;
 * free and total storage in megabytes; network checks; MD5 hex digests; a night-mode decision
 * built from preferences and the clock; a short device identifier cached through PrefUtil; version
 * lookups; and a download count kept in a text file on external storage. changeUriIp and night
 * share the "enspeakdictpref" preferences file, and changeUriIp also changes the shared
 * Constant.URL_IP value in place.
 */
package com.dormerel.adultzero.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Calendar;

public class CommonUtil {

	/**
	 * If the application info has FLAG_DEBUGGABLE set, the process ends through System.exit(0);
	 * otherwise, and on any exception, the method returns false.
	 */
	public static boolean isAble(Context context) {
		try {
			boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			if (debuggable) {
				System.exit(0);
			}
			return debuggable;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 创建一个文件以及它上级的目录
	 * 
	 * @param filePath
	 */
	public static void createFile(String filePath) {
		// Creates only the parent directories, not the file itself. For example, "/a/b/c.txt"
		// creates "/a/b". The path needs a "/", because lastIndexOf returning -1 makes substring
		// throw.
		File f = new File(filePath);
		if (f.exists()) {
			return;
		}
		String folderName = filePath.substring(0, filePath.lastIndexOf("/"));
		File file = new File(folderName);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 解密
	 * 
	 * @param secret
	 * @return
	 */
	public static String removeSecret(String secret) {
		// Lowers each character code by one, so "bcd" becomes "abc"; a null argument throws.
		StringBuffer result = new StringBuffer();
		char[] chars = secret.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int temp = chars[i];
			temp = temp - 1;
			result.append("" + (char) temp);
		}
		return result.toString();
	}

	/**
	 * 切换服务器
	 * 
	 * @param mContext
	 */
	public static void changeUriIp(Context mContext) {
		// Moves Constant.URL_IP on through four fixed addresses in turn, and any unrecognised
		// value goes back to the first. The choice is saved under PREF_URL_IP_USE with commit,
		// which writes synchronously.
		SharedPreferences prefs = mContext.getSharedPreferences("enspeakdictpref", Context.MODE_PRIVATE);
		if (Constant.URL_IP.equals("http://203.0.113.1:8080")) {
			Constant.URL_IP = "http://203.0.113.2:8080";
		} else if (Constant.URL_IP.equals("http://203.0.113.2:8080")) {
			Constant.URL_IP = "http://203.0.113.3:8080";
		} else if(Constant.URL_IP.equals("http://203.0.113.3:8080")){
			Constant.URL_IP = "http://203.0.113.4:8080";
		}else{
			Constant.URL_IP = "http://203.0.113.1:8080";
		}
		
		prefs.edit().putString(Constant.PREF_URL_IP_USE, Constant.URL_IP).commit();
	}

	/**
	 * 递归复制文件夹
	 * 
	 * @param srcDirName
	 *            源文件夹名
	 * @param destDirName
	 *            目标文件夹名
	 */
	public static boolean copyFileFolder(String srcDirName, String destDirName) {
		// Copies depth-first and stops at the first failed file or subfolder, returning false and
		// leaving files already copied in place. The source must be a directory for listFiles to
		// return a listing.
		File dirFile = new File(srcDirName);
		if (!dirFile.exists()) {
			return false;
		}

		File[] files = dirFile.listFiles();

		File destDir = new File(destDirName);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (!copyFileFolder(files[i].getPath() + File.separator, destDirName + File.separator + files[i].getName() + File.separator)) {
					return false;
				}
			} else {
				if (!copyFile(files[i].getPath(), destDirName + File.separator + files[i].getName())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 复制文件
	 * 
	 * @param src
	 *            源文件
	 * @param dest
	 *            目标文件
	 */
	public static boolean copyFile(String src, String dest) {
		// Makes dest's parent directories first so FileOutputStream can open the file; any I/O
		// exception turns into false.
		CommonUtil.creatFile(dest);
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read signals end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 检查SD卡存储空间
	 * 
	 * @return
	 */
	public static boolean checkSdStorge(int mbStorge) {
		// The threshold is in megabytes and is inclusive: 100 MB free passes a request for 100.
		if (getSdStorge() >= mbStorge) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 返回SD卡剩余空间,不检查SD卡状态
	 * 
	 * @return SD卡剩余空间:MB
	 */
	public static long getSdStorge() {
		try {
			// ①.获取SD卡根目录
			File sdcardRootDir = Environment.getExternalStorageDirectory();
			// ②.使用SDCard根目录创建StatFs对象,作用是获取存储的状态
			StatFs stat = new StatFs(sdcardRootDir.getPath());
			// ③.获取SDCard上每个block的SIZE,单位:字节
			long blockSize = stat.getBlockSize();
			// ④.获取可供程序使用的Block的数量
			long blocks = stat.getAvailableBlocks();
			// ⑤.计算标准大小使用：1024
			long blockSizeM = 1024;

			// ⑥.计算剩余空间总大小
			long totalSpare = blocks * blockSize / blockSizeM / blockSizeM;

			return totalSpare;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns 0 when the storage lookup throws, which callers cannot tell apart from a full
		// card.
		return 0;
	}

	/**
	 * Counts all blocks, not only the available ones, and has no catch, so lookup errors reach the
	 * caller.
	 */
	public static long getSdStorge_full() {
		// ①.获取SD卡根目录
		File sdcardRootDir = Environment.getExternalStorageDirectory();
		// ②.使用SDCard根目录创建StatFs对象,作用是获取存储的状态
		StatFs stat = new StatFs(sdcardRootDir.getPath());
		// ③.获取SDCard上每个block的SIZE,单位:字节
		long blockSize = stat.getBlockSize();
		// ④.获取Block的总数量
		long blocks = stat.getBlockCount();
		// ⑤.计算标准大小使用：1024
		long blockSizeM = 1024;

		// ⑥.计算总空间大小
		long totalSpace = blocks * blockSize / blockSizeM / blockSizeM;

		return totalSpace;
	}

	/**
	 * 删除文件
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public static void delete(String filePath) {
		File file = new File(filePath);

		// Files are removed at once. Directories are emptied recursively and then removed, and a
		// path that does not exist does nothing.
		if (file.isFile()) { // 是文件是删除文件
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				delete(files[i].getAbsolutePath());
			}
			file.delete();
		}
	}

	/**
	 * 创建一个文件以及它上级的目录
	 * 
	 * @param filePath
	 */
	public static void creatFile(String filePath) {
		// Same as createFile except that mkdirs is called without an existence check, which does
		// no harm when the folder is already there.
		File f = new File(filePath);
		if (f.exists()) {
			return;
		}
		String folderName = filePath.substring(0, filePath.lastIndexOf("/"));
		File file = new File(folderName);
		file.mkdirs();

	}

	/**
	 * Gigabytes keep two decimals by cutting the string, not by rounding: 1,610,612,736 bytes
	 * gives "1.5", padded to "1.5000", then cut to "1.50G". MB and K use integer division with a
	 * space before the unit. Bytes have no space, and zero returns just "0".
	 */
	public static String formatFileSize(long size) {
		if (size == 0) {
			return "0";
		}
		String fileSize = null;
		if (size >= 1024 * 1024 * 1024) {
			float f = (float) size / (float) (1024 * 1024 * 1024);
			String ss = String.valueOf(f);
			int index = ss.indexOf(".");
			ss = ss + "000";
			fileSize = ss.substring(0, index + 3) + "G";
		} else if (size >= 1024 * 1024) {
			fileSize = size / (1024 * 1024) + " M";
		} else if (size >= 1024) {
			fileSize = size / 1024 + " K";
		} else if (size < 1024) {
			fileSize = Long.toString(size) + "B";
		}
		return fileSize;
	}

	/**
	 * 返回指定路径剩余空间,不检查SD卡状态
	 * 
	 * @return 剩余空间描述
	 */
	public static String getSdStorge(String path) {

		try {
			// 每个存储块的大小
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long blocks = stat.getAvailableBlocks();

			long blockSizeM = 1024;
			long totalSpare = blocks * blockSize / blockSizeM / blockSizeM;
			// Up to 1024 MB is shown in megabytes. Larger values are shown in gigabytes with one
			// decimal, so 2560 MB gives "2.5". Errors return an empty string.
			if (totalSpare <= blockSizeM) {
				return "[ 剩余" + totalSpare + " M ]";
			} else {
				float spare_g = totalSpare / 1024f;
				DecimalFormat df = new DecimalFormat("#.0");
				String spare_s = df.format(spare_g);
				return "[ 剩余" + spare_s + " G ]";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 统计文件夹下存在的文件个数
	 * 
	 * @return 文件个数, 文件夹不存在或出错时为0
	 */
	public static int getFolderExistFileCount(String folderPath) {
		// Counts direct entries only, both files and subfolders, without recursion. The result is
		// 0 when the path is missing, is not a directory or cannot be listed.
		try {
			int count = 0;
			File f = new File(folderPath);
			if (!f.exists()) {
				return count;
			}

			if (f.isDirectory()) {
				if (f.listFiles() == null) {
					return count;
				} else {
					count = f.listFiles().length;
					return count;
				}
			} else {
				return count;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean haveInternet(Context context) {
		// 得到连接管理器对象
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isWifi(Context context) {
		// WIFI连接状态
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == wifiState) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hashes the string's bytes in the platform default charset and writes each byte as two
	 * lowercase hex digits, padding values below 16 (0x0a becomes "0a"). The result is 32
	 * characters, or "" if MD5 is unavailable.
	 */
	public static String getMD5Pwd(String info) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		byte[] byteArray = info.getBytes();
		md5.update(byteArray);
		byte[] md5Bytes = md5.digest();
		StringBuffer hexValue = new StringBuffer("");
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		String pw = hexValue.toString();
		return pw;
	}

	/**
	 * 是否启用夜间模式
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean night(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("enspeakdictpref", Context.MODE_PRIVATE);
		// 夜间模式是否启用
		if (prefs.getInt(Constant.PREF_NIGHT_DAY, 0) == 1) {
			return true;
		} // 根据时间来开启夜间模式
		else if (prefs.getInt(Constant.PREF_NIGHT_DAY, 0) == 2 && CommonUtil.isNightTime()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 现是否是夜间
	 * 
	 * @return
	 */
	public static boolean isNightTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Hours 21–23 and 0–7 count as night, so 7:59 is night and 8:00 is day.
		if (hour >= 21 || hour <= 7) {
			return true;
		}
		return false;
	}

	/**
	 * 获取用户的唯一标识
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getUniqueStr(Context mContext, SharedPreferences prefs) {
		// Appends an underscore, so the identifier "a1b2" becomes "a1b2_".
		return CommonUtil.getUUID(mContext, prefs) + "_";
	}

	public static String getUUID(Context mContext, SharedPreferences prefs) {
		// A cached identifier from PrefUtil wins; only a null value leads to deriving a new one,
		// whereas getLocalMacInfo also treats an empty string as missing.
		String uID = PrefUtil.getUUID(mContext);
		if (uID != null) {
			return uID;
		}
		return getLocalMacAdd(mContext);
	}

	/**
	 * 得到设备唯一标识
	 */
	public static String getLocalMacInfo(Context mContext) {
		String uuid = PrefUtil.getUUID(mContext);
		if (TextUtils.isEmpty(uuid)) {
			return getLocalMacAdd(mContext);
		}
		return uuid;
	}

	/**
	 * 得到设备唯一标识
	 * 
	 * @param context
	 * @return
	 */
	private static String getLocalMacAdd(Context context) {
		// Uses the telephony device ID, which on Android M and later is read only if
		// READ_PHONE_STATE is granted, and falls back to ANDROID_ID. Only the first four
		// characters are kept, so "a1b2c3d4" becomes "a1b2". An empty value, or one of four
		// characters or fewer, becomes "u". The result is saved through PrefUtil so later calls
		// reuse it.
		String mac = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 检查权限
			boolean hasPerssion = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			if (hasPerssion) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				mac = tm.getDeviceId();
			}

			if (TextUtils.isEmpty(mac)) {
				mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mac = tm.getDeviceId();
			if (TextUtils.isEmpty(mac)) {
				mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		if (TextUtils.isEmpty(mac) || mac.length() <= 4) {
			mac = "u";
		} else {
			mac = mac.substring(0, 4);
		}

		PrefUtil.saveUUID(context, mac);
		return mac;
	}

	/**
	 * 计算完成度, 最高显示99%.
	 */
	public static String getPercentStr(long completeSize, long fileSize) {
		// Float division followed by truncation: 512 of 1024 gives 50%. A full 100 is shown as
		// 99%, and a zero fileSize does not throw because the division is on floats.
		int total = (int) (completeSize * 1.0f / fileSize * 100);
		if (total == 100) {
			total = 99;
		}
		return total + "%";
	}

	/**
	 * 获取应用版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "-1.0" marks a failed package lookup.
		return "-1.0";
	}

	public static String getOSModel() {
		String model = android.os.Build.MODEL;
		try {
			// URL-encodes the model name, so spaces become "+", and falls back to the raw name if
			// encoding throws.
			model = URLEncoder.encode(model, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public static int getAndroidSDKVersion() {
		int version = android.os.Build.VERSION.SDK_INT;
		return version;
	}

	/**
	 * 获取应用版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 marks a failed package lookup.
		return -1;
	}

	/**
	 * 把当前已下载的数量写入临时文件 下次启动就从文件里读取.
	 * 
	 * @param count
	 */
	public static void inputDownloadCountToFile(int count) {
		try {
			// Overwrites a fixed text file under external storage with the count as decimal text;
			// createFile makes the folder first, and errors are only printed.
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zqro/temp.txt";
			CommonUtil.createFile(filePath);
			FileOutputStream fos = new FileOutputStream(filePath);
			OutputStreamWriter writer = new OutputStreamWriter(fos, "utf-8");
			BufferedWriter br = new BufferedWriter(writer);
			br.write(count + "");
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从临时文件中加载上次的已下载单词的数量.
	 * 
	 * @return
	 */
	public static int loadDonwloadCountFromFile() {
		try {
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zqro/temp.txt";
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isro = new InputStreamReader(fis, "utf-8");
			BufferedReader in = new BufferedReader(isro);
			String line = in.readLine();
			// Reads only the first line, trimmed. A missing file, an empty file or non-numeric
			// text ends in the catch and gives 0.
			int count = Integer.valueOf(line.trim());
			in.close();
			isro.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void startQQ(Activity activity) {
		try {
			// Opens a chat URI through a VIEW intent; if no app can handle it, the exception shows
			// a short toast.
			activity.startActivity(new Intent("android.intent.action.VIEW",
					Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
		} catch (Exception e) {
			Toast.makeText(activity, "QQ启动失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/** 判断字符A-z */
	public static boolean isEnglish(char c) {
		// Accepts only ASCII letters, not accented or other non-ASCII letters.
		if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 状态不为4时返回true
	 * 
	 * @param status
	 * @return
	 */
	public static boolean isNew(int status) {
		// Only status 4 counts as not new; every other value, including negatives, is new.
		if (status == 4) {
			return false;
		}
		return true;
	}

}
