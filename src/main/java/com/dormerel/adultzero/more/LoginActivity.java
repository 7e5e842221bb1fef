/*
 * Takes a phone number and password and checks them locally, then runs the login request on a
 * worker thread and passes the outcome to myHandler on the main thread. On success, the username,
 * points and phone from the returned bean go into PrefUtil before the screen finishes with
 * RESULT_OK, so the calling screen can refresh from them. The from_download extra is only
 * forwarded when switching to RegisterActivity.
 */
package com.dormerel.adultzero.more;

import android.app.Dialog;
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
import com.dormerel.adultzero.bean.UserBean;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.net.LoadDataManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private EditText usernameEt, passwordEt;
	private TextView loginTv;
	private ImageView controlIv;
	private boolean mbDisplayFlg;
	private TextView registerTv,findpwdTv;
	private LoadDataManager loadManager;
	/**
	 * Read from the launching intent's from_download extra, and left false when the intent has no
	 * extras.
	 */
	boolean isFromDownload = false;

	/**
	 * This handler is created on the main thread, so its messages are handled there, where
	 * finish() and dialogs must run. Code 0 is success and code 1 carries the server message in
	 * obj. Any other code, including the 2 sent for a null bean, shows the timeout warning. Every
	 * branch first closes the progress dialog that doLogin opened.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			stopProgressDialog();
			if (msg.what == 0) {// 登录成功
				showToast("登录成功");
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
		setContentView(R.layout.activity_login);
		usernameEt = (EditText) findViewById(R.id.login_edit_username);
		passwordEt = (EditText) findViewById(R.id.login_edit_password);
		loginTv = (TextView) findViewById(R.id.login_tv_commit);
		registerTv = (TextView) findViewById(R.id.login_tv_register);
		registerTv.setOnClickListener(this);
		findpwdTv = (TextView) findViewById(R.id.login_tv_findpwd);
		findpwdTv.setOnClickListener(this);
		Bundle b = getIntent().getExtras();
		if(null!=b)
			isFromDownload = b.getBoolean("from_download");
		
		setTopbarTitle(getStringFromRes(R.string.title_login));
		controlIv = (ImageView) findViewById(R.id.login_iv_control_pwd);
		loadManager = LoadDataManager.getInstance(this);
		loginTv.setOnClickListener(this);
		controlIv.setOnClickListener(this);
		// Action id 2 from the keyboard runs the same path as the login button, and returning
		// false leaves the default action handling in place.
		passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 if (actionId == 2 ) {
                     doLogin(usernameEt.getText().toString(), passwordEt.getText().toString());
                 }
                 return false;
			}
		});
	}

	/**
	 * 登录
	 */
	private void doLogin(final String username, final String password) {
		// The checks stop at the first failure, each with its own warning, and no request is sent.
		// Only the length of the number is tested, so any 11 characters pass and 10 digits fail.
		if(TextUtils.isEmpty(username)){
			showWarnDialog("手机号未填写！");
			return;
		}
		if(username.length()!=11){
			showWarnDialog("请输入正确的手机号！");
			return;
		}
		if(TextUtils.isEmpty(password)){
			showWarnDialog("密码未填写！");
			return;
		}
		
		// The request carries the result of CommonUtil.getMD5Pwd, not the typed text.
		final String passwordMd5 = CommonUtil.getMD5Pwd(password);
		showProgressDialog("登录中，请稍候...");
		
		// The network call runs off the main thread, and the worker reports back only through
		// myHandler, never by touching views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserBean b = loadManager.getLoginBean(username,
						passwordMd5);
				if (b == null) {
					myHandler.obtainMessage(2).sendToTarget();
				} else if (b.getCode() == 0) {
					// The username stored is the one in the server's bean, not the number the user
					// typed.
					PrefUtil.saveUsername(LoginActivity.this,b.getUsername());
					PrefUtil.savePoints(LoginActivity.this, b.getPoints());
					PrefUtil.savePhone(LoginActivity.this, b.getPhone());
					myHandler.sendEmptyMessage(0); // after the user is saved, for the screen this one returns to
				} else {
					myHandler.obtainMessage(1, b.getMsg()).sendToTarget();
				}
			}
		}).start();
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
		case R.id.login_iv_control_pwd:// 显示密码开关
			// mbDisplayFlg starts false, so the first tap reveals the password and each later tap
			// flips it back.
			if (!mbDisplayFlg) {
				// 设置paswordEdittext显示选中的密码
				passwordEt.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());

			} else { // 隐藏密码
				passwordEt.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

			}
			mbDisplayFlg = !mbDisplayFlg;
			passwordEt.postInvalidate();
			// After the switch, the cursor is placed at the end so typing continues after the last
			// character; an empty field is skipped.
			if (passwordEt.getText().toString().length() > 0) {
				CharSequence charSequence = passwordEt.getText();
				if (charSequence instanceof Spannable) {
					Spannable spannable = (Spannable) charSequence;
					Selection.setSelection(spannable, charSequence.length());
				}
			}
			break;
		case R.id.login_tv_commit:// 提交登录信息
			doLogin(usernameEt.getText().toString(), passwordEt.getText().toString());
			break;
		case R.id.login_tv_findpwd:// 忘记密码
			gotoActivityNoAnim(null, ForgetPwdActivity.class, true);
			break;
		case R.id.login_tv_register:// 去注册
		    // The from_download flag is passed on only when it is true; otherwise no extras are
		    // sent, which RegisterActivity also reads as false.
		    if(isFromDownload)
		    {
		    	Bundle b = new Bundle();
		    	b.putBoolean("from_download", this.isFromDownload);
		    	gotoActivityNoAnim(b, RegisterActivity.class, true);
		    }
			else
		        gotoActivityNoAnim(null, RegisterActivity.class, true);
			break;
		}
	}
	
	
	/**
	 * Puts the login-failure label before every message, and the single button only closes the
	 * dialog.
	 */
	private void showWarnDialog(String str){
		new BuilderDialog(mContext) {
			@Override
			public void positiveDo(Dialog dialog) {
				dialog.cancel();
			}
		}.showWarnDialog("【登录失败】： " + str, "我知道了");
	}
	@Override
	public void finish() {
		super.finish();
	}
}
