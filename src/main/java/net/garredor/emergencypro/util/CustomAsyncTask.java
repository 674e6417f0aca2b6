/*
 * Runs a form POST on a worker thread and routes the reply. The URL comes in as the first execute
 * parameter and the form fields from argsMap. Only a non-empty reply whose parsed status is not
 * "0" reaches the listener; failures show as toasts on the given context instead.
 */
package net.garredor.emergencypro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.IOException;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.bean.ResponseStatusBean;

import org.apache.http.ParseException;
import org.json.JSONException;

public class CustomAsyncTask extends AsyncTask<String, Void, String>{
	private OnPostExecuteListener listener;
	private Context context;
	private Map<String, String> argsMap;
	private String msg;


	public CustomAsyncTask(Context context, OnPostExecuteListener listener, Map<String, String> argsMap, String msg) {
		super();
		this.listener = listener;
		this.context = context;
		this.argsMap = argsMap;
		this.msg = msg;
		print(this.msg);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Cancelling here, before the work is queued, means doInBackground never runs and
		// onCancelled is called in place of onPostExecute.
		if(!NetUtil.checkNet(context, true)){
			ToastUtil.showCustomToast(context, "请检查网络", Toast.LENGTH_SHORT);
			cancel(true);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			Log.e("CustomAsyncTask1", params[0]);
			// Parse and I/O errors are printed and leave result null, which onPostExecute treats
			// as a failed request.
			result = NetUtil.sendPostRequest(params[0], argsMap);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.e("CustomAsyncTask2", result);
		ResponseStatusBean statusBean = new ResponseStatusBean();
		try {
			if(TextUtils.isEmpty(result)){
				ToastUtil.showCustomToast(context, context.getString(R.string.request_failure), Toast.LENGTH_SHORT);
				return;
			}
			// A reply that is not valid status JSON shows the response-failure toast and stops
			// here.
			statusBean = DataParser.parseResponseStatus(result);
		} catch (JSONException | JsonSyntaxException e) {
			e.printStackTrace();
			ToastUtil.showCustomToast(context, context.getString(R.string.response_failure), Toast.LENGTH_SHORT);
			return;
		}
		
		if(result == null || statusBean == null){
			ToastUtil.showCustomToast(context, context.getString(R.string.request_failure), Toast.LENGTH_SHORT);
		}else{
			// Status "0" shows the server's own message; any other status, for example "1", passes
			// the raw reply text to the listener.
			if(statusBean.getSuccess().equals("0")){
				ToastUtil.showCustomToast(context, statusBean.getMessage(), Toast.LENGTH_SHORT);
			}else{
				listener.onPostExecute(result);
			}
		}	
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startTask(String... params){
		// From Honeycomb on, the task uses the thread pool executor, so several requests can run
		// at once instead of one after another.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}else{
			execute(params);
		}
	}
	
	private void print(String msg){
		System.out.println(msg);
	}
	
}
