/*
 * Builds a JSON description of the running app and device plus the caller's appid, channel and
 * excode, sends it to a fixed exchange endpoint as a GET query, and reports the server's result
 * code and message to a listener. doCheck gathers device values through ZExChangeUtils and starts
 * a checkTask. The task's background thread calls sendCheck and hands the reply back through
 * publishProgress, so onCheckResp runs on the main thread. The one shared instance holds only the
 * latest listener, so a second doCheck before the first reply arrives sends both results to the
 * newer listener.
 */
package com.zm.exchange;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZExChange {
	private final String EXCHANGE_URL = "https://api.example:8099/pushapp/exchange";
	private final int CONN_TIMEOUT = 30*1000; //connection timeout is 30s
	private final int SO_TIMEOUT = 30*1000; //socket timeout is 30s
	
	private static ZExChange mInstance = null;
	public interface ZExChangeListener{
		public void onResult(int errcode, String errMsg);
	}
	ZExChangeListener mListener = null;
	protected ZExChange(){}
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static ZExChange getInstance(){
		if(mInstance==null){
			mInstance = new ZExChange();
		}
		return mInstance;
	}
	public void doCheck(Context context, String appid, String channel, String excode, ZExChangeListener listener){
		mListener = listener;
		String packagename = "";
		String imei = "";
		String imsi = "";
		String apkver = "";
		// With a null context, package, imei, imsi and apkver stay empty and are left out of the
		// JSON below.
		if(context!=null){
			packagename = context.getPackageName();
			imei = ZExChangeUtils.getInfo(context).getImei();
			imsi = ZExChangeUtils.getInfo(context).getImsi();
			apkver = ZExChangeUtils.getAppVersion(context);
		}
		JSONObject obj = new JSONObject();
		try {
			// Only non-empty values are added, so the server sees absent keys rather than empty
			// strings.
			if(!TextUtils.isEmpty(appid))
				obj.put("appid", appid);
			if(!TextUtils.isEmpty(channel))
				obj.put("channel", channel);
			if(!TextUtils.isEmpty(excode))
				obj.put("excode", excode);
			if(!TextUtils.isEmpty(apkver))
				obj.put("apkver", apkver);
			if(!TextUtils.isEmpty(packagename))
				obj.put("package", packagename);
			if(!TextUtils.isEmpty(imei))
				obj.put("imei", imei);
			if(!TextUtils.isEmpty(imsi))
				obj.put("imsi", imsi);
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkTask task = new checkTask();
		Log.i("exchange", obj.toString());
		// execute returns at once; the listener is called later on the main thread.
		task.execute(obj.toString());
	}
	private String sendCheck(String info){
		// Default reply, kept when info is empty, the request throws, or the status is not 200;
		// onCheckResp then reports code -1 with this text as the message.
		String strResult = "{\"result\":-1,\"awardobj\":\"excheck failed\"}";
		if(!TextUtils.isEmpty(info)){
			try{
				HttpClient httpclient = new DefaultHttpClient();
				String strurl = EXCHANGE_URL+"?action=excode&content=" + info;
				// Braces become brackets, and spaces and double quotes are percent-encoded so the
				// raw JSON fits in the query string; other characters pass unchanged. Example:
				// {"appid":"a b"} becomes [%22appid%22:%22a%20b%22].
				strurl = strurl.replace('{', '['); //替换{}为[]
				strurl = strurl.replace('}', ']');
				strurl = strurl.replaceAll(" ", "%20");
				strurl = strurl.replaceAll("\"", "%22");
				HttpGet httpget = new HttpGet(strurl);
				HttpParams httpParameters = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT)	; 
				HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT); 
				// With redirects off, a 3xx reply counts as a non-200 status and the default
				// failure string is returned.
				HttpClientParams.setRedirecting(httpParameters, false);
				httpget.setHeader("Content-Type","application/x-www-form-urlencoded");
				httpget.setHeader("Charset", "UTF-8");
				HttpResponse response = httpclient.execute(httpget);
				
				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {// 200
					strResult = EntityUtils.toString(response.getEntity());
				} 
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return strResult;
	}
	public class checkTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The result goes out through progress rather than the return value, and
			// onProgressUpdate runs on the main thread.
			String result = sendCheck(params[0]);//do in this thread
			this.publishProgress(result);//send to main thread
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {//updateUI in main thread
			if(values!=null)
				onCheckResp(values[0]);
		}
	}
	/**
	 * code stays -1 when "result" is missing or parsing fails. The message prefers awardobj over
	 * errMsg and is empty if neither is present. The listener is called even after a parse
	 * failure.
	 */
	private void onCheckResp(String resp){
		int code = -1;
		String msg = "";
		if(!TextUtils.isEmpty(resp)){
			try {
				JSONObject obj = new JSONObject(resp);
				if(obj!=null){
					if(obj.has("result"))
						code = obj.getInt("result");
					if(obj.has("awardobj"))
						msg = obj.getString("awardobj");
					else if(obj.has("errMsg"))
						msg = obj.getString("errMsg");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(mListener!=null)
			mListener.onResult(code, msg);
	}
}
