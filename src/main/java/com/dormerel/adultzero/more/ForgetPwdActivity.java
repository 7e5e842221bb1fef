/*
 * Resets a password by phone: one button asks the server for a verification code, the other
 * submits phone, new password and code. Each request calls LoadDataManager on a new thread and
 * reports to the main thread through myHandler with a message code. There the result becomes a
 * toast, a 60-second countdown tied to the send button, or a dialog that closes the screen after a
 * successful reset. onDestroy cancels the countdown if one was started.
 */
package com.dormerel.adultzero.more;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.bean.JsonResultBean;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.MyCountDownTimer;
import com.dormerel.adultzero.net.LoadDataManager;

public class ForgetPwdActivity extends BaseActivity{

    private  EditText resetEt_newpwd;
    private EditText resetCodeEt;
    private TextView  resetSendTv;
    private  TextView  resetCommitTv;
    private EditText phoneEt;
    private  LoadDataManager loadManager;
    /**
     * Set only after a code was sent successfully.
     */
    private MyCountDownTimer timer1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        phoneEt = (EditText) this.findViewById(R.id.forget_pwd_et_phone);
        resetCodeEt = (EditText) this.findViewById(R.id.forget_pwd_et_code);
        resetEt_newpwd = (EditText) this.findViewById(R.id.forget_pwd_et_newpwd);
        resetSendTv = (TextView) this.findViewById(R.id.forget_pwd_tv_getcode);
        resetCommitTv = (TextView) this.findViewById(R.id.forget_pwd_et_commit);
        loadManager = LoadDataManager.getInstance(this);
        setTopbarTitle("忘记密码");

        resetSendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only length is checked: empty text and any length other than 11 get a toast and
                // no request, so a 10-digit number stops here.
                if (phoneEt.getText().toString().length() ==0){
                    showToast("请输入手机号码");
                    return;
                }
                if (phoneEt.getText().toString().length() !=11){
                    showToast("手机号码位数不正确");
                    return;
                }
                // PASSWORD_RESET is the business value sent with the code request.
                sendCode(phoneEt.getText().toString(),"PASSWORD_RESET");
            }
        });

        resetCommitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are sent as typed, with no checks on this side.
                doResetPwd(phoneEt.getText().toString(),resetEt_newpwd.getText().toString(),resetCodeEt.getText().toString());
            }
        });
    }



    /**
     * A null result posts 12, shown as a timeout; code 0 posts 10; any other code posts 11
     * carrying the server message for the toast.
     */
    private void doResetPwd(final String phone,final String newpwd,final String code) {
        showProgressDialog("修改中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonResultBean bean = loadManager.getResetPwdBean(phone,newpwd,code);
                if (bean == null) {
                    myHandler.obtainMessage(12).sendToTarget();
                } else {
                    if (bean.getCode() == 0) {
                        myHandler.sendEmptyMessage(10);
                    } else {
                        myHandler.obtainMessage(11, bean.getMsg()).sendToTarget();
                    }
                }
            }
        }).start();
    }
    /**
     * Same pattern as doResetPwd with codes 2, 0 and 1.
     */
    private void sendCode(final String phone,final String business ) {
        showProgressDialog("发送中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonResultBean bean = loadManager.getPhoneSendBean(phone,business);
                if (bean == null) {
                    myHandler.obtainMessage(2).sendToTarget();
                } else {
                    if (bean.getCode() == 0) {
                        myHandler.sendEmptyMessage(0);
                    } else {
                        myHandler.obtainMessage(1, bean.getMsg()).sendToTarget();
                    }
                }
            }
        }).start();
    }

    /**
     * Codes 0–2 answer the code request and 10–12 answer the reset. Every message first closes the
     * progress dialog opened by the request; a reply that arrives after the screen was left is
     * dropped.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            stopProgressDialog();
            switch (msg.what) {
                case 0:
                    showToast("发送成功");
                    // 60000 ms total with a tick every 1000 ms.
                    timer1 = new MyCountDownTimer(resetSendTv, 60000L, 1000L);
                    timer1.start();
                    break;
                case 1:
                    showToast(msg.obj.toString());
                    break;
                case 2:
                    showToast("连接超时");
                    break;
                case 10:
                    // Confirming the dialog finishes this screen.
                    new BuilderDialog(mContext) {
                        @Override
                        public void positiveDo(Dialog dialog) {
                            finish();
                        }
                    }.showTipDialogListener("修改成功，请重新登录", "去登录");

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
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer1 is still null if no code was ever sent successfully.
        if (timer1 != null) {
            timer1.cancel();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
