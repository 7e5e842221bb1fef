/*
 * Builds a centered, cancelable loading dialog whose colors follow the app's night or day setting
 * from CommonUtil.night. The static createDialog inflates the layout, tints it and stores the new
 * dialog in a static field. setMessage and onWindowFocusChanged work on that static field rather
 * than on the instance they are called on, so they act on the dialog createDialog built last. Call
 * createDialog before either of them.
 */
package com.dormerel.adultzero.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.adultzero.R;

public class CustomProgressDialog extends Dialog {

	private Context context = null;
	/**
	 * Holds the dialog built by the most recent createDialog call; each call replaces it.
	 */
	private static CustomProgressDialog customProgressDialog = null;

	public CustomProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * createDialog uses this constructor to apply the commondialog style.
	 */
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		customProgressDialog = new CustomProgressDialog(context,
				R.style.commondialog);
		
		LayoutInflater inflater=LayoutInflater.from(context);
		View view=inflater.inflate(R.layout.dialog_loading_progress, null);
		View dialogContentLayout=view.findViewById(R.id.dialog_content_layout);
		Boolean night=CommonUtil.night(context);
		TextView milliSecondTextView=(TextView) view.findViewById(R.id.id_tv_loadingmsg_time);
		TextView contentTextView=(TextView) view.findViewById(R.id.id_tv_loadingmsg);
		
		// Only the background and the main message color change between modes; the time text uses
		// dark_select_text_color in both branches.
		if(night){
			dialogContentLayout.setBackgroundColor(context.getResources().getColor(R.color.dark_bg_color));
			contentTextView.setTextColor(context.getResources().getColor(R.color.dark_select_text_color));
			milliSecondTextView.setTextColor(context.getResources().getColor(R.color.dark_select_text_color));
		}else{
			dialogContentLayout.setBackgroundColor(context.getResources().getColor(R.color.dialog_bg_color));
			contentTextView.setTextColor(context.getResources().getColor(R.color.dialog_title_txt_color));
			milliSecondTextView.setTextColor(context.getResources().getColor(R.color.dark_select_text_color));
		}
		customProgressDialog.setContentView(view);

		// Set after setContentView so the window exists and the dialog is centered on screen.
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		customProgressDialog.setCancelable(true);

		return customProgressDialog;
	}

	/**
	 * The frame animation starts here rather than in createDialog, because an AnimationDrawable
	 * started before its window is attached may not run. This assumes loadingImageView's
	 * background is an AnimationDrawable; any other background makes the cast fail.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {

		if (customProgressDialog == null) {
			return;
		}

		ImageView imageView = (ImageView) customProgressDialog
				.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	public CustomProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
	}

	/**
	 * Returns the shared dialog so calls can be chained; if the layout has no message view, the
	 * text is skipped without error.
	 */
	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) customProgressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return customProgressDialog;
	}
	/**
	 * Fills the main message view with the first string and the time view with the second; each
	 * view is skipped if it is not found.
	 */
	public CustomProgressDialog setMessage(String strMessage,String strMessage2) {
		TextView tvMsg = (TextView) customProgressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		
		tvMsg = (TextView) customProgressDialog
				.findViewById(R.id.id_tv_loadingmsg_time);
		
		if (tvMsg != null) {
			tvMsg.setText(strMessage2);
		}
		
		return customProgressDialog;
	}

}
