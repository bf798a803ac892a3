/*
 * Reads a server address, username and password from the form, posts them to "login" through
 * HttpApi, and turns the JSON reply into either a toast or a signed-in session. On a reply whose
 * "success" is true it builds a UserInfo with the returned api_token, hands it to HttpApi, and
 * starts MainActivity for a result with request code 1. Refusals and transport failures only
 * toast, so the filled-in form stays for another try. The click listener and the reply handler are
 * instance fields, so a click only needs onCreate to have bound the three text fields.
 */
package velmetia.demo.activity_fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import velmetia.demo.HttpApi;
import velmetia.demo.R;
import velmetia.demo.db.UserInfo;

import zuo.biao.library.base.BaseActivity;

/**
 * The app's start: signs in to the shop's server, then opens MainActivity. MainActivity's
 * logout finishes it with result 1, and this form shows again.
 */
public class LoginActivity extends BaseActivity {

	private EditText serverUrlText;
	private EditText usernameText;
	private EditText passwordText;

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initData() {

	}

	@Override
	public void initEvent() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		serverUrlText = findViewById(R.id.server_url);
		usernameText = findViewById(R.id.username);
		passwordText = findViewById(R.id.password);
		Button loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(loginListener);
	}

	/**
	 * The listener reads loginHandler only when clicked, by which time every field initializer has
	 * run, so declaring it first is harmless.
	 */
	View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Set on every click, so a corrected address takes effect on the next try.
			HttpApi.setBaseUrl(serverUrlText.getText().toString().trim());
			RequestParams params = new RequestParams();
			params.put("username", usernameText.getText().toString());
			params.put("password", passwordText.getText().toString());
			HttpApi.post("login", params, loginHandler);
		}
	};

	private JsonHttpResponseHandler loginHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// optBoolean gives false for a missing or non-boolean "success", so a malformed reply
			// counts as a refusal.
			if (!response.optBoolean("success")) {
				Toast.makeText(LoginActivity.this, "Login failed", Toast.LENGTH_LONG).show();
				return;
			}
			UserInfo userInfo = new UserInfo();
			// Trimmed the same way as the base URL, so the stored address matches the one the
			// request went to.
			userInfo.setServerUrl(serverUrlText.getText().toString().trim());
			userInfo.setUsername(usernameText.getText().toString());
			userInfo.setPassword(passwordText.getText().toString());
			// optString gives an empty token if the reply lacks "api_token".
			userInfo.setToken(response.optString("api_token"));
			HttpApi.setUserInfo(userInfo);
			startActivityForResult(new Intent(LoginActivity.this, MainActivity.class), 1);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			// Used when the error body parses as JSON.
			Toast.makeText(LoginActivity.this, "Login failed, please retry", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
			// Used when there is no JSON body, as when the server can't be reached; the message
			// matches the other failure.
			Toast.makeText(LoginActivity.this, "Login failed, please retry", Toast.LENGTH_LONG).show();
		}
	};
}
