/*
 * Connects the web page to PeerVideoActivity. startLiveVcr parses the JSON in parm[0] into a
 * LiveBean and starts the activity for request code 10000, with the bean inside a "data" bundle.
 * The constructor passes this object to PeerVideoActivity.setCall. Activity results and stop
 * events both end in callBackPluginJs.
 */
package com.calvevo.kurento;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.zywx.wbpalmstar.engine.DataHelper;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExLive extends EUExBase implements PeerVideoActivity.CallBackStartOrStop {
	private static final String TAG = "uexDemo";
	int mFuncActivityCallback = -1;
	static final String func_push_result = "uexLive.onActivityResult";
	static final String func_push_callback = "uexLive.onCloseLiveVcr";
	static final int mMyActivityRequestCode = 10000;


	public EUExLive(Context context, EBrowserView view) {
		super(context, view);
		PeerVideoActivity.setCall(this);
	}

	public void startLiveVcr(String[] parm) {
		LiveBean bean = DataHelper.gson.fromJson(parm[0], LiveBean.class);
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putSerializable("bean",bean);
		intent.putExtra("data",bundle);
		intent.setClass(mContext,PeerVideoActivity.class);
		try {
			startActivityForResult(intent,mMyActivityRequestCode);
		} catch (Exception e) {
			Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
		}
	}

	private void callBackPluginJs(String methodName, String jsonData){
		// 转义后放入单引号字符串，避免数据改变脚本
		String escaped = jsonData == null ? null : jsonData.replace("\\", "\\\\").replace("'", "\\'");
		String js = "javascript:" + "if(" + methodName + "){"
				+ methodName + "('" + escaped + "');}";
		onCallback(js);
	}

	@Override
	protected boolean clean() {
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == mMyActivityRequestCode) {
			// Only this result code for this request reports "close". Every other result is
			// dropped.
			if (resultCode == 10003) {
				callBackPluginJs(func_push_result, "close");
				return;
			}

		}
	}

	@Override
	public void callbackStop(String status) {
		callBackPluginJs(func_push_callback, status);
	}
}
