package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.more.MoreActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.StubServer;

/** The update check against the stub's version settings, and the install after the download. */
public class UpdateTest extends AppTest {

	@After
	public void restoreVersion() {
		StubServer.setting("version.number", "1");
	}

	/** Waits for the update dialog and returns it. */
	private static Dialog updateDialog() {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.version_tv_content) != null));
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.version_tv_content) != null).findFirst().get();
	}

	@Test
	public void checkFromMoreSaysLatestThenShowsTheNewVersion() {
		startApp();
		MoreActivity more = (MoreActivity) tab(R.id.base_bar_more_layout);
		more.findViewById(R.id.more_checkupdate).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("检查中，请稍候...", ((TextView) progress.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
		assertTrue(progress.isShowing());
		waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());

		StubServer.setting("version.number", "2");
		more.findViewById(R.id.more_checkupdate).performClick();
		Dialog update = updateDialog();
		assertEquals("1. 修正已知问题\n2. 优化下载速度", ((TextView) update.findViewById(R.id.version_tv_content)).getText().toString());
		update.findViewById(R.id.version_btn_no).performClick();
		assertFalse(update.isShowing());
	}

	@Test
	public void newerVersionAtStartDownloadsAndOpensTheInstaller() {
		StubServer.setting("version.number", "2");
		startApp();
		// The app targets SDK 28, whose legacy storage takes any public folder such as /apk/; Robolectric's
		// DownloadManager checks the SDK it runs (35) only, so this host takes that folder too.
		String[] standard = ReflectionHelpers.getStaticField(Environment.class, "STANDARD_DIRECTORIES");
		ReflectionHelpers.setStaticField(Environment.class, "STANDARD_DIRECTORIES", Arrays.copyOf(standard, standard.length + 1));
		Environment.STANDARD_DIRECTORIES[standard.length] = "/apk/";
		try {
			updateDialog().findViewById(R.id.version_btn_yes).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Environment.class, "STANDARD_DIRECTORIES", standard);
		}
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		long id = 0; // the first download this test enqueues
		String url = serverUrl + "/update/adultzero.apk";
		assertEquals(url, shadowOf(downloads.getRequest(id)).getUri().toString());

		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content://com.dormerel.adultzero.provider/apk/" + CommonUtil.getMD5Pwd(url) + ".apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
