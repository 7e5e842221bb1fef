/*
 * Runs the settings screen, whose account area shows either a login prompt or the signed-in name,
 * points and phone-verification icon, all read from PrefUtil. changeLoginStat does this rendering
 * and runs on every onResume, so values saved by LoginActivity or RegisterActivity appear when the
 * user comes back. Logout clears the same three preferences and re-renders at once, and the other
 * rows open their screens or dialogs.
 */
package com.dormerel.adultzero.more;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.update.CheckVersionManager;
import com.dormerel.adultzero.wxapi.WXPayEntryActivity;

public class MoreActivity extends BaseActivity {
    private RelativeLayout loginEdLayout;
	private RelativeLayout notLoginLayout, myPointsLayout;
	private TextView usernameTv, myPointsValueTv, chongzhiTv;
	private ImageView verifyPhontIv;
	private TextView zhuxiaoTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		notLoginLayout = (RelativeLayout) findViewById(R.id.more_personal_notlogin);
		loginEdLayout = (RelativeLayout) findViewById(R.id.more_personal_login_ed);
		usernameTv = (TextView) findViewById(R.id.more_personal_username_tv);
		myPointsValueTv = (TextView) findViewById(R.id.more_personal_point_tv);
		chongzhiTv = (TextView) findViewById(R.id.more_personal_chongzhi);
		verifyPhontIv =(ImageView) findViewById(R.id.iv_verify_phone);
		zhuxiaoTv = (TextView)findViewById(R.id.more_zhuxiao_v);
		
		// This opens LoginActivity without waiting for a result; the account area is refreshed
		// later, in onResume.
		notLoginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoActivityFromMain(null, LoginActivity.class);
			}
		});	
		
		chongzhiTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoActivityFromMain(null, WXPayEntryActivity.class);
			}
		});	
		
		verifyPhontIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoActivityFromMain(null, VerifyPersonInfoActivity.class);
			}
		});
		
		// This link is visible only while logged in (see changeLoginStat). Confirming clears
		// username, points and phone, the same keys LoginActivity writes, then re-renders the
		// account area right away instead of waiting for the next onResume.
		zhuxiaoTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new BuilderDialog(mContext) {
					@Override
					public void positiveDo(Dialog dialog) {
						dialog.cancel();
						//清除用户信息
						PrefUtil.saveUsername(mContext, null);
					    PrefUtil.savePoints(mContext, 0);
					    PrefUtil.savePhone(mContext, null);
					    changeLoginStat();
					}
				}.show("提示", "确定要退出登录吗？", "确定", "取消", true);
				
			}
		});

		//关于我们
		findViewById(R.id.more_aboutus).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								gotoActivityFromMain(null, AboutUsActivity.class);
							}
						});
		
		//建议与投诉
		findViewById(R.id.more_advice).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new BuilderDialog(MoreActivity.this) {
									@Override
									public void positiveDo(Dialog dialog) {
										dialog.cancel();
										// If no installed app handles the chat URI, startActivity
										// throws, and the user sees a toast instead of a crash.
										try{
											Intent i=new Intent(Intent.ACTION_VIEW,
											        Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
											        startActivity(i);
										}catch (Exception e) {
											e.printStackTrace();
											showToast("检查是否安装QQ");
										}
									}
								}.show("提示", getResources().getString(R.string.advice_tip),
										"联系客服QQ", "取消", false);
							}
						});
		//检查更新
		findViewById(R.id.more_checkupdate).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// onPre opens the progress dialog and onPost dismisses it, so the
								// manager must call them in that order around the check.
								CheckVersionManager.getManager().checkVersion(MoreActivity.this, new CheckVersionManager.ICheckManager() {
									
									@Override
									public void onPre() {
										showProgressDialog("检查中，请稍候...");
									}
									
									@Override
									public void onPost() {
										stopProgressDialog();
									}
								});
							}
						});
		//更多软件
		findViewById(R.id.more_moresoftware).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
			}
		});
}

@Override
protected void onResume() {
	super.onResume();
	changeLoginStat();
}

/**
 * The user counts as logged in when PrefUtil.getUsername is non-null; the verify icon then depends
 * only on whether a phone is stored.
 */
private void changeLoginStat(){
	//已经登陆
	if(PrefUtil.getUsername(this)!= null){
		notLoginLayout.setVisibility(View.GONE);
		loginEdLayout.setVisibility(View.VISIBLE);
		zhuxiaoTv.setVisibility(View.VISIBLE);
		usernameTv.setText(PrefUtil.getUsername(this));
		// The points have a fixed label in front; for example, 120 stored points render as that
		// label, two spaces and 120.
		myPointsValueTv.setText("积分  " + PrefUtil.getPoints(this));
		if(PrefUtil.getPhone(this) != null)
			verifyPhontIv.setImageResource(R.drawable.ic_already_verify);
		else
			verifyPhontIv.setImageResource(R.drawable.ic_not_verify);
	}
	else
	{
		// When not logged in but getPoints() is above 0, both account layouts are hidden; with 0
		// points the login prompt shows. The logout link is hidden in both cases.
		if(getPoints()>0)
			notLoginLayout.setVisibility(View.GONE);
		else
		    notLoginLayout.setVisibility(View.VISIBLE);
		loginEdLayout.setVisibility(View.GONE);
		zhuxiaoTv.setVisibility(View.GONE);
		
	}
}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	 
	
}
