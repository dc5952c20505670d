/*
 * Lets the user edit a stored device entry of one of three kinds (P2P, LAN or domain), chosen by
 * the string returned from getIsP2P. onCreate reads the DeviceInfo passed in the intent, shows the
 * matching form panel and fills it. The right navigation button runs verifyModifyDevice, which
 * checks the required fields and copies the form into that same DeviceInfo. It then shows a
 * progress dialog and calls Zlvss on a worker thread, posting the result code to a Handler. On the
 * UI thread, the Handler maps negative codes to alerts; on a positive code it saves the entry,
 * refreshes the device list and closes.
 */
package com.valbevan.vssmobile.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssviewer.R;

public class ModifyDeviceActivity extends Activity {
	/**
	 * These type codes are compared as strings against getIsP2P in onCreate, and as ints against
	 * m_deviceType in verifyModifyDevice.
	 */
	private final static String ZL_DEVICE_TYPE_LAN = "0";	// 局域网设备
	private final static String ZL_DEVICE_TYPE_P2P = "1";	// P2P设备
	private final static String ZL_DEVICE_TYPE_DO = "2";	// 域名(Domain)设备
	
	private Zlvss m_zlvss = null;
	private ClickOnListener m_clickOnListener = null;
	private DeviceInfo m_modifyDevInfo = null;
	private UINavigationBar m_navigationBar = null;
	private View m_hideView = null;
	
	/**
	 * Stays -1 until onCreate parses the type code. A value matching none of the three constants
	 * skips every form branch in verifyModifyDevice.
	 */
	private int m_deviceType = -1;
	/**
	 * Shown in verifyModifyDevice and dismissed by the Handler, which dereferences it, so a result
	 * message must follow a show.
	 */
	ProgressDialog m_dialog = null;
	// P2P设备
	private View m_p2pView = null;
	private EditText m_p2pDevNameEditText = null;
	private EditText m_p2pDevUUIDEditText = null;
	private EditText m_p2pPasswdEditText = null;
	// 局域网设备
	private View m_ipView = null;
	private EditText m_ipDevNameEditText = null;
	private EditText m_ipIpaddrEditText = null;
	private EditText m_ipPortEditText = null;
	private EditText m_ipUserNameEditText = null;
	private EditText m_ipPasswdEditText = null;
	// 域名设备
	private View m_domainView = null;
	private EditText m_doDevNameEditText = null;
	private EditText m_doDomainEditText = null;
	private EditText m_doPortEditText = null;
	private EditText m_doUserNameEditText = null;
	private EditText m_doPasswdEditText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_zlvss = Zlvss.getInstance();
		
		// 不显示标题栏（放在setContentView()前）
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modifydevice);
		
		m_clickOnListener = new ClickOnListener();
		// The object under the key "ModifyDeviceInfo" is the one edited in place and later saved.
		m_modifyDevInfo = (DeviceInfo)getIntent().getExtras().get("ModifyDeviceInfo");
		// For example, "2" parses to 2 and later selects the domain branch. A non-numeric code
		// throws NumberFormatException here.
		m_deviceType = Integer.parseInt(m_modifyDevInfo.getIsP2P());
		
		m_navigationBar = (UINavigationBar)findViewById(R.id.navigation_modifydevice);
		m_hideView = findViewById(R.id.home_modifydevice_hide_layout);
		
		m_p2pView = findViewById(R.id.home_modifydevice_p2p_layout);
		m_p2pDevNameEditText = (EditText)findViewById(R.id.home_modifydevice_p2p_devname);
		m_p2pDevUUIDEditText = (EditText)findViewById(R.id.home_modifydevice_p2p_devuuid);
		m_p2pPasswdEditText = (EditText)findViewById(R.id.home_modifydevice_p2p_passwd);
		
		m_ipView = findViewById(R.id.home_modifydevice_ip_layout);
		m_ipDevNameEditText = (EditText)findViewById(R.id.home_modifydevice_ip_devname);
		m_ipIpaddrEditText = (EditText)findViewById(R.id.home_modifydevice_ip_ipaddr);
		m_ipPortEditText = (EditText)findViewById(R.id.home_modifydevice_ip_port);
		m_ipUserNameEditText = (EditText)findViewById(R.id.home_modifydevice_ip_username);
		m_ipPasswdEditText = (EditText)findViewById(R.id.home_modifydevice_ip_passwd);
		
		m_domainView = findViewById(R.id.home_modifydevice_domain_layout);
		m_doDevNameEditText = (EditText)findViewById(R.id.home_modifydevice_domain_devname);
		m_doDomainEditText = (EditText)findViewById(R.id.home_modifydevice_domain_domain);
		m_doPortEditText = (EditText)findViewById(R.id.home_modifydevice_domain_port);
		m_doUserNameEditText = (EditText)findViewById(R.id.home_modifydevice_domain_username);
		m_doPasswdEditText = (EditText)findViewById(R.id.home_modifydevice_domain_passwd);
		
		// 监听导航栏上的点击事件
		m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
		// Both buttons share one listener class, which tells them apart by their view tag.
		m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());
		// 监听点击事件
		m_hideView.setOnClickListener(m_clickOnListener);
		
		// Only the matching panel is made VISIBLE. INVISIBLE keeps the hidden panels' layout
		// space. If the code matches none of the three, no visibility is changed.
		if (m_modifyDevInfo.getIsP2P().equals(ZL_DEVICE_TYPE_P2P))
		{
			// P2P设备
			m_p2pView.setVisibility(View.VISIBLE);
			m_ipView.setVisibility(View.INVISIBLE);
			m_domainView.setVisibility(View.INVISIBLE);
			
			m_p2pDevNameEditText.setText(m_modifyDevInfo.getDevname());
			m_p2pDevUUIDEditText.setText(m_modifyDevInfo.getUuid());
			m_p2pPasswdEditText.setText(m_modifyDevInfo.getPasswd());
		}
		else if (m_modifyDevInfo.getIsP2P().equals(ZL_DEVICE_TYPE_LAN))
		{
			// 局域网设备
			m_p2pView.setVisibility(View.INVISIBLE);
			m_ipView.setVisibility(View.VISIBLE);
			m_domainView.setVisibility(View.INVISIBLE);
			
			m_ipDevNameEditText.setText(m_modifyDevInfo.getDevname());
			m_ipIpaddrEditText.setText(m_modifyDevInfo.getIpaddr());
			// The port is stored as a String, so it goes into the field as text.
			m_ipPortEditText.setText(m_modifyDevInfo.getnPort());
			m_ipUserNameEditText.setText(m_modifyDevInfo.getUserName());
			m_ipPasswdEditText.setText(m_modifyDevInfo.getPasswd());
		}
		else if (m_modifyDevInfo.getIsP2P().equals(ZL_DEVICE_TYPE_DO))
		{
			// 域名设备
			m_p2pView.setVisibility(View.INVISIBLE);
			m_ipView.setVisibility(View.INVISIBLE);
			m_domainView.setVisibility(View.VISIBLE);
			
			m_doDevNameEditText.setText(m_modifyDevInfo.getDevname());
			m_doDomainEditText.setText(m_modifyDevInfo.getDomain());
			m_doPortEditText.setText(m_modifyDevInfo.getnPort());
			m_doUserNameEditText.setText(m_modifyDevInfo.getUserName());
			m_doPasswdEditText.setText(m_modifyDevInfo.getPasswd());
		}
	}
	
	/**
	 * 验证修改设备
	 */
	private void verifyModifyDevice()
	{
		// devInfo refers to the same object as m_modifyDevInfo. The setters below change it before
		// the network call, so a failed call leaves the edited values in this activity's copy.
		DeviceInfo devInfo = m_modifyDevInfo;
		// Integer.valueOf returns an Integer, which is unboxed for the int comparison.
		if (m_deviceType == Integer.valueOf(ZL_DEVICE_TYPE_P2P))
		{
			// P2P设备
			
			// 检查输入的设备是否规范
			if (m_p2pDevNameEditText.getText().toString().equals("") ||
				m_p2pDevUUIDEditText.getText().toString().equals(""))
			{
				Toast.makeText(this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
				return;
			}
			// 将表格中的信息转换成设备
			devInfo.setDevname(m_p2pDevNameEditText.getText().toString());
			devInfo.setPasswd(m_p2pPasswdEditText.getText().toString());
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else if (m_deviceType == Integer.valueOf(ZL_DEVICE_TYPE_LAN))
		{
			// 局域网设备
			
			// 检查输入的设备是否规范
			if (m_ipDevNameEditText.getText().toString().equals("") ||
				m_ipIpaddrEditText.getText().toString().equals(""))
			{
				Toast.makeText(this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
				return;
			}
			// 将表格中的信息转换成设备
			devInfo.setDevname(m_ipDevNameEditText.getText().toString());
			devInfo.setnPort(m_ipPortEditText.getText().toString());
			devInfo.setUserName(m_ipUserNameEditText.getText().toString());
			devInfo.setPasswd(m_ipPasswdEditText.getText().toString());
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else if (m_deviceType == Integer.valueOf(ZL_DEVICE_TYPE_DO))
		{
			// 域名设备
			
			// 检查输入的设备是否规范
			if (m_doDevNameEditText.getText().toString().equals("") ||
				m_doDomainEditText.getText().toString().equals(""))
			{
				Toast.makeText(this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
				return;
			}
			// 将表格中的信息转换成设备
			devInfo.setDevname(m_doDevNameEditText.getText().toString());
			devInfo.setnPort(m_doPortEditText.getText().toString());
			devInfo.setUserName(m_doUserNameEditText.getText().toString());
			devInfo.setPasswd(m_doPasswdEditText.getText().toString());
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		m_modifyDevInfo = devInfo;
		// The dialog is shown on the UI thread before the worker starts, so the Handler has one to
		// dismiss.
		m_dialog = ProgressDialog.show(this,getResources().getString(R.string.HUDTitle), 
					getResources().getString(R.string.HUDMsg1));
		new Thread() {	
			@Override
			public void run() {
				// Blocking call kept off the UI thread. Its int result drives the Handler, and the
				// log line is written whatever the code is.
				int errorCode = m_zlvss.devmanager_addDevice_deviceInfo(m_modifyDevInfo);
				Log.d("VssMobile","设备验证成功");
				// The result code travels in Message.what. For example, -21 reaches the
				// password-error branch.
				modifyDeviceHandler.sendEmptyMessage(errorCode);
			}
		}.start();
	}
	
	/**
	 * 修改设备Handler
	 * -11~-1 网络连接失败
	 * -12 登录超时
	 * -21 密码错误
	 * -22 设备锁定
	 * -23 账号不存在
	 * -24 账号已登录
	 * > 0 修改成功
	 */
	private Handler modifyDeviceHandler = new Handler(){	
		// The Handler is created during field initialisation on the activity's thread, so
		// handleMessage runs on the UI thread and may touch views and dialogs.
		@Override
		public void handleMessage(Message msg)
		{
			m_dialog.dismiss();
			int state = msg.what;
		
			// Covers -11 through -1 inclusive. The timeout code -12 shows the same message. Zero
			// and unlisted codes such as -13 or -25 only dismiss the progress dialog, with no
			// alert.
			if (state >= -11 && state < 0)
			{
				// 网络连接失败
				Log.d("VssMobile", "网络连接失败");
				showAlertDialog(R.string.alertMsg5);
			}
			else if (state == -12) 			// 登录超时
			{
				Log.d("VssMobile", "登录超时");
				showAlertDialog(R.string.alertMsg5);
			}
			else if (state == -21) //密码错误
			{
				Log.d("VssMobile", "密码错误");
				showAlertDialog(R.string.alertMsg14);
			}
			else if (state == -22) //设备锁定
			{
				Log.d("VssMobile", "设备锁定");
				showAlertDialog(R.string.alertMsg15);
			}
			else if(state==-23)
			{
				Log.d("VssMobile", "账号不存在");
				showAlertDialog(R.string.alertMsg36);
			}
			else if (state==-24)
			{
			Log.d("VssMobile", "账号已登录");
			showAlertDialog(R.string.alertMsg37);
			}
			else if (state > 0)
			{
				// 设备修改成功
				if (m_modifyDevInfo != null)
				{
					m_modifyDevInfo.setOnline("1");
					DeviceInfoDBManager.updateItem(m_modifyDevInfo);
					Common.getInstance().getDevicesListLayout().pullToRefreshListView();
					finish();
				}		
			}
		}      
	};
	
	/**
	 * 弹出提示框
	 * @param messageId
	 */
	private void showAlertDialog(int messageId)
	{
		// The OK button's listener does nothing, so pressing it only closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);       
		alert.setTitle(R.string.alertTitle);
		alert.setMessage(messageId);
		alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		alert.show();
	}
	
	/**
	 * 点击监听事件
	 *
	 */
	private class ClickOnListener implements View.OnClickListener{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// Only the hide layout is handled here; a tap on it hides the soft keyboard.
			switch(v.getId()) {
			case R.id.home_modifydevice_hide_layout: {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			}
			default: break;
			}
		}
	}
	
	/**
	 * 导航栏左右按钮监听事件
	 *
	 */
	private class NavigationClickListener implements View.OnClickListener{
		@Override
		//标签,tag屬性和setTag方法和getTag方法，這三個方法將會給控制項一個數據存放的容器
		public void onClick(View v) {
			// Each navigation button's tag must hold a numeric string, or parseInt throws. Tag 1
			// closes without saving, and tag 2 starts the save.
			switch (Integer.parseInt(v.getTag().toString())) {
			case 1: {
				// 返回
				finish();
				break;
			}
			case 2: {
				// 验证修改设备信息
				verifyModifyDevice();
				break;
			}
			default: break;
			}
		}
	}
}
