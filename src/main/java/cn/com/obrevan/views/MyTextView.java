package cn.com.obrevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of the comment in the comment detail header.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
