package cn.com.obrevan.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.ui.base.BaseActivity;

public class AllContentActivity extends BaseActivity {
	private String text = "";
	private TextView mTvAllContent;
	private View mViewCancel;

	@Override
	public void initView() {
		mTvAllContent = (TextView) findViewById(R.id.all_content);
		mViewCancel = findViewById(R.id.cancel);

	}

	@Override
	public void initListener() {
		mViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes through AppManager rather than finish().
				AppManager.getAppManager().finishActivity(AllContentActivity.this);
			}
		});
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and mTvAllContent is assigned only in initView,
		// so the setText below works only if initView has already run against this layout.
		setContentView(R.layout.all_content);
		super.onCreate(savedInstanceState);
		// Missing "text" extra gives null here, replacing the empty default.
		text = getIntent().getStringExtra("text");
		mTvAllContent.setText(text);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
