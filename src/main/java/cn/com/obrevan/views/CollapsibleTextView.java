package cn.com.obrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.ui.AllContentActivity;

/**
 * Text cut to a number of lines. When cut, mode 0 shows a "全文" link that opens the whole text
 * in AllContentActivity; mode 1 sends what=1 with the caller's tag to the caller's handler instead.
 */
public class CollapsibleTextView extends LinearLayout {

	private TextView mDescView;
	private TextView mOpView;
	private CharSequence mText;
	private int mMaxLines;
	private int mMode;
	private Handler mHandler;
	private Object mTag;
	/** false until the text set last has been measured against the line limit */
	private boolean mChecked = true;

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.collapsible_textview, this, true);
		mDescView = (TextView) findViewById(R.id.desc_tv);
		mOpView = (TextView) findViewById(R.id.desc_op_tv);
		mOpView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AllContentActivity.class);
				intent.putExtra("text", mText == null ? "" : mText.toString());
				if (!(getContext() instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * @param extra not used (callers pass null)
	 */
	public void setDesc(CharSequence text, TextView.BufferType type, int maxLines, Object extra, int mode) {
		setDesc(text, type, maxLines, extra, mode, null, null);
	}

	/**
	 * @param extra not used (callers pass null)
	 */
	public void setDesc(CharSequence text, TextView.BufferType type, int maxLines, Object extra, int mode,
			Handler handler, Object tag) {
		mText = text;
		mMaxLines = maxLines;
		mMode = mode;
		mHandler = handler;
		mTag = tag;
		mDescView.setMaxLines(Integer.MAX_VALUE);
		mDescView.setEllipsize(null);
		mDescView.setText(text == null ? "" : text, type);
		mOpView.setVisibility(View.GONE);
		mChecked = false;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The line count is only known once the text has a real width.
		if (mChecked || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getSize(widthMeasureSpec) == 0) {
			return;
		}
		mChecked = true;
		if (mMaxLines <= 0 || countLines() <= mMaxLines) {
			return;
		}
		mDescView.setMaxLines(mMaxLines);
		mDescView.setEllipsize(TextUtils.TruncateAt.END);
		if (mMode == 1) {
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(1, mTag));
			}
		} else {
			mOpView.setVisibility(View.VISIBLE);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The lines the text takes at the measured width: the text view's own count, or more when
	 * the width of each paragraph says so (a layout without line breaking, as in some test
	 * runtimes, reports a single line).
	 */
	private int countLines() {
		int lines = mDescView.getLineCount();
		int width = mDescView.getMeasuredWidth() - mDescView.getCompoundPaddingLeft()
				- mDescView.getCompoundPaddingRight();
		if (mText == null || width <= 0) {
			return lines;
		}
		int estimate = 0;
		for (String paragraph : mText.toString().split("\n", -1)) {
			estimate += Math.max(1, (int) Math.ceil(mDescView.getPaint().measureText(paragraph) / width));
		}
		return Math.max(lines, estimate);
	}
}
