/*
 * Handles sign-up in the same way as LoginActivity: it validates a phone number and password,
 * sends the register request from a worker thread, and lets myHandler on the main thread show the
 * outcome. On success, only the typed username and hashed password are stored in PrefUtil before
 * the screen finishes with RESULT_OK. The from_download extra is forwarded back to LoginActivity,
 * and two links open ExplainTabActivity with a bundled raw page.
 */
package com.dormerel.adultzero.more;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.bean.JsonResultBean;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.net.LoadDataManager;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private EditText usernameEt, passwordEt;
	private TextView registerTv;
	private ImageView controlIv;
	private boolean mbDisplayFlg;
	private LoadDataManager loadManager;
	private TextView toLoginTv;
	private boolean isFromDownload = false;
	/**
	 * It uses the same codes as LoginActivity: 0 finishes with RESULT_OK, 1 shows the server
	 * message from obj, and anything else, including the 2 sent for a null bean, shows the timeout
	 * warning. Each branch first closes the progress dialog.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			stopProgressDialog();
			if (msg.what == 0) {// 注册成功
				showToast("注册成功");
			    setResult(RESULT_OK);
			    finish();
			} else if (msg.what == 1) {// 返回错误
				if (msg.obj != null)
					showWarnDialog(msg.obj.toString() + "！");
			} else {// 超时
				showWarnDialog("连接超时");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		usernameEt = (EditText) findViewById(R.id.register_edit_username);
		passwordEt = (EditText) findViewById(R.id.register_edit_password);
		registerTv = (TextView) findViewById(R.id.register_tv_commit);
		controlIv = (ImageView) findViewById(R.id.register_iv_control_pwd);
		loadManager = LoadDataManager.getInstance(this);
		toLoginTv = (TextView) findViewById(R.id.register_tv_to_login);
		toLoginTv.setOnClickListener(this);
		
		// Missing extras leave isFromDownload false.
		Bundle b = getIntent().getExtras();
		if(null!=b)
		    isFromDownload = b.getBoolean("from_download");
		setTopbarTitle(getStringFromRes(R.string.title_register));
		registerTv.setOnClickListener(this);
		controlIv.setOnClickListener(this);
		
		passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 // Action id 2 from the keyboard submits in the same way as the register button,
                 // and returning false keeps the default handling.
                 if (actionId == 2 ) {
                     doRegister(usernameEt.getText().toString(), passwordEt.getText().toString());
                 }
                 return false;
			}
		});
		
		((TextView)findViewById(R.id.yinsi_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// termIndex and unitIndex are fixed at 0, while unitName and webRawId select the
				// label and the raw resource that ExplainTabActivity receives.
				Bundle b = new Bundle();
				b.putInt("termIndex", 0);
				b.putInt("unitIndex", 0);
				b.putString("unitName", "隐私政策");
				b.putInt("webRawId", R.raw.yinsi_shengming);
				Intent i = new Intent();
				i.setClass(mContext, ExplainTabActivity.class);
				if (b != null) {
					i.putExtras(b);
				}
				mContext.startActivity(i);
			}
		});
		
		((TextView)findViewById(R.id.yonghu_xieyi_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("termIndex", 0);
				b.putInt("unitIndex", 0);
				b.putString("unitName", "用户协议");
				b.putInt("webRawId", R.raw.yonghu_xieyi);
				Intent i = new Intent();
				i.setClass(mContext, ExplainTabActivity.class);
				if (b != null) {
					i.putExtras(b);
				}
				mContext.startActivity(i);
			}
		});
	}
	
	

	/**
	 * 注册
	 */
	private void doRegister(final String username, final String password) {
		// The checks run in order and stop at the first failure. The number must be 11 characters,
		// checked by length alone, and the password must be non-empty and at least 6 characters,
		// so "12345" is rejected and "123456" passes.
		if (TextUtils.isEmpty(username)) {
			showWarnDialog("手机号未填写！");
			return;
		}
		if (username.length() != 11) {
			showWarnDialog("请输入正确的手机号！");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showWarnDialog("密码未填写！");
			return;
		}
		if (password.length() < 6) {
			showWarnDialog("密码至少6位！");
			return;
		}

		// The request carries the CommonUtil.getMD5Pwd result rather than the typed password.
		final String passwordMd5 = CommonUtil.getMD5Pwd(password);
		showProgressDialog("注册中，请稍候...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				JsonResultBean b = loadManager.getRegisterBean(username,
						passwordMd5);
				if (b == null) {
					myHandler.obtainMessage(2).sendToTarget();
				} else if (b.getCode() == 0) {// 注册成功
					// Unlike login, the typed username is saved and no points or phone are
					// written, so MoreActivity shows whatever points and phone values are already
					// stored.
					PrefUtil.saveUsername(mContext, username);// 保存用户名和密码
					PrefUtil.savePassword(mContext, passwordMd5);
					myHandler.sendEmptyMessage(0); // after the user is saved, for the screen this one returns to
				} else {
					myHandler.obtainMessage(1, b.getMsg()).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Puts the register-failure label before each message, and the button only closes the dialog.
	 */
	private void showWarnDialog(String str) {
		new BuilderDialog(mContext) {
			@Override
			public void positiveDo(Dialog dialog) {
				dialog.cancel();
			}
		}.showWarnDialog("【注册失败】： " + str, "我知道了");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_iv_control_pwd:// 显示密码开关
			// The first tap reveals the password and swaps the icon to the hide image; the next
			// tap masks it again and restores the show image.
			if (!mbDisplayFlg) {
				// 设置paswordEdittext显示选中的密码
				passwordEt
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				controlIv.setImageResource(R.drawable.ic_hide_pwd);

			} else { // 隐藏密码
				passwordEt.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				controlIv.setImageResource(R.drawable.ic_show_pwd);

			}
			mbDisplayFlg = !mbDisplayFlg;
			passwordEt.postInvalidate();
			// After the switch, the cursor moves to the end so typing continues after the last
			// character; an empty field is skipped.
			if (passwordEt.getText().toString().length() > 0) {
				CharSequence charSequence = passwordEt.getText();
				if (charSequence instanceof Spannable) {
					Spannable spannable = (Spannable) charSequence;
					Selection.setSelection(spannable, charSequence.length());
				}
			}
			break;
		case R.id.register_tv_commit:// 提交
			doRegister(usernameEt.getText().toString(), passwordEt.getText()
					.toString());
			break;
		case R.id.register_tv_to_login:// 去登录
			// from_download is passed on only when it is true; with no extras, LoginActivity reads
			// it as false.
			if(isFromDownload){
				Bundle b = new Bundle();
				b.putBoolean("from_download", this.isFromDownload);
				gotoActivityNoAnim(b, LoginActivity.class, true);
			}
			else
			    gotoActivityNoAnim(null, LoginActivity.class, true);
			break;
		}
	}

	
}
