/*
 * A ListView that is never focusable and that measures at its full content height, so it shows
 * every row inside a scrolling parent without scrolling itself.
 */
package com.dormerel.adultzero.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView{
	
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each of the three constructors turns focus off, so the list never takes focus whichever
		// way it is built.
		setFocusable(false);
	}

	public MyListView(Context context) {
		super(context);
		setFocusable(false);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(false);
	}
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{ 
	   // The shift keeps the size inside the 30 bits a MeasureSpec leaves for size; AT_MOST lets
	   // the list grow to its full content height.
	   int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, 
	     MeasureSpec.AT_MOST); 
	   super.onMeasure(widthMeasureSpec, expandSpec); 
	} 
}
