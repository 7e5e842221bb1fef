/*
 * Lets the user confirm a phone number by requesting an SMS code and then submitting that code
 * with the number. Each button starts a LoadDataManager call on a new background thread. The
 * thread posts a numbered message to myHandler, which closes the progress dialog and shows the
 * outcome on the main thread. Codes 0 to 2 report the send-code request and codes 10 to 12 report
 * the submit. A successful submit stores the phone and closes the screen.
 */
package com.dormerel.adultzero.more;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.bean.JsonResultBean;
import com.dormerel.adultzero.common.MyCountDownTimer;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.net.LoadDataManager;

public class VerifyPersonInfoActivity extends BaseActivity {

	private EditText phoneEt, wanshanEt;
	private TextView wanshanSendTv, wanshanCommitTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_person_info);

		phoneEt = (EditText) findViewById(R.id.verify_et_phone);
		wanshanEt = (EditText) findViewById(R.id.verify_et_code);
		wanshanSendTv = (TextView) findViewById(R.id.verify_tv_getcode);
		wanshanCommitTv = (TextView) findViewById(R.id.verify_et_commit);

		// Prefills the phone field with the stored username; the user can edit it before
		// requesting a code.
		phoneEt.setText(PrefUtil.getUsername(this));

		loadManager = LoadDataManager.getInstance(this);

		setTopbarTitle("手机号验证");

		wanshanSendTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneEt.getText().toString().length() == 0) {
					showToast("请输入手机号码");
					return;
				}
				// Only the length is checked, so "12345678901" passes and so would eleven letters;
				// the empty case is tested first so it gets its own message.
				if (phoneEt.getText().toString().length() != 11) {
					showToast("手机号码位数不正确");
					return;
				}

				sendCode(phoneEt.getText().toString(), "USER_INFO_PREFECT");

			}
		});

		wanshanCommitTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither field is checked locally before submitting; the server's reply alone
				// decides success.
				doWanshanInfo(phoneEt.getText().toString(), wanshanEt.getText().toString());
			}
		});
	}

	private LoadDataManager loadManager;

	/**
	 * The handler is created while the activity is constructed on the main thread, so its messages
	 * run there and may touch views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The dialog is dismissed for every message, including unknown codes that fall through
			// to default.
			stopProgressDialog();
			switch (msg.what) {
			case 0: {
				showToast("发送成功");
				// Disables nothing itself; MyCountDownTimer drives the send button for 60 seconds
				// in 1-second ticks.
				MyCountDownTimer timer = new MyCountDownTimer(wanshanSendTv, 60 * 1000, 1 * 1000);
				timer.start();
				break;
			}
			case 1:
				// obj carries the server's error text supplied by the background thread.
				showToast(msg.obj.toString());
				break;
			case 2: {
				showToast("连接超时");
				break;
			}
			case 10:

				showToast("验证成功");
				finish();
				break;
			case 11:
				showToast(msg.obj.toString());
				break;
			case 12:
				showToast("连接超时");
				break;
			default:
				break;
			}
		};
	};

	private void doWanshanInfo(final String phone, final String code) {
		showProgressDialog("修改中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {

				JsonResultBean bean = loadManager.getWanshanBean(phone, code);
				// A null bean means no usable reply and is shown as a timeout.
				if (bean == null) {
					myHandler.obtainMessage(12).sendToTarget();
				} else if (bean.getCode() == 0) {
					// The phone is saved before the success message is posted, so it is stored
					// even though finish() follows.
					PrefUtil.savePhone(mContext, phone);
					myHandler.sendEmptyMessage(10);
				} else {
					myHandler.obtainMessage(11, bean.getMsg()).sendToTarget();
				}
			}
		}).start();
	}

	private void sendCode(final String phone, final String business) {
		showProgressDialog("发送中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {

				JsonResultBean bean = loadManager.getPhoneSendBean(phone, business);
				if (bean == null) {
					myHandler.obtainMessage(2).sendToTarget();
				} else if (bean.getCode() == 0) {
					myHandler.sendEmptyMessage(0);
				} else {
					myHandler.obtainMessage(1, bean.getMsg()).sendToTarget();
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
}
