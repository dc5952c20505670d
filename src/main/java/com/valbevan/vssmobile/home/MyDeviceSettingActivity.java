/*
 * Shows and edits one device's per-channel settings for audio capture, mobile push and cloud
 * storage. onCreate registers the activity as the config listener on the shared Zlvss instance and
 * fills both channel spinners. It then starts a worker thread that runs five device queries in
 * parallel, waits on the isFinished flags and posts message 1 to queryHandler. Query results come
 * back through the devConfig_ callbacks, which store them in the fields and post to small Handlers
 * that update the switches on the UI thread. Switch changes write into the per-channel byte
 * arrays, and the save button uploads three configs the same way, reporting through message 2.
 */
package com.valbevan.vssmobile.home;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.SwitchButton;
import com.valbevan.vssmobile.entity.DeviceAudioConfig;
import com.valbevan.vssmobile.entity.DeviceCloudStorageConfig;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DevicePushConfig;
import com.valbevan.vssmobile.libzlvss.DevConfigListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssviewer.R;

import java.util.ArrayList;
import java.util.List;

public class MyDeviceSettingActivity extends Activity implements DevConfigListener {

	private List<Integer> channelList;
	private Spinner spinner1,spinner2;
	private SwitchButton audioSwitch;
	private SwitchButton pushSwitch;
	private SwitchButton localSwitch;
	private SwitchButton detectionSwitch;
	private SwitchButton loseSwitch;
	private SwitchButton coverSwitch;
	private UINavigationBar navigationBar;
	
	private Dialog queryDialog,uploadDialog;
	
	private ArrayAdapter<Integer> adapter;
	private int audioNum = 32;
	/**
	 * channel_index_1 is the position chosen in spinner1, which drives the audio switch;
	 * channel_index_2 is the position chosen in spinner2, which drives the four cloud-storage
	 * switches.
	 */
	private int channel_index_1 = 0,channel_index_2 = 0;//选中的spinner中的项
	private DeviceInfo devInfo;
	private Zlvss zlvss = Zlvss.getInstance();
	private int devID,channelNum;
	/**
	 * Each query result counts as success only when it is above zero; queryHandler checks all
	 * five.
	 */
	private int sysResult,devResult,streamResult,pushResult,cloudResult;//查询的返回结果
	private int audioUpdate,pushUpdate,cloudUpdate;//上传的返回结果
	/**
	 * Completion flags shared with the worker threads: slots 0-4 for the five queries, and slots
	 * 0-2 for the three uploads.
	 */
	private boolean isFinished[];//查询是否完成
	private boolean isAudioOpened[];//所有的声音选项
	private boolean isAudioOn,isPushOpen,isDetectionOn,isLoseOn,isCoverOn,isLocalPushOpen;
	private byte MainAudioEnable[],AssiAudioEnable[],
			MetionCloudStorage[],LostCloudStorage[],OcclusionCloudStorage[],LocalCloudStorage[];
	
	/**
	 * These Handlers are built with the no-argument constructor while the activity is being
	 * created, so they run on the main thread. This lets the worker threads and device callbacks
	 * touch the views through them. In queryHandler, what 1 means the query finished and what 2
	 * means the upload finished.
	 */
	private Handler queryHandler = new Handler(){
		public void handleMessage(Message msg) {
			// All five flags are cleared before the toast is shown, so the next query or upload
			// starts its wait from false.
			for(int i=0;i<5;i++)
				isFinished[i] = false;
			switch (msg.what) {
			case 1:
				queryDialog.dismiss();
				if(sysResult<=0||devResult<=0||streamResult<=0
						||pushResult<=0||cloudResult<=0)
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.toast_query_failed),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.toast_query_success),
							Toast.LENGTH_SHORT).show();
				break;
			case 2:
				uploadDialog.dismiss();
				if(audioUpdate<=0||pushUpdate<=0||cloudUpdate<=0)
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.toast_save_failed),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.toast_save_success),
							Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	private Handler audioHandler = new Handler(){
		public void handleMessage(Message msg) {
			// audioNum holds the audio input count reported by the device and starts at 32. A
			// count below 1 means no channel has audio, so the switch is disabled.
			if(audioNum<1){
				audioSwitch.setEnabled(false);
			}
		};
	};
	
	private Handler pushabilityHandler = new Handler(){
		// A what of 1 means the device supports mobile push; any other value disables the push
		// switch.
		public void handleMessage(Message msg) {
			if(msg.what == 1)
				pushSwitch.setEnabled(true);	
			else
				pushSwitch.setEnabled(false);
		};
	};
	
	private Handler pushEnableHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1)
				pushSwitch.setChecked(true);	
			else
				pushSwitch.setChecked(false);
		};
	};
	
	private Handler audioEnableHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1)
				audioSwitch.setChecked(true);	
			else
				audioSwitch.setChecked(false);
		};
	};
	
	private Handler cloudHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Shows the cloud-storage bytes of the channel chosen in spinner2; a byte of 1 means
			// on and any other value means off.
			localSwitch.setChecked(LocalCloudStorage[channel_index_2]==1);
			detectionSwitch.setChecked(MetionCloudStorage[channel_index_2]==1);
			loseSwitch.setChecked(LostCloudStorage[channel_index_2]==1);
			coverSwitch.setChecked(OcclusionCloudStorage[channel_index_2]==1);
		};
	};
	
	
	//监听title上的两个按钮
	private View.OnClickListener navigationClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The navigation buttons carry their action in the view tag: tag 1 closes the screen
			// and tag 2 saves to the device.
			int tag = Integer.valueOf(v.getTag().toString());
			switch (tag) {
			case 1:
				finish();
				break;
			case 2:
				//弹出等待对话框
				uploadDialog.show();
				//上传配置信息
				new Thread(){
					// This outer thread only starts the upload threads and waits, so the UI thread
					// never blocks on the device.
					public void run() {
						//直接声音
						new Thread(){
							public void run() {
								DeviceAudioConfig audioConfig = 
										new DeviceAudioConfig(MainAudioEnable, AssiAudioEnable);
								audioUpdate = zlvss.deviceSetting_updateCaptureConfigFromDevice_devID
										(devID, audioConfig);
								isFinished[0] = true;
							}
						}.start();
						
						// When the device lacks push ability, the push upload is skipped and
						// counted as a success (pushUpdate 1), so it cannot make the save fail.
						if(pushSwitch.isEnabled()){
							//移动推送
							new Thread(){
								public void run() {
									pushUpdate = zlvss.deviceSetting_updateMobilePushConfigFromDevice_devID
											(devID, isPushOpen);
									isFinished[1] = true;
								}
							}.start();
						}
						else {
							pushUpdate = 1;
							isFinished[1] = true;
						}
						
						//云存储
						new Thread(){
							public void run() {
								DeviceCloudStorageConfig cloudConfig = new DeviceCloudStorageConfig
										(MetionCloudStorage, LostCloudStorage, OcclusionCloudStorage, LocalCloudStorage);
								cloudUpdate = zlvss.deviceSetting_updateCloudStorageConfigFromDevice_devID
										(devID, cloudConfig);
								isFinished[2] = true;
							}
						}.start();
						// Polls every 100 ms until the three upload threads have set their flags,
						// then hands the result check to queryHandler.
						while(!(isFinished[0]&&isFinished[1]&&isFinished[2])){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						queryHandler.sendEmptyMessage(2);
					}
				}.start();
				
				break;

			default:
				break;
			}
		}
	};
	
	//监听开关的输入
	private CompoundButton.OnCheckedChangeListener onCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.switchbutton_audio_activity_devicesetting:
				if(isChecked){
					// Both the main and the assist stream byte are set for the channel at
					// channel_index_1.
					MainAudioEnable[channel_index_1] = 1;
					AssiAudioEnable[channel_index_1] = 1;
				}
				else {
					MainAudioEnable[channel_index_1] = 0;
					AssiAudioEnable[channel_index_1] = 0;
				}
				break;
			case R.id.switchbutton_push_activity_devicesetting:
				isPushOpen = isChecked;
				break;
			case R.id.switchbutton_localpush_activity_devicesetting:
				// The cloud switches write at channel_index_2. For example, with spinner2 on
				// channel 3 (position 2), turning detection on sets MetionCloudStorage[2] to 1.
				if(isChecked)
					LocalCloudStorage[channel_index_2] = 1;
				else 
					LocalCloudStorage[channel_index_2] = 0;
				break;
			case R.id.switchbutton_detection_activity_devicesetting:
				if(isChecked)
					MetionCloudStorage[channel_index_2] = 1;
				else 
					MetionCloudStorage[channel_index_2] = 0;
				break;
			case R.id.switchbutton_lose_activity_devicesetting:
				if(isChecked)
					LostCloudStorage[channel_index_2] = 1;
				else 
					LostCloudStorage[channel_index_2] = 0;
				break;
			case R.id.switchbutton_cover_activity_devicesetting:
				if(isChecked)
					OcclusionCloudStorage[channel_index_2] = 1;
				else 
					OcclusionCloudStorage[channel_index_2] = 0;
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_devicesettinglayout);
		// The intent must carry a DeviceInfo under "SettingDeviceInfo"; without it, the cast or
		// the lookup fails before any setup.
		devInfo = (DeviceInfo) getIntent().getExtras().get("SettingDeviceInfo");
		zlvss.setDevConfigListener(this);
		isFinished = new boolean[5];
		// All per-channel arrays hold 32 entries, and a spinner position indexes them directly.
		// The device callbacks later replace the byte arrays with the arrays the device returns.
		isAudioOpened = new boolean[32];
		MainAudioEnable = new byte[32];
		AssiAudioEnable = new byte[32];
		MetionCloudStorage = new byte[32];
		LostCloudStorage = new byte[32];
		OcclusionCloudStorage = new byte[32];
		LocalCloudStorage = new byte[32];
		queryDialog = createDialog(true);
		uploadDialog = createDialog(false);
		
		navigationBar = (UINavigationBar) findViewById(R.id.navigation_activity_devicesetting);
		spinner1 = (Spinner) findViewById(R.id.spinner1_activity_devicesetting);
		spinner2 = (Spinner) findViewById(R.id.spinner2_activity_devicesetting);
		audioSwitch = (SwitchButton) findViewById(R.id.switchbutton_audio_activity_devicesetting);
		pushSwitch = (SwitchButton) findViewById(R.id.switchbutton_push_activity_devicesetting);
		localSwitch = (SwitchButton) findViewById(R.id.switchbutton_localpush_activity_devicesetting);
		detectionSwitch = (SwitchButton) findViewById(R.id.switchbutton_detection_activity_devicesetting);
		loseSwitch = (SwitchButton) findViewById(R.id.switchbutton_lose_activity_devicesetting);
		coverSwitch = (SwitchButton) findViewById(R.id.switchbutton_cover_activity_devicesetting);
		
		navigationBar.getBtn_left().setOnClickListener(navigationClick);
		navigationBar.getBtn_right().setOnClickListener(navigationClick);
		// The channel count is parsed from the device info. For example, a count of 4 gives the
		// list [1,2,3,4], so position 0 is channel 1.
		int channelNum = Integer.valueOf(this.devInfo.getnChnNum());
		
		// 配置通道的spinner
		channelList = new ArrayList<Integer>();
		for (int i = 1; i <= channelNum; i++) {
			channelList.add(i);
		}
		adapter = new ArrayAdapter<Integer>(this,
				R.layout.item_channel_list,R.id.num_item_channel_list, channelList);
		spinner1.setAdapter(adapter);
		spinner2.setAdapter(adapter);
		
		queryDialog.show();
		//向设备查询信息
		new Thread(){
			public void run() {
				// devID is resolved before the five query threads start, so every query uses the
				// same id.
				devID = zlvss.devmanager_get_devID_fromDeviceInfo(devInfo);
				
				//1.查询基本设备信息
				new Thread(){
					public void run() {
						sysResult = zlvss.deviceSetting_searchSystemAttributeFromDevice_devID(devID);
						isFinished[0] = true;
					}
				}.start();
				//2.查询设备完全能力集
				new Thread(){
					public void run() {
						devResult = zlvss.deviceSetting_searchDeviceAbilityFromDevice_devID(devID);
						isFinished[1] = true;
					}
				}.start();
				//3.查询直接声音
				new Thread(){
					public void run() {
						streamResult = zlvss.deviceSetting_searchCaptureConfigFromDevice_devID(devID);
						isFinished[2] = true;
					}
				}.start();
				//4.查询移动推送
				new Thread(){
					public void run() {
						pushResult = zlvss.deviceSetting_searchMobilePushConfigFromDevice_devID(devID);
						isFinished[3] = true;
					}
				}.start();
				//5.查询云存储
				new Thread(){
					public void run() {
						cloudResult = zlvss.deviceSetting_searchCloudStorageConfigFromDevice_devID(devID);
						isFinished[4] = true;
					}
				}.start();
				
				// Waits until all five query threads have finished, checking every 100 ms, then
				// posts message 1.
				while(!(isFinished[0]&&isFinished[1]&&isFinished[2]&&isFinished[3]&&isFinished[4])){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				queryHandler.sendEmptyMessage(1);
			}
		}.start();
		
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				channel_index_1 = position;
				// Compares the channel number with the reported audio input count. With audioNum
				// 2, choosing channel 3 unchecks and disables the audio switch, while channel 2
				// shows its stored state.
				if(channelList.get(position)>audioNum){
					audioSwitch.setChecked(false);
					audioSwitch.setEnabled(false);
				}
				else {
					audioSwitch.setChecked(isAudioOpened[position]);
					audioSwitch.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				channel_index_2 = position;
				// Refreshes the four cloud switches from the arrays for the new position, as
				// cloudHandler does after a query.
				localSwitch.setChecked(LocalCloudStorage[position] == 1);
				detectionSwitch.setChecked(MetionCloudStorage[position] == 1);
				loseSwitch.setChecked(LostCloudStorage[position] == 1);
				coverSwitch.setChecked(OcclusionCloudStorage[position] == 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		audioSwitch.setOnCheckedChangeListener(onCheckListener);
		pushSwitch.setOnCheckedChangeListener(onCheckListener);
		localSwitch.setOnCheckedChangeListener(onCheckListener);
		detectionSwitch.setOnCheckedChangeListener(onCheckListener);
		loseSwitch.setOnCheckedChangeListener(onCheckListener);
		coverSwitch.setOnCheckedChangeListener(onCheckListener);
		
	}


	@Override
	protected void onDestroy() {
		// Unregisters from the shared Zlvss instance so device callbacks no longer reach this
		// finished activity.
		zlvss.clearDevConfigListener();
		super.onDestroy();
	}

	@Override
	public void devConfig_didReceivedDeviceVersion(int devID, byte[] version) {
		
	}

	@Override
	public void devConfig_didReceivedBuildDate(int devID, byte[] info) {
		
	}

	@Override
	public void devConfig_didReceivedAudioInCaps(int devID, int audioInCaps) {
		// Called with the device's audio input count; the check on that count runs on the UI
		// thread through audioHandler.
		audioNum = audioInCaps;
		audioHandler.sendEmptyMessage(1);
	}

	@Override
	public void devConfig_didReceivedExternAlarmAbility(int devID, boolean availableFlag) {
		
	}

	@Override
	public void devConfig_didReceivedMobilePushAbility(int devID, boolean availableFlag) {
		// The push ability flag is passed on as what 1 or 0, because the switch can only be
		// enabled or disabled on the UI thread.
		if(availableFlag)
			pushabilityHandler.sendEmptyMessage(1);
		else
			pushabilityHandler.sendEmptyMessage(0);
		
		System.out.println(availableFlag);
	}

	@Override
	public void devConfig_didReceivedZeroAbility(int devID, boolean availableFlag) {
		
	}

	@Override
	public void devConfig_didReceivedDeviceBaseConfig(int devID, DeviceAudioConfig audioinfo) {
		// The arrays from the device replace the local ones, so later switch edits and uploads
		// work on the device's own arrays.
		MainAudioEnable = audioinfo.getMainAudioEnable();
		AssiAudioEnable = audioinfo.getAssiAudioEnable();
		for(int i=0;i<32;i++){
			// A channel counts as audio-on only when its main and assist bytes are both 1. This
			// loop sets entries to true and leaves the rest unchanged.
			if(MainAudioEnable[i] == 1&&AssiAudioEnable[i]==1)
				isAudioOpened[i] = true;
		}
		// Only the currently chosen channel's state is pushed to the switch; other channels show
		// theirs when picked in spinner1.
		if(isAudioOpened[channel_index_1])
			audioEnableHandler.sendEmptyMessage(1);
		else
			audioEnableHandler.sendEmptyMessage(0);
	}

	@Override
	public void devConfig_didReceivedMobilePushEnable(int devID, boolean enable) {
		if(enable)
			pushEnableHandler.sendEmptyMessage(1);
		else 
			pushEnableHandler.sendEmptyMessage(0);
	}

	@Override
	public void devConfig_didReceivedCloudStorageConfig(int devID, DeviceCloudStorageConfig config) {
		// The four cloud arrays are replaced together, and cloudHandler then redraws the switches
		// for channel_index_2.
		MetionCloudStorage = config.getMetionCloudStorage();
		LostCloudStorage = config.getLostCloudStorage();
		OcclusionCloudStorage = config.getOcclusionCloudStorage();
		LocalCloudStorage = config.getLocalCloudStorage();
		cloudHandler.sendEmptyMessage(1);
	}

	@Override
	public void devConfig_didReceivedMotionEventPushEnable(int devID, DevicePushConfig config) {
		
	}

	@Override
	public void devConfig_didReceivedLostEventPushEnable(int devID, DevicePushConfig config) {
		
	}

	@Override
	public void devConfig_didReceivedOcclusionEventPushEnable(int devID, DevicePushConfig config) {
		
	}

	@Override
	public void devConfig_didReceivedLocalEventPushEnable(int devID, DevicePushConfig config) {
		
	}
	
	/**
	 * With isDown true the dialog shows the query text, and with false it shows the upload text.
	 * Both dialogs share one layout and the loading_dialog style, sized to fill the parent.
	 */
	private Dialog createDialog(boolean isDown){
		View view = LayoutInflater.from(MyDeviceSettingActivity.this).inflate(R.layout.remind_dialog, null);
		TextView text = (TextView) view.findViewById(R.id.text_remind_dialog);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_layout);
		if(isDown)
			text.setText(R.string.deviceset_query);
		else 
			text.setText(R.string.deviceset_upload);
		Dialog dialog = new Dialog(MyDeviceSettingActivity.this, R.style.loading_dialog);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		return dialog;
	}
}
