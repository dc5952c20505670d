/*
 * Shows four on/off settings loaded from the settings store and writes each toggle change straight
 * back to it. onCreate reads one SettingInfo item, copies its flags into int fields, checks each
 * toggle whose flag is 1 and attaches one shared listener to all four toggles. Each change sets
 * the matching flag to 1 or 0, copies all four flags into the same SettingInfo and saves the whole
 * item, so fields the toggles do not touch keep their loaded values.
 */
package com.valbevan.vssmobile.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.db.SettingDBManager;
import com.valbevan.vssmobile.entity.SettingInfo;
import com.valbevan.vssviewer.R;

/**
 * 应用设置界面
 */
public class SettingActivity extends Activity {

	private UINavigationBar m_navigationBar = null;
	ToggleButton m_audioToggle = null;
	ToggleButton m_vibratorToggle = null;
	ToggleButton m_streamToggle = null;
	ToggleButton m_albumToggle = null;
	
	/**
	 * Single settings record loaded in onCreate and reused by the listener for every save, so the
	 * listener relies on it being set first.
	 */
	SettingInfo m_setInfo = null;
	
	/**
	 * Flags hold 1 for on and 0 for off; only the last four are bound to toggles and written back.
	 */
	int m_isOpenAlarm;
	int m_isOpenAudio;
	int m_isOpenAlarmAudio;
	
	int m_isRemoteShake;
	int m_isSubStream;
	int m_isSaveToAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		
		m_navigationBar = (UINavigationBar) findViewById(R.id.navigation_setting);
		m_audioToggle = (ToggleButton)findViewById(R.id.setting_toggle_audio);
		m_vibratorToggle = (ToggleButton)findViewById(R.id.setting_toggle_vibrator);
		m_streamToggle = (ToggleButton)findViewById(R.id.setting_toggle_stream);
		m_albumToggle = (ToggleButton)findViewById(R.id.setting_toggle_album);
		
		m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
		
		OnToggleCheckedChangeListener onToggleCheckedChangeListener = new OnToggleCheckedChangeListener();
		m_audioToggle.setOnCheckedChangeListener(onToggleCheckedChangeListener);
		m_vibratorToggle.setOnCheckedChangeListener(onToggleCheckedChangeListener);
		m_streamToggle.setOnCheckedChangeListener(onToggleCheckedChangeListener);
		// Listeners are attached before the saved state is applied below, so each setChecked(true)
		// fires the listener, which writes the just-loaded flags back to the store unchanged.
		m_albumToggle.setOnCheckedChangeListener(onToggleCheckedChangeListener);
		
		// 读取设置项并进行设置
		m_setInfo = SettingDBManager.getItem();

		m_isOpenAlarm = m_setInfo.getAlarmContent();
		
		m_isOpenAudio = m_setInfo.getMonitorAudio();
		m_isOpenAlarmAudio = m_setInfo.getAlarmAudio();
		m_isRemoteShake = m_setInfo.getRemote();
		m_isSubStream = m_setInfo.getStream();
		m_isSaveToAlbum = m_setInfo.getSaveAlbum();

		// Only the value 1 checks a toggle; 0 or any other stored value leaves it as the layout
		// defines it.
		if (m_isOpenAudio == 1) {// 监视时开启声音
			m_audioToggle.setChecked(true);
		}
		if (m_isRemoteShake == 1) {// 遥控时开启震动
			m_vibratorToggle.setChecked(true);
		}
		if (m_isSubStream == 1) {// 双码流模式
			m_streamToggle.setChecked(true);
		}
		if (m_isSaveToAlbum == 1) {// 保存视频到相册
			m_albumToggle.setChecked(true);
		}
		
	}

	//点击事件监听类
	private class NavigationClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The tag must be a numeric string or parseInt throws NumberFormatException; tags
			// other than 1 do nothing.
			int tag = Integer.parseInt(v.getTag().toString());
			switch (tag) {
			// tag为1表示左侧按钮，即返回按钮
			case 1:
				finish();
				break;
			}
		}
		
	}
	
	//开关状态改变事件监听类
	class OnToggleCheckedChangeListener implements OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// One listener serves all four toggles, so the changed view's id picks which flag to
			// set.
			switch(buttonView.getId()){
			case R.id.setting_toggle_audio:
				if (isChecked) {//打开模式
					m_isOpenAudio = 1;
				} else {
					m_isOpenAudio = 0;
				}
				break;
			case R.id.setting_toggle_vibrator:
				if (isChecked) {//打开模式
					m_isRemoteShake = 1;
				} else {
					m_isRemoteShake = 0;
				}
				break;
			case R.id.setting_toggle_stream:
				if (isChecked) {//打开模式
					m_isSubStream = 1;
				} else {
					m_isSubStream = 0;
				}
				break;
			case R.id.setting_toggle_album:
				if (isChecked) {//打开模式
					m_isSaveToAlbum = 1;
				} else {
					m_isSaveToAlbum = 0;
				}
				break;
					
			}
			
			// All four flags are copied each time, not just the changed one, so the saved item
			// matches the current state of every toggle.
			m_setInfo.setMonitorAudio(m_isOpenAudio);
			m_setInfo.setRemote(m_isRemoteShake);
			m_setInfo.setStream(m_isSubStream);
			m_setInfo.setSaveAlbum(m_isSaveToAlbum);
			
			//更新数据库
			SettingDBManager.updateItem(m_setInfo);
			
		}
		
	}
}
