/*
 * Builds and shows several modal dialogs from layout resources and passes button outcomes to
 * subclasses through positiveDo and negativeDo. Each show method creates a new Dialog and stores
 * it in the shared field, replacing any earlier one, so cancel() and the default negativeDo act on
 * the most recently shown dialog. The general and tip dialogs take their background and text
 * colours from CommonUtil.night through setNightStyle. The warn dialog always uses red text, and
 * the privacy dialog keeps its layout's own colours. A subclass supplies positiveDo and may
 * override negativeDo.
 */
package com.dormerel.adultzero.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormerel.adultzero.R;
import com.dormerel.adultzero.more.ExplainTabActivity;

public abstract class BuilderDialog {
	/**
	 * Null until a show method runs; every show method overwrites it with the dialog it creates.
	 */
	private Dialog dialog;
	private Context mContext;

	public BuilderDialog(Context context) {
		this.mContext = context;
	}

	/**
	 * 显示 隐私政策声明
	 */
	public void showXieyiDialog() {
		// The confirm button cancels the dialog, opens ExplainTabActivity with extras naming a raw
		// resource and a title, and then calls positiveDo. The dialog it passes to positiveDo is
		// therefore already cancelled.
		dialog = new Dialog(mContext, R.style.commondialog);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_yinsi_shengming, null);
		Button yesBtn = (Button) layout.findViewById(R.id.commondialog_ok);
		yesBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Bundle extras = new Bundle();
				extras.putInt("termIndex", 0);
				extras.putInt("unitIndex", 0);
				extras.putString("unitName", "隐私政策");
				extras.putInt("webRawId", R.raw.yinsi_shengming);
				Intent intent = new Intent();
				intent.setClass(mContext, ExplainTabActivity.class);
				if (extras != null) {
					intent.putExtras(extras);
				}
				mContext.startActivity(intent);
				positiveDo(dialog);
			}
		});
		// The cancel button only closes the dialog; positiveDo is not called.
		Button noBtn = (Button) layout.findViewById(R.id.commondialog_cancel);
		noBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.show();
	}

	public void show(String title, String message, String positiveTxt, String negativeTxt, boolean CENTER) {
		dialog = new Dialog(mContext, R.style.commondialog);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_common, null);
		TextView tipmsgTxt = (TextView) layout.findViewById(R.id.commondialog_tipmsg);
		// CENTER picks centred text; otherwise the message is left-aligned.
		if (CENTER) {
			tipmsgTxt.setGravity(Gravity.CENTER);
		} else {
			tipmsgTxt.setGravity(Gravity.LEFT);
		}
		setNightStyle(layout, tipmsgTxt);
		tipmsgTxt.setText(message);
		Button yesBtn = (Button) layout.findViewById(R.id.commondialog_ok);
		yesBtn.setText(positiveTxt);
		yesBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the tip variants, this button does not close the dialog itself, so
				// positiveDo receives the dialog and must close it if needed.
				positiveDo(dialog);
			}
		});
		Button noBtn = (Button) layout.findViewById(R.id.commondialog_cancel);
		noBtn.setText(negativeTxt);
		noBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default negativeDo cancels the dialog; a subclass that overrides it takes
				// over closing.
				negativeDo();
			}
		});
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.show();
	}

	public void showWarnDialog(String message, String positiveTxt) {
		dialog = new Dialog(mContext, R.style.commondialog);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_tip, null);
		TextView tipmsgTxt = (TextView) layout.findViewById(R.id.tipdialog_tipmsg);
		tipmsgTxt.setText(message);
		// Uses a fixed red text colour and skips setNightStyle, so this dialog does not follow
		// night mode.
		tipmsgTxt.setTextColor(mContext.getResources().getColor(R.color.red));
		tipmsgTxt.setGravity(Gravity.CENTER);
		Button yesBtn = (Button) layout.findViewById(R.id.tipdialog_ok);
		yesBtn.setText(positiveTxt);
		yesBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * The button only closes the dialog; no subclass callback runs.
	 */
	public void showTipDialog(String message, String positiveTxt) {
		dialog = new Dialog(mContext, R.style.commondialog);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_tip, null);
		TextView tipmsgTxt = (TextView) layout.findViewById(R.id.tipdialog_tipmsg);
		tipmsgTxt.setText(message);
		setNightStyle(layout, tipmsgTxt);
		Button yesBtn = (Button) layout.findViewById(R.id.tipdialog_ok);
		yesBtn.setText(positiveTxt);
		yesBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.show();
	}

	public void showTipDialogListener(String message, String positiveTxt) {
		dialog = new Dialog(mContext, R.style.commondialog);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_tip, null);
		TextView tipmsgTxt = (TextView) layout.findViewById(R.id.tipdialog_tipmsg);
		tipmsgTxt.setText(message);
		setNightStyle(layout, tipmsgTxt);
		Button yesBtn = (Button) layout.findViewById(R.id.tipdialog_ok);
		yesBtn.setText(positiveTxt);
		yesBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels before calling positiveDo, so the callback always sees a dialog that is
				// already closing.
				dialog.cancel();
				positiveDo(dialog);
			}
		});
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * The layout must contain dialog_content_layout. Night mode gives a dark background with light
	 * text; otherwise the normal dialog colours are used.
	 */
	private void setNightStyle(View layout, TextView tipmsgTxt) {
		View contentLayout = layout.findViewById(R.id.dialog_content_layout);
		if (CommonUtil.night(mContext)) {
			contentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.dark_bg_color));
			tipmsgTxt.setTextColor(mContext.getResources().getColor(R.color.dark_select_text_color));
		} else {
			contentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.dialog_bg_color));
			tipmsgTxt.setTextColor(mContext.getResources().getColor(R.color.common_txt_color));
		}
	}

	/**
	 * Called by the confirm buttons of show, showXieyiDialog and showTipDialogListener.
	 */
	public abstract void positiveDo(Dialog dialog);

	public void negativeDo() {
		cancel();
	}

	/**
	 * Must follow a show call, because the dialog field is null until one has run.
	 */
	public void cancel() {
		dialog.cancel();
	}

}
