/*
 * Asks LoadDataManager for the server's version info off the UI thread and posts one message with
 * the result to the given Handler. An update is reported only when a bean comes back with code 0
 * and a number greater than the local version code. For example, with local 12 and server 13 it
 * sends VERSION_UPDATE with the bean as obj, while a null bean, a non-zero code or server number
 * 12 sends NOT_VERSION_UPDATE.
 */
package com.dormerel.adultzero.update;

import android.os.Handler;
import android.os.Message;

import com.dormerel.adultzero.net.LoadDataManager;

/**
 * 异步检测软件升级
 */
public class VersionThread extends Thread {
	// 无更新
	public static final int NOT_VERSION_UPDATE = 0;
	// 有更新
	public static final int VERSION_UPDATE = 1;
	private Handler mHandler;
	private int version;
	private LoadDataManager loadManager;

	/**
	 * 
	 * @param mHandler
	 *            ：Handler
	 * @param version
	 *            ：版本号
	 * @param loadManager
	 */
	public VersionThread(Handler mHandler, int version,
			LoadDataManager loadManager) {
		this.mHandler = mHandler;
		this.version = version;
		this.loadManager = loadManager;
	}

	@Override
	public void run() {
		VersionBean bean = loadManager
				.getCheckUpdateBean(version);
		// TODO 接口返回code是多少
		if (bean != null && bean.getCode() == 0
				&& bean.getNumber() > version) {
			Message message = new Message();
			message.what = VERSION_UPDATE;
			message.obj = bean;
			mHandler.sendMessage(message);
		} else {
			mHandler.sendEmptyMessage(NOT_VERSION_UPDATE);
		}
	}
}
