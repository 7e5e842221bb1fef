/*
 * A SeekBar used as the playback progress bar; both constructors only pass through, so it behaves
 * as a plain SeekBar.
 */
package com.dormerel.adultzero.second;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 播放进度条
 */
public class MyPlaySeekbar extends SeekBar {

	public MyPlaySeekbar(Context context) {
		super(context);
	}

	public MyPlaySeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
