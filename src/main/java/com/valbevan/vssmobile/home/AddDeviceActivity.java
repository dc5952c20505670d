/*
 * Lets the user describe a new device in one of three forms (P2P by id, LAN by IP address and
 * port, or by domain and port), checks it through Zlvss, and saves it. onCreate binds the views,
 * prefills names, user names and ports, and sets P2P mode; the switch links swap the visible form
 * and record the mode in m_deviceType. The navigation button tagged 2 runs verifyAddDevice, which
 * validates fields, rejects duplicates against the stored list and hands the record to a worker
 * thread. The thread posts its result code to addDeviceHandler, which shows an error or stores the
 * device and closes the screen. A scanned code fills the P2P id and password through
 * onActivityResult and parsecode.
 */
package com.valbevan.vssmobile.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssviewer.R;
import com.zbar.lib.CaptureActivity;

public class AddDeviceActivity extends Activity{
	
	/**
	 * Type codes stored in DeviceInfo.isP2P and, parsed to int, held in m_deviceType: "1" for P2P
	 * by id, "0" for LAN by address, "2" for domain.
	 */
	private static final String ZL_DEVICE_TYPE_P2P = "1";
	private static final String ZL_DEVICE_TYPE_LAN = "0";
	private static final String ZL_DEVICE_TYPE_DO = "2";
	
	
	private Zlvss m_zlvss = null;
	private ClickOnListener m_clickOnListener = null;
	private SwitchTypeClickOnListener m_switchtypeClickOnListener = null;
	private UINavigationBar m_navigationBar = null;
	private View m_hideView = null;
	/**
	 * Current form mode as a parsed type code; onCreate sets it to P2P, only
	 * SwitchTypeClickOnListener changes it, and verifyAddDevice reads it to pick which fields to
	 * collect.
	 */
	private int m_deviceType = -1;
	
	ProgressDialog m_dialog = null;

	private View m_p2pView = null;		
	private View m_p2pToIpView = null;
	private View m_p2pToDomainView = null;
	private EditText m_p2pDevNameEditText = null;
	private EditText m_p2pDevUUIDEditText = null;
	private EditText m_p2pPasswdEditText = null;
	private ImageButton m_scan2codeButton = null;
	
	private View m_ipView = null;	
	private View m_ipToP2pView = null;
	private View m_ipToDomainView = null;
	private EditText m_ipDevNameEditText = null;
	private EditText m_ipIpaddrEditText = null;
	private EditText m_ipPortEditText = null;
	private EditText m_ipUserNameEditText = null;
	private EditText m_ipPasswdEditText = null;
	
	private View m_domainView = null;	
	private View m_domainToP2pView = null;
	private View m_domainToIpView = null;
	private EditText m_doDevNameEditText = null;
	private EditText m_doDomainEditText = null;
	private EditText m_doPortEditText = null;
	private EditText m_doUserNameEditText = null;
	private EditText m_doPasswdEditText = null;
	
	/*Used to add device into db if valid*/
	DeviceInfo m_addDeviceInfo = null;
	
	/**
	 * Created as a field while the activity is built on the UI thread, so handleMessage runs there
	 * even though the worker thread sends the message; msg.what carries the code from
	 * devmanager_addDevice_deviceInfo.
	 */
	private Handler addDeviceHandler = new Handler(){
		public void handleMessage(Message msg){
			// Dismissed first because verifyAddDevice shows m_dialog just before starting the
			// thread, so every result code closes it.
			m_dialog.dismiss();
			int state = msg.what;
			// Codes -1 through -12 share alertMsg5 and -21 to -24 each get their own alert; 0, -13
			// to -20 and anything below -24 only close the dialog.
			if(state<0 && state>=-11)
			{
				Log.d("VssMobile", "网络连接失败");
				AddDeviceActivity.this.showAlertDialog(R.string.alertMsg5);
			}
			else if(state==-12)
			{
				Log.d("VssMobile", "登录超时");
				AddDeviceActivity.this.showAlertDialog(R.string.alertMsg5);
			}
			else if (state==-21) 
			{
				Log.d("VssMobile", "密码错误");
				AddDeviceActivity.this.showAlertDialog(R.string.alertMsg14);
				
			}
			else if (state==-22) 
			{
				Log.d("VssMobile", "设备锁定");
				AddDeviceActivity.this.showAlertDialog(R.string.alertMsg15);
				
			}
			else if (state==-23) 
			{
				Log.d("VssMobile", "账号不存在");
				AddDeviceActivity.this.showAlertDialog(R.string.alertMsg36);
			}
			else if (state==-24) 
			{
				Log.d("VssMobile", "账号已登录");
				AddDeviceActivity.this.showAlertDialog(R.string.alertMsg37);
			}
			else if(state>0 && m_addDeviceInfo!=null)
			{
				// A positive code counts as success and becomes the channel count, e.g. 4 is
				// stored as nChnNum "4", with online set to "1".
				m_addDeviceInfo.setOnline("1");
				m_addDeviceInfo.setnChnNum(String.valueOf(state));
				// Saved only after the check succeeds, then the home list is refreshed before this
				// screen closes so the new device shows there.
				DeviceInfoDBManager.addItem(m_addDeviceInfo);
				Common.getInstance().getDevicesListLayout().pullToRefreshListView();
				AddDeviceActivity.this.finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_zlvss = Zlvss.getInstance();

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_adddevice);		
		
		m_clickOnListener = new ClickOnListener();
		m_switchtypeClickOnListener = new SwitchTypeClickOnListener();
		
		// Matches the mode to P2P at start, since verifyAddDevice can run before any switch link
		// is tapped.
		m_deviceType = Integer.valueOf(ZL_DEVICE_TYPE_P2P);
		
		m_navigationBar = (UINavigationBar)findViewById(R.id.navigation_adddevice);
		m_hideView = findViewById(R.id.home_adddevice_hide_layout);		
		
		m_p2pView = findViewById(R.id.home_adddeivce_p2p_layout);
		m_p2pToIpView = findViewById(R.id.home_adddevice_p2ptoip);
		m_p2pToDomainView = findViewById(R.id.home_adddevice_p2ptodomain);
		m_p2pDevNameEditText = (EditText)findViewById(R.id.home_adddevice_p2p_devname);
		m_p2pDevUUIDEditText = (EditText)findViewById(R.id.home_adddevice_p2p_devuuid);
		m_p2pPasswdEditText = (EditText)findViewById(R.id.home_adddevice_p2p_passwd);
		m_scan2codeButton = (ImageButton)findViewById(R.id.home_adddevice_p2p_2code);
		
		m_ipView = findViewById(R.id.home_adddeivce_ip_layout);
		m_ipToP2pView = findViewById(R.id.home_adddevice_iptop2p);
		m_ipToDomainView = findViewById(R.id.home_adddevice_iptodomain);
		m_ipDevNameEditText = (EditText)findViewById(R.id.home_adddevice_ip_devname);
		m_ipIpaddrEditText = (EditText)findViewById(R.id.home_adddevice_ip_ipaddr);
		m_ipPortEditText = (EditText)findViewById(R.id.home_adddevice_ip_port);
		m_ipUserNameEditText = (EditText)findViewById(R.id.home_adddevice_ip_username);
		m_ipPasswdEditText = (EditText)findViewById(R.id.home_adddevice_ip_passwd);
		
		m_domainView = findViewById(R.id.home_adddevice_domain_layout);
		m_domainToP2pView = findViewById(R.id.home_adddevice_domaintop2p);
		m_domainToIpView = findViewById(R.id.home_adddevice_domaintoip);
		m_doDevNameEditText = (EditText)findViewById(R.id.home_adddevice_domain_devname);
		m_doDomainEditText = (EditText)findViewById(R.id.home_adddevice_domain_domain);
		m_doPortEditText = (EditText)findViewById(R.id.home_adddevice_domain_port);
		m_doUserNameEditText = (EditText)findViewById(R.id.home_adddevice_domain_username);
		m_doPasswdEditText = (EditText)findViewById(R.id.home_adddevice_domain_passwd);
		
		m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
		m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());
		
		m_hideView.setOnClickListener(m_clickOnListener);
		m_scan2codeButton.setOnClickListener(m_clickOnListener);
		
		m_p2pToIpView.setOnClickListener(m_switchtypeClickOnListener);
		m_p2pToDomainView.setOnClickListener(m_switchtypeClickOnListener);
		m_ipToP2pView.setOnClickListener(m_switchtypeClickOnListener);
		m_ipToDomainView.setOnClickListener(m_switchtypeClickOnListener);
		m_domainToP2pView.setOnClickListener(m_switchtypeClickOnListener);
		m_domainToIpView.setOnClickListener(m_switchtypeClickOnListener);
		
		// The default name comes from the most recent stored record's djLsh: "0" gives "Device
		// 01", and "7" gives "Device 08" through %02d; the same name goes into all three forms.
		DeviceInfo devInfo = DeviceInfoDBManager.getRecentItem();
		String devname = null;
		if(Integer.valueOf(devInfo.getDjLsh())==0)
			devname = "Device 01";
		else 
			devname = String.format("Device %02d", Integer.valueOf(devInfo.getDjLsh())+1);
		m_p2pDevNameEditText.setText(devname);
		m_ipDevNameEditText.setText(devname);
		m_doDevNameEditText.setText(devname);
		
		// The IP and domain forms start with user "admin" and port "8000"; the P2P form has
		// neither field and gets a fixed user name in verifyAddDevice.
		m_ipUserNameEditText.setText("admin");
		m_doUserNameEditText.setText("admin");
		
		m_ipPortEditText.setText("8000");
		m_doPortEditText.setText("8000");
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one the scan button passes to startActivityForResult; the scanner
		// returns its text in the "result" extra.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				String[] infos = parsecode(scanResult);
				// Only the first two parsed values are used, filling the P2P id and password; a
				// null from parsecode shows the codeError toast instead.
				if (infos != null && infos.length >= 2)
				{
					m_p2pDevUUIDEditText.setText(infos[0]);
					m_p2pPasswdEditText.setText(infos[1]);
				}
				else {
					Toast toast = Toast.makeText(this, R.string.codeError,
							Toast.LENGTH_LONG);
					toast.setMargin(0, 0.07f);
					toast.show();

				}

			}
			break;
		}
	}
	
	private class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Buttons are told apart by their tag, not their id: tag 1 closes the screen without
			// saving, tag 2 starts verification.
			switch(Integer.parseInt(v.getTag().toString())) {
			case 1:
				AddDeviceActivity.this.finish();
				break;
			case 2:
				AddDeviceActivity.this.verifyAddDevice();
				break;
			}
		}
	}
	
	private class ClickOnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.home_adddevice_hide_layout:
				{
					// Tapping the background layout hides the keyboard of the focused field.
					InputMethodManager imm = (InputMethodManager)AddDeviceActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
				}			
				break;
			case R.id.home_adddevice_p2p_2code:
				{
					Intent intent = new Intent();
					intent.setClass(AddDeviceActivity.this, CaptureActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The scan result comes back in onActivityResult under the same request code
					// 1.
					startActivityForResult(intent, 1);
				}	
				break;
			}
		}
	}
	
	private class SwitchTypeClickOnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each link shows one form and hides the other two, keeping m_deviceType in step with
			// the visible form; two links lead to each mode.
			switch(v.getId()) 
			{
			case R.id.home_adddevice_iptop2p:
			case R.id.home_adddevice_domaintop2p:
				{
					m_p2pView.setVisibility(View.VISIBLE);
					m_ipView.setVisibility(View.INVISIBLE);
					m_domainView.setVisibility(View.INVISIBLE);
					m_deviceType = Integer.valueOf(ZL_DEVICE_TYPE_P2P);
				}
				break;
			case R.id.home_adddevice_p2ptodomain:
			case R.id.home_adddevice_iptodomain:
				{
					m_p2pView.setVisibility(View.INVISIBLE);
					m_ipView.setVisibility(View.INVISIBLE);
					m_domainView.setVisibility(View.VISIBLE);
					m_deviceType = Integer.valueOf(ZL_DEVICE_TYPE_DO);
				}
				break;
			case R.id.home_adddevice_p2ptoip:
			case R.id.home_adddevice_domaintoip:
				{
					m_p2pView.setVisibility(View.INVISIBLE);
					m_ipView.setVisibility(View.VISIBLE);
					m_domainView.setVisibility(View.INVISIBLE);
					m_deviceType = Integer.valueOf(ZL_DEVICE_TYPE_LAN);
				}
				break;
			}
		}

		
	}
	
	/**
	 * Builds a DeviceInfo for the current mode from the no-argument constructor, so unused fields
	 * stay "", then rejects empty required fields and duplicates before handing the record to a
	 * worker thread.
	 */
	private void verifyAddDevice()
	{
		DeviceInfo devInfo = null;
		if(m_deviceType==Integer.valueOf(ZL_DEVICE_TYPE_P2P))
		{
			// Name and id are required here; the password may be empty.
			if(m_p2pDevNameEditText.getText().toString().equals("") || m_p2pDevUUIDEditText.getText().toString().equals(""))
			{
				Toast.makeText(AddDeviceActivity.this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
				return;
			}
			devInfo = new DeviceInfo();
			devInfo.setIsP2P(ZL_DEVICE_TYPE_P2P);
			devInfo.setDevname(m_p2pDevNameEditText.getText().toString());
			devInfo.setUuid(m_p2pDevUUIDEditText.getText().toString());
			// P2P records get a fixed user name rather than one from the form.
			devInfo.setUserName("genius");
			devInfo.setPasswd(m_p2pPasswdEditText.getText().toString());
			
			InputMethodManager imm = (InputMethodManager)AddDeviceActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		else if(m_deviceType==Integer.valueOf(ZL_DEVICE_TYPE_LAN))
		{
			// LAN requires name and IP address; port, user and password are taken as typed, even
			// when empty.
			if(m_ipDevNameEditText.getText().toString().equals("") || m_ipIpaddrEditText.getText().toString().equals(""))
			{
				Toast.makeText(AddDeviceActivity.this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
				return;
			}
			devInfo = new DeviceInfo();
			devInfo.setIsP2P(ZL_DEVICE_TYPE_LAN);
			devInfo.setDevname(m_ipDevNameEditText.getText().toString());
			devInfo.setIpaddr(m_ipIpaddrEditText.getText().toString());
			devInfo.setnPort(m_ipPortEditText.getText().toString());
			devInfo.setUserName(m_ipUserNameEditText.getText().toString());
			devInfo.setPasswd(m_ipPasswdEditText.getText().toString());
			
			InputMethodManager imm = (InputMethodManager)AddDeviceActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		else if(m_deviceType==Integer.valueOf(ZL_DEVICE_TYPE_DO))
		{
			// Domain mode requires name and domain; the other fields are taken as typed.
			if(m_doDevNameEditText.getText().toString().equals("") || m_doDomainEditText.getText().toString().equals(""))
			{
				Toast.makeText(AddDeviceActivity.this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
				return;
			}
			devInfo = new DeviceInfo();
			devInfo.setIsP2P(ZL_DEVICE_TYPE_DO);
			devInfo.setDevname(m_doDevNameEditText.getText().toString());
			devInfo.setDomain(m_doDomainEditText.getText().toString());
			devInfo.setnPort(m_doPortEditText.getText().toString());
			devInfo.setUserName(m_doUserNameEditText.getText().toString());
			devInfo.setPasswd(m_doPasswdEditText.getText().toString());
			
			InputMethodManager imm = (InputMethodManager)AddDeviceActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		// Any stored device with the same name blocks with addDev_alertMsg1; otherwise a match on
		// id, on IP address with the same port, or on domain with the same port blocks with
		// addDev_alertMsg2, but only when the new record's id, IP address or domain is non-empty.
		// So a new record with the same IP address and port 8001 passes against a stored one on
		// port 8000.
		for(DeviceInfo _devInfo : DeviceInfoDBManager.getDeviceInfoList())
		{
			if(_devInfo.getDevname().equals(devInfo.getDevname()))
			{
				Toast.makeText(AddDeviceActivity.this, R.string.addDev_alertMsg1, Toast.LENGTH_SHORT).show();
				return;
			}
			else if((_devInfo.getUuid().equals(devInfo.getUuid()) && !devInfo.getUuid().equals(""))
					|| (_devInfo.getIpaddr().equals(devInfo.getIpaddr()) && devInfo.getnPort().equals(_devInfo.getnPort()) && !devInfo.getIpaddr().equals(""))
					|| (_devInfo.getDomain().equals(devInfo.getDomain()) && devInfo.getnPort().equals(_devInfo.getnPort()) && !devInfo.getDomain().equals("")))
				{
					Toast.makeText(AddDeviceActivity.this, R.string.addDev_alertMsg2, Toast.LENGTH_SHORT).show();
					return;
				}
		}
		
		// Kept in the field so the worker thread and the handler use the same record; the handler
		// writes the channel count into it on success.
		m_addDeviceInfo = devInfo;
		m_dialog = ProgressDialog.show(AddDeviceActivity.this, getResources().getString(R.string.HUDTitle), getResources().getString(R.string.HUDMsg1));
		// Runs the Zlvss check on a new thread so the UI thread stays free; the returned code goes
		// back through addDeviceHandler.
		new Thread(){
			public void run(){
				int state = m_zlvss.devmanager_addDevice_deviceInfo(m_addDeviceInfo);				
				Log.d("VssMobile", "设备验证成功");
				addDeviceHandler.sendEmptyMessage(state);
			}
		}.start();
	}
	
	/**
	 * Splits scanned text on ";;" and needs at least three parts, taking the second ':'-separated
	 * piece of part two as the id and of part three as the password. Example: "a;;id:X1;;pw:42"
	 * gives {"X1","42"}, "a;;id:X1;;pw:" gives {"X1",""}, and "a;;X1;;pw:42" gives null because
	 * part two has no colon.
	 */
	public static String[] parsecode(String coderesult)
	{
		String[] data = null;
		
		String[] info = coderesult.split(";;");
		if (info != null && info.length >= 3)
		{
			String[] uuidPort = info[1].split(":");
			String[] userPwd = info[2].split(":");
			
			if (uuidPort != null && uuidPort.length >= 2 && userPwd != null && userPwd.length >= 0)
			{
				data = new String[2];
				data[0] = uuidPort[1];
				// A third part with no colon, or ending in ':' since split drops trailing empty
				// pieces, yields an empty password.
				if (userPwd.length > 1)
					data[1] = userPwd[1];
				else
					data[1] = "";				

			}
				
		}

		return data;	
	}	
	
	/***************AlertDialog*********************/
	private void showAlertDialog(int resid)
	{
		// Shows a titled message with one OK button whose listener does nothing, so the button
		// just closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.alertTitle);
		alert.setMessage(resid);
		alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		alert.show();
	}
}
