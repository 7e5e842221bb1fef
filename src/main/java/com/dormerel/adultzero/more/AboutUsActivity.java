/*
 * Shows the about screen with the shared top bar titled 关于我们 and a version line under the app
 * name.
 */
package com.dormerel.adultzero.more;

import android.os.Bundle;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.common.CommonUtil;

public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		setTopbarTitle("关于我们");

		TextView versionTv = (TextView) findViewById(R.id.about_version);
		// The text is the app name, one space, then the version name that
		// CommonUtil.getVersionName gives for this context.
		versionTv.setText(getString(R.string.app_name) + " " + CommonUtil.getVersionName(this));
	}
}
