/*
 * Shows the logged-in account name and lets the user log out, which clears the token and returns
 * to LoginActivity with tag 1.
 */
package com.valbevan.vssmobile.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.db.LoginDBManager;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssviewer.R;

public class LogoutActivity extends Activity {

	private UINavigationBar navigationBar;
	private TextView tvAccount;
	private Button btnLogout;
	private LoginDBManager ldb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logout);
		
		ldb = LoginDBManager.getInstance(this);
		// The first element of the returned account array is the name shown below.
		String[] account = ldb.getAccount(1);
		
		tvAccount = (TextView) findViewById(R.id.account_activity_logout);
		tvAccount.setText(getResources().getString(R.string.sync_loginname) + ": "
				+ account[0]);
		navigationBar = (UINavigationBar) findViewById(R.id.navigation_activity_logout);
		btnLogout = (Button) findViewById(R.id.logout_activity_logout);
		
		navigationBar.getBtn_left().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnLogout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the shared token ends the session for code that reads Constants.token;
				// the stored account is not touched here.
				Constants.token = "";
				Intent intent = new Intent(LogoutActivity.this, LoginActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent); 
				finish();
			}
		});
		
		// Tag 0 comes from LoginActivity and tag 1 from RegisterActivity; a missing extra also
		// counts as 0 and shows the login-success toast.
		int tag = this.getIntent().getIntExtra("tag", 0);
		if(tag == 0) {
			Toast.makeText(this, getResources().getString(R.string.sync_login_success), Toast.LENGTH_SHORT).show();
		} else if(tag == 1) {
			Toast.makeText(this, getResources().getString(R.string.sync_register_success), Toast.LENGTH_SHORT).show();
		}
	}
}
