/*
 * Lets the user pick one reason from a server-supplied list and submit it as a report about the
 * item whose id came in the launching intent's "id" extra. onCreate loads the reasons through
 * getReports, and getJsonData turns the JSON object into Report rows, one per key. Tapping a row
 * marks it in ReportAapter; confirm reads that selection, and sendReport posts it and closes the
 * screen on success. Both requests show a LoadingDialog that their callback cancels before
 * handling the result.
 */
package cn.com.obrevan.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.com.obrevan.R;
import cn.com.obrevan.apdater.ReportAapter;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Report;
import cn.com.obrevan.ui.base.BaseActivity;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity {

	private View mCancel;
	
	private View mConfirm;
	
	private ListView mListView;
	
	private RadioGroup rg;
	
	private LoadingDialog loadingDialog;
	
	private ReportAapter mAdapter;
	
	private List<Report> mData;
	
	/**
	 * Replaced in onCreate by the intent extra, which getStringExtra gives as null when the extra
	 * is absent.
	 */
	private String id = "";
	
	@Override
	public void initView() {
		mCancel = findViewById(R.id.cancel);
		mConfirm = findViewById(R.id.confirm);
		mListView = (ListView) findViewById(R.id.listView);
	}

	@Override
	public void initListener() {
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppManager.getAppManager().finishActivity(ReportActivity.this);
			}
		});
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int selectIndex = mAdapter.getCheckId();
				// The adapter returns -1 when no row is marked, so nothing is sent until a reason
				// is chosen.
				if(selectIndex == -1){
					ToastUtils.showToast(mContext, "请选择举报内容");
				}else{
					sendReport(selectIndex);
				}
				
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter keeps the selection, and confirm reads it back with getCheckId.
				mAdapter.setSelectedIndex(position);
			}
		});
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.report);
		super.onCreate(savedInstanceState);
		
		this.id = getIntent().getStringExtra("id");
		
		mData = new ArrayList<Report>();
		mAdapter = new ReportAapter(mContext, mData);
		
		mListView.setAdapter(mAdapter);
		
		getReports();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	private void getReports(){
		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.show();
		ApiHomeUtils.getReports(mContext, new HttpConnectionUtil.RequestCallback() {
			
			@Override
			public void execute(ParseModel parseModel) {
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.cancel();
				}
				if("true".equals(parseModel.getStatus())){
					List<Report> list = getJsonData(parseModel.getData().toString());
					// Rows are appended; reasons are fetched only once, from onCreate.
					mData.addAll(list);
					mAdapter.notifyDataSetChanged();
				}else{
					ToastUtils.showToast(mContext, parseModel.getError());
				}
			}
		});
		
	}
	
	private void sendReport(int pos){
		loadingDialog = new LoadingDialog(mContext,"提交中...");
		loadingDialog.show();
		// The request carries the reported item's id, the chosen reason's id (its JSON key), and
		// the fixed value "2".
		ApiHomeUtils.sendReports(mContext,this.id,mData.get(pos).getId(), "2",new HttpConnectionUtil.RequestCallback() {
			
			@Override
			public void execute(ParseModel parseModel) {
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.cancel();
				}
				if("true".equals(parseModel.getStatus())){
					ToastUtils.showToast(mContext, "举报成功");
					AppManager.getAppManager().finishActivity(ReportActivity.this);
				}else{
					// Failure here shows getMsg, while a failed reason load shows getError.
					ToastUtils.showToast(mContext, parseModel.getMsg());
				}
			}
		});
		
	}
	
	private List<Report> getJsonData(String jsonString) {
        JSONObject jsonObject;
        List<Report> list = new ArrayList<Report>();
        try {
            jsonObject = new JSONObject(jsonString);

            // Each key becomes a Report id and its string value the title. For example,
            // {"3":"Spam"} yields one Report with id "3" and title "Spam", and the row order is
            // the order keys() yields.
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            String value;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.getString(key);
                Report report = new Report();
                report.setId(key);
                report.setTitle(value);
                list.add(report);
            }

        } catch (JSONException e) {
            // On malformed JSON, the rows parsed so far are returned, or an empty list if the
            // object itself did not parse.
            e.printStackTrace();
        }

        return list;
    }

}
