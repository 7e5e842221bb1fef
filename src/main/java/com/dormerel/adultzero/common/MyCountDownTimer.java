package com.dormerel.adultzero.common;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.dormerel.adultzero.R;

/**
 * Countdown on a verification-code button: the view stays unclickable and shows the seconds left,
 * then is re-enabled when the countdown finishes.
 */
public class MyCountDownTimer extends CountDownTimer {

	private TextView mTextView;

	/**
	 * @param millisInFuture
	 *            The number of millis in the future from the call to
	 *            {@link #start()} until the countdown is done and
	 *            {@link #onFinish()} is called.
	 * @param countDownInterval
	 *            The interval along the way to receive {@link #onTick(long)}
	 *            callbacks.
	 */
	public MyCountDownTimer(TextView textView, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.mTextView = textView;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mTextView.setClickable(false);
		// Integer division truncates, so 59999 ms shows "59秒".
		mTextView.setText(millisUntilFinished / 1000 + "秒");
		mTextView.setBackgroundResource(R.drawable.board_grey_unclick_shape);
	}

	@Override
	public void onFinish() {
		mTextView.setText("获取验证码");
		mTextView.setClickable(true);
		mTextView.setBackgroundResource(R.drawable.board_blue_shape_selector);
	}

}
