package com.dormerel.adultzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.dormerel.adultzero.common.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheFirstTabAfterThePermissions() {
		startApp();
		assertTrue(new File(Constant.WORDS_DIR_PATH, "unittext0_0.mp3").length() > 0);
		assertEquals("零基础", ((TextView) home.findViewById(R.id.topbar_text)).getText().toString());
		ZeroActivity zero = (ZeroActivity) home.getLocalActivityManager().getCurrentActivity();
		assertEquals(12, ((GridView) zero.findViewById(R.id.main_gridview)).getAdapter().getCount());
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy.isShowing());
	}
}
