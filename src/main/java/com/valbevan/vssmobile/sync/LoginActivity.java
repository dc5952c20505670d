/*
 * Sends a login name and password to the server on a background thread and handles the reply on
 * the UI thread. The login button copies the inputs into fields, shows a loading dialog and starts
 * a thread that turns the JSON reply into a Message whose what is the state code and whose obj is
 * the token. The handler dismisses the dialog and, on state 0, stores the account, keeps the token
 * in Constants and moves to LogoutActivity.
 */
package com.valbevan.vssmobile.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.db.LoginDBManager;
import com.valbevan.vssmobile.http.HttpCenter;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private UINavigationBar navigationBar;
	private Button btnLogin;
	private Button btnRegister;
	private EditText editLoginname;
	private EditText editPassword;
	private LoginDBManager ldb;
	private Dialog dialog;
	/**
	 * Read by the handler after the thread finishes, so they are set before the thread starts; the
	 * text boxes are not read again.
	 */
	private String loginname = "";
	private String password = "";
	/**
	 * Non-null only while RegisterActivity was opened from here and this screen has not resumed
	 * since; onResume and onDestroy clear it.
	 */
	public static LoginActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		
		ldb = LoginDBManager.getInstance(this);
		
		navigationBar = (UINavigationBar) findViewById(R.id.navigation_activity_login);
		editLoginname = (EditText) findViewById(R.id.loginname_activity_login);
		editPassword = (EditText) findViewById(R.id.password_activity_login);
		btnLogin = (Button) findViewById(R.id.login_activity_login);
		btnRegister = (Button) findViewById(R.id.register_activity_login);
		
		dialog = createDialog();
		
		navigationBar.getBtn_left().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnLogin.setOnClickListener(onClick);
		btnRegister.setOnClickListener(onClick);
		
		// A tag of 1 means the user has just logged out; a missing extra defaults to 0 and shows
		// nothing.
		int tag = this.getIntent().getIntExtra("tag", 0);
		if(tag == 1) {
			Toast.makeText(this, getResources().getString(R.string.sync_logout_success), Toast.LENGTH_SHORT).show();
		}
	}

	private OnClickListener onClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.login_activity_login:
				loginname = editLoginname.getText().toString();
				password = editPassword.getText().toString();
				dialog.show();
				new Thread(){
					public void run() {
						String resultsString = HttpCenter.login(loginname, password);
						try {
							// A reply that is not JSON, or lacks token or state, lands in the
							// catch and is reported as code 1, the same as a server error.
							JSONObject jsonObject = new JSONObject(resultsString);
							String token = jsonObject.getString("token");
							int state = jsonObject.getInt("state");
							Message msg = new Message();
							msg.what = state;
							msg.obj = token;
							// The handler was created with the activity on the main thread, so
							// handleMessage runs there and can touch views.
							handler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					}
				}.start();
				break;
				
			case R.id.register_activity_login:
				// Lets RegisterActivity finish this screen once registration succeeds.
				LoginActivity.instance = LoginActivity.this;
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				break;
			}
		}
		
	};
	
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every code, including ones the switch does not handle,
			// which then show no message.
			dialog.dismiss();
			switch(msg.what) {			
			case 0:
				// Example: a reply with state 0 and token t saves the typed name and password
				// locally, keeps t in Constants.token and opens LogoutActivity with tag 0, which
				// shows the login-success toast.
				ldb.updateAccount(loginname, password);
				String token = (String) msg.obj;
				Constants.token = token;
				Intent intent = new Intent(LoginActivity.this, LogoutActivity.class);
				intent.putExtra("tag", 0);
				startActivity(intent);
				finish();
				break;
				
			case 1:
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
				break;
				
			case -1:
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.sync_password_error), Toast.LENGTH_SHORT).show();
				break;
				
			case -2:
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.sync_loginname_error), Toast.LENGTH_SHORT).show();
				break;
				
			case -3:
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.sync_unknown_error), Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back here from RegisterActivity ends the window in which that screen may finish
		// this one.
		instance = null;
	}


	/**
	 * Builds the loading dialog from remind_dialog, using only its inner dialog_layout stretched
	 * to fill, with the logging-in text.
	 */
	private Dialog createDialog() {
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View view = inflaterDl.inflate(R.layout.remind_dialog, null);
		
		TextView tvRemind = (TextView)view.findViewById(R.id.text_remind_dialog);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.dialog_layout);
		
		tvRemind.setText(getResources().getString(R.string.sync_logining));
		Dialog dialog = new Dialog(this, R.style.loading_dialog);
		dialog.setContentView(layout,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
				
		return dialog;
	}
}
