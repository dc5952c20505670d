/*
 * Checks the registration form, sends the new user to the server on a background thread and
 * handles the reply on the UI thread. The register button validates the inputs in a fixed order,
 * fills a RegisterUser and starts a thread that turns the JSON reply into a Message carrying the
 * state code and token. On state 0 the handler saves the token and account, closes a waiting
 * LoginActivity through its static instance and opens LogoutActivity with tag 1.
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
import com.valbevan.vssmobile.entity.RegisterUser;
import com.valbevan.vssmobile.http.HttpCenter;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssviewer.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private UINavigationBar navigationBar;
	private EditText editUsername;
	private EditText editPassword;
	private EditText editConfirm;
	private EditText editEmail;
	private Button btnRegister;
	private LoginDBManager ldb;
	private Dialog dialog;
	/**
	 * Copied from the form on each click and read again by the handler when the reply arrives, so
	 * they hold the values from the latest click.
	 */
	private String username;
	private String password;
	private String con_password;
	private String email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		
		ldb = LoginDBManager.getInstance(this);

		navigationBar = (UINavigationBar) findViewById(R.id.navigation_activity_register);
		editUsername = (EditText) findViewById(R.id.edittext_loginname_activity_register);
		editPassword = (EditText) findViewById(R.id.edittext_password_activity_register);
		editConfirm = (EditText) findViewById(R.id.edittext_confirm_password_activity_register);
		editEmail = (EditText) findViewById(R.id.edittext_email_activity_register);
		btnRegister = (Button) findViewById(R.id.btn_register_activity_register);
		
		dialog = createDialog();
	
		navigationBar.getBtn_left().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				username = editUsername.getText().toString();
				password = editPassword.getText().toString();
				con_password = editConfirm.getText().toString();
				email = editEmail.getText().toString();
				//验证输入的正确性
				if(username.equals("") || password.equals("")) {
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.sync_username_null), Toast.LENGTH_SHORT).show();
				} else if(con_password.equals("")) {
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.sync_confirm_password_null), Toast.LENGTH_SHORT).show();				
				} else if(email.equals("")) {
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.sync_email_null), Toast.LENGTH_SHORT).show();					
				} else if(!password.equals(con_password)) {
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.sync_password_donot_match), Toast.LENGTH_SHORT).show();
				} else if(!isEmail(email)) {
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.toast_email_error), Toast.LENGTH_SHORT).show();
				} else {
					dialog.show();
					// Declared final so the background thread can capture it.
					final RegisterUser registerUser = new RegisterUser();
					registerUser.setEmail(email);
					registerUser.setLoginname(username);
					registerUser.setPassword(password);
					registerUser.setCaptcha("KAPTCHA_SESSION_KEY");
					new Thread(){
						public void run() {
							String result = HttpCenter.registerUser(registerUser);
							
							try {
								// Unparsable replies, or ones without token or state, are reported
								// as code 1 like a server error.
								JSONObject jsonObject = new JSONObject(result);
								String token = jsonObject.getString("token");
								int state = jsonObject.getInt("state");
								Message msg = new Message();
								msg.what = state;
								msg.obj = token;
								handler.sendMessage(msg);
								
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1);
							}
						}
					}.start();
				}
				
			}
		});
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismissed for every code; codes other than 0, 1, -1 and -2 show no message.
			dialog.dismiss();
			switch(msg.what) {
			case 0:
				String token = (String) msg.obj;
				Constants.token = token;
				ldb.updateAccount(username, password);
				// Null unless the user came here from LoginActivity's register button and has not
				// gone back to it since.
				if (LoginActivity.instance != null) {
					LoginActivity.instance.finish();
				}
				Intent intent = new Intent(RegisterActivity.this, LogoutActivity.class);
				// Tag 1 makes LogoutActivity show the register-success toast instead of the login
				// one.
				intent.putExtra("tag", 1);
				startActivity(intent);
				finish();
				break;
				
			case 1:
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
				break;
				
			case -1:
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.sync_username_exist), Toast.LENGTH_SHORT).show();
				break;
				
			case -2:
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.sync_verify_failed), Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	
	
	/**
	 * Same loading dialog as in LoginActivity, with the registering text.
	 */
	private Dialog createDialog() {
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View view = inflaterDl.inflate(R.layout.remind_dialog, null);
		
		TextView tvRemind = (TextView)view.findViewById(R.id.text_remind_dialog);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.dialog_layout);
		
		tvRemind.setText(getResources().getString(R.string.sync_registering));
		Dialog dialog = new Dialog(this, R.style.loading_dialog);
		dialog.setContentView(layout,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
				
		return dialog;
	}

	public boolean isEmail(String email) {
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}
}
