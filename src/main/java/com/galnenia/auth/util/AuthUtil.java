/*
 * Sends HTTP GET and POST requests with a user agent built from the system agent, the stored
 * package name and a fixed SDK marker. Both request methods concatenate packageName into that
 * agent, so setPackageName must run first; while it is still null, concat throws and the request
 * takes the error path. GET keeps only the first line of a 200 response, while POST reads the
 * whole body and parses it as JSON. On a non-200 status or any exception, both methods pause for
 * two seconds in waitforServer and then return the empty string or null.
 */
package com.galnenia.auth.util;

import android.util.Log;

import com.galnenia.auth.GalneniaAccount;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AuthUtil {

	/**
	 * Read by both request methods when they build the user agent, and it stays null until
	 * setPackageName is called.
	 */
	private static String packageName = null;

	/* 指定されたログをデバッグ出力する */
	public static void DebugOutput(String message){
		// Logs only when the account singleton has debug output switched on.
		if(GalneniaAccount.getInstance().debugOutput == true){
			Log.d("GalneniaAccount", message);
		}
	}
	
	public static void setPackageName(String packageName){
		AuthUtil.packageName = packageName;
	}
	
	/* HTTPサーバに対してGETメソッドでアクセスする */
	public static String httpGet(String url) {
		return httpGet(url, "none");
	}

	/**
	 * The tag is appended to the user agent, and a null tag becomes empty; the result is the empty
	 * string, never null, whenever no line is read.
	 */
	public static String httpGet(String url, String tag) {
		DebugOutput("httpGet="+url);
		String body = "";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpParams httpparam = httpClient.getParams();
			if(tag == null) {
				tag = "";
			}
			// For package p and tag t, the agent ends with ";package:p;sdk:2.4.1;tag:t".
			String useragent = 
				System.getProperty("http.agent")
				.concat(";package:").concat(packageName)
				.concat(";sdk:").concat("2.4.1")
				.concat(";tag:").concat(tag        );
			httpparam.setParameter("http.useragent", useragent);
			// Five seconds each, first to connect and then to wait for data on the socket.
			HttpConnectionParams.setConnectionTimeout(httpparam, 5000);
			HttpConnectionParams.setSoTimeout(httpparam, 5000);
			
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(url));
			
			HttpResponse httpResponse = httpClient.execute(httpGet);

			if(httpResponse.getStatusLine().getStatusCode() == 200){
				InputStream ins = httpResponse.getEntity().getContent();
				BufferedReader bin = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
				try{
					// 先頭の1行のみを結果とする
					String line = bin.readLine();
					DebugOutput("httpGetResult="+line);
					// An empty body makes readLine return null, and the empty string is kept.
					if(line != null) body = line;
				} finally {
					ins.close();
	                bin.close();
				}

			}
			else{
				DebugOutput("httpGet Error:"+url+","+httpResponse.getStatusLine().getStatusCode());
				// The caller receives the empty body only after the two second pause.
				waitforServer();
			}
		} catch (Exception e) {
			if(GalneniaAccount.getInstance().debugOutput == true){
				e.printStackTrace();
			}
			DebugOutput("httpGet Exception:"+url+e);
			waitforServer();
		} finally{
			// Each call makes its own client, and shutting down its manager here releases the
			// connection on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * HTTPサーバに対してPOSTメソッドでアクセスする
	 */
	@SuppressWarnings("unused")
	public static JSONObject httpPost(String url, String param) {
		DebugOutput("uri="+url);
		DebugOutput("post="+param);

		JSONObject jObject = null;

		HttpURLConnection con = null;
		try {
			URL urlo = new URL(url); // url作成

			con = (HttpURLConnection) urlo.openConnection(); // 接続をopen

			// 以下、送信処理
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			// Same agent as httpGet, but without the tag part.
			String useragent = 
					System.getProperty("http.agent")
					.concat(";package:").concat(packageName)
					.concat(";sdk:").concat("2.4.1");
			con.setRequestProperty("User-Agent", useragent);

			DebugOutput("UserAgent Write:"+con.getRequestProperties().get("User-Agent").toString());

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					con.getOutputStream())); // OutputStreamをopen
			bw.write(param); // 送信
			// Flushing sends the parameter bytes before getResponseCode reads the reply.
			bw.flush();

			if (con.getResponseCode() == 200) {
				// With no charset given, the reply is decoded in the platform default charset.
				InputStreamReader isr = new InputStreamReader(con
						.getInputStream()); // 要求先の結果を得る
				BufferedReader br = new BufferedReader(isr); // 結果をBufferedReaderで読む
				// 以下、読み込み処理
				String line = "";
				String json = "";
				// Lines are joined with no separator, which JSON parsing tolerates because
				// newlines count only as whitespace.
				while ((line = br.readLine()) != null){
					json += line;
				}

				DebugOutput("json="+json);

				// A body that is not a JSON object throws here and is caught below, so the method
				// returns null.
				jObject = new JSONObject(json);
			} else {
				DebugOutput("httpPost Error:"+url+","+param+","+con.getResponseCode());
				waitforServer();
			}
		} catch (Exception e) {
			if(GalneniaAccount.getInstance().debugOutput == true){
				e.printStackTrace();
			}
			// Any failure, including a null packageName, ends here, and null is returned after the
			// pause.
			waitforServer();
		}
		finally{
			if(con != null){
				con.disconnect();
				con = null;
			}
		}
		return jObject;
	}
	
	/**
	 * Blocks the calling thread for two seconds; an interrupt ends the wait early and is only
	 * printed when debugging is on.
	 */
	public static void waitforServer() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			if(GalneniaAccount.getInstance().debugOutput == true){
				e.printStackTrace();
			}
		}
	}

}
