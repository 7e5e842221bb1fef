/*
 * A GridView that reports its full content height, so it can sit inside a scrolling parent and
 * show every item without scrolling on its own.
 */
package com.dormerel.adultzero.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView{
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{ 
	   // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec, whose top two bits
	   // hold the mode; with AT_MOST the grid may grow to its whole content height.
	   int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, 
	     MeasureSpec.AT_MOST); 
	   super.onMeasure(widthMeasureSpec, expandSpec); 
	} 
}
