/*
 * Handles sign-in: both fields must be non-blank, then the credentials are checked either locally
 * against configured constants or by the server, depending on
 * AppConfiguration.LOGIN_BY_HSEQREPORTS. In the server path, LoadThread builds a form-encoded POST
 * on a worker thread and reports back through mHandler with a result code in msg.what. On success
 * both paths store the LOGIN flag through the inherited sph, open MasterActivity and finish this
 * activity. The progress dialog exists only in the server path and is dismissed by the handler.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseHSEQActivity implements OnClickListener {

	/**
	 * Read on the UI thread and also from LoadThread's worker thread when the request is built.
	 */
	private EditText passwordET, usernameET;
	/**
	 * Created in next() only when logging in through the server; the handler dismisses it only if
	 * it was created.
	 */
	private AlertDialog mProgressDialog;	//进度条提示框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.b_next).setOnClickListener(this);
		passwordET = (EditText) findViewById(R.id.et_password);
		usernameET = (EditText) findViewById(R.id.et_username);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.b_next:
			// The text is trimmed, so a whitespace-only value counts as empty; a blank username
			// and a blank password show the same toast.
			if (usernameET.getText().toString().trim().length() == 0) {
				Toast.makeText(LoginActivity.this,
						R.string.login_bad_credentials, Toast.LENGTH_SHORT)
						.show();
			} else if (passwordET.getText().toString().trim().length() == 0) {
				Toast.makeText(LoginActivity.this,
						R.string.login_bad_credentials, Toast.LENGTH_SHORT)
						.show();
			} else {
				next();
			}
			break;
		}

	}

	// 对字符串进行MD5加密
	private static String MD52(String plainText) {
		// Hex-encodes the MD5 digest of the default-charset bytes: 16 bytes become 32 lowercase
		// hex chars, e.g. byte -1 gives 255 and then "ff", and byte 10 gives "0a". If MD5 is
		// unavailable, buf is still empty and "" is returned.
		StringBuffer buf = new StringBuffer("");
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Java bytes are signed, so adding 256 maps -128..-1 to 128..255.
				if (i < 0)
					i += 256;
				// Values below 16 produce a single hex digit, so the leading zero keeps every byte
				// at two characters.
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

			// 32位加密
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {

		}
		return buf.toString();
	}

	// 描述JSON,details
	private String getDescriptionJson() {
		// Sent as the "description" parameter; devicename and isp are always empty, and the JSON
		// is written in pretty (formatted) form.
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_name", AppConfiguration.APP_NAME);
		map.put("client_name", AppConfiguration.CUSTOMER_NAME);
		map.put("version", Utils.getAppVersionString(this));
		map.put("unioncode", new DeviceUuidFactory(this).getDeviceUuid().toString());
		map.put("osversion", Build.VERSION.RELEASE);
		map.put("model", Build.BRAND + " " + Build.MODEL);
		map.put("devicename", "");
		// Any network other than Wi-Fi is reported as "Other".
		map.put("nettype", (Utils.isWifiNetworkAvailable(this) ? "Wifi"
				: "Other"));
		map.put("isp", "");
		return JSON.toJSONString(map, true);
	}

	//点击“登陆”Button后，启动提交
	private void next() {
		// The keyboard is hidden and focus cleared before either path runs, so the dialog or the
		// next screen is not covered.
		hideKeyboard();
		usernameET.clearFocus();
		passwordET.clearFocus();

		if (AppConfiguration.LOGIN_BY_HSEQREPORTS) {
			//启动进度条提示
			mProgressDialog = CommonUtil.loadProgressDialog(this, "");
			mProgressDialog.show();

			//启动提交线程
			new Thread(new LoadThread()).start();
		} else {
			// Local mode: the trimmed inputs must both equal the configured username and password
			// exactly, case included.
			if (usernameET.getText().toString().trim().equals(AppConfiguration.LOGIN_USERNAME)
					&& passwordET.getText().toString().trim().equals(AppConfiguration.LOGIN_PASSWORD)) {
				//隐藏键盘
				View view = getWindow()
						.peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger
							.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				// The flag is committed before MasterActivity starts, so it is already stored when
				// the next screen opens.
				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
				sph.commit();
				Intent intent = new Intent(LoginActivity.this,
						MasterActivity.class);
				// CLEAR_TOP together with finish() keeps the login screen out of the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				LoginActivity.this.finish();
			} else {
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.login_bad_credentials),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//提交数据的线程
	private class LoadThread implements Runnable {

		public void run() {
			// msg.what ends as 1 for accepted, 0 for rejected by the server, or 2 for any
			// exception, such as a network failure, a parse error or a null response.
			Message msg = new Message();
			try {
				StringBuffer paramsBuf = new StringBuffer();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
				params.add(new BasicNameValuePair("os", "Android"));
				params.add(new BasicNameValuePair("app_user", usernameET
						.getText().toString().trim()));
				// The password is sent as the MD5 hex of the trimmed text, never as plain text.
				params.add(new BasicNameValuePair("app_password", MD52(
						passwordET.getText().toString().trim())));
				params.add(new BasicNameValuePair("description",
						getDescriptionJson()));
				// Joins the pairs as name=value with "&" between them. Only values are
				// URL-encoded, e.g. app_user "a b" becomes "app_user=a+b".
				for (int i = 0; i < params.size(); i++) {
					NameValuePair pair = params.get(i);
					if (i != 0)
						paramsBuf.append("&");
					paramsBuf.append(pair.getName());
					paramsBuf.append("=");
					paramsBuf.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				HttpsURLConnectionHelper httpClient = new HttpsURLConnectionHelper();
				String result = httpClient.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login", (paramsBuf.toString()));

				Log.d("submit", result);
				Gson gson = new Gson();
				// Gson returns null for a null input, so a missing body fails at the ret check
				// below and ends up as code 2.
				ReturnModel returnJSON = gson.fromJson(result, ReturnModel.class);

				// Success requires both ret "ok" and code "0"; any other combination counts as bad
				// credentials.
				if (returnJSON.getRet().equals("ok")
						&& returnJSON.getCode().equals("0")) {
					msg.what = 1;// 成功
				} else {
					msg.what = 0;
				}
			} catch (Exception e) {// 失败
				msg.what = 2;
			}
			// Hands the result to mHandler, so UI work happens on the handler's thread rather than
			// the worker.
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				//隐藏键盘
				View view = LoginActivity.this.getWindow()
						.peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger
							.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
				sph.commit();
				Intent intent = new Intent(LoginActivity.this,
						MasterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				// finish
				LoginActivity.this.finish();
			} else if (msg.what == 0) {
				Toast.makeText(
						LoginActivity.this,
						getResources().getString(R.string.login_bad_credentials),
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 2) {
				Toast.makeText(LoginActivity.this, R.string.noInternet,
						Toast.LENGTH_LONG).show();
			}
			// Runs for every code, so the spinner is closed whether the login succeeded, was
			// rejected or failed.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}
	};

}
