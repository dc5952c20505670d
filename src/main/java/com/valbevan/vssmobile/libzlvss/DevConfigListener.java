package com.valbevan.vssmobile.libzlvss;

import com.valbevan.vssmobile.entity.DeviceAudioConfig;
import com.valbevan.vssmobile.entity.DeviceCloudStorageConfig;
import com.valbevan.vssmobile.entity.DevicePushConfig;

// Callbacks of the device library answering the deviceSetting_search* calls
public interface DevConfigListener {
	public void devConfig_didReceivedDeviceVersion(int devID, byte[] version);
	public void devConfig_didReceivedBuildDate(int devID, byte[] date);
	public void devConfig_didReceivedAudioInCaps(int devID, int audioInCaps);
	public void devConfig_didReceivedExternAlarmAbility(int devID, boolean availableFlag);
	public void devConfig_didReceivedMobilePushAbility(int devID, boolean availableFlag);
	public void devConfig_didReceivedZeroAbility(int devID, boolean availableFlag);
	public void devConfig_didReceivedDeviceBaseConfig(int devID, DeviceAudioConfig deviceAudioConfig);
	public void devConfig_didReceivedMobilePushEnable(int devID, boolean enable);
	public void devConfig_didReceivedCloudStorageConfig(int devID, DeviceCloudStorageConfig deviceCloudStorageConfig);
	public void devConfig_didReceivedMotionEventPushEnable(int devID, DevicePushConfig devicePushConfig);
	public void devConfig_didReceivedLostEventPushEnable(int devID, DevicePushConfig devicePushConfig);
	public void devConfig_didReceivedOcclusionEventPushEnable(int devID, DevicePushConfig devicePushConfig);
	public void devConfig_didReceivedLocalEventPushEnable(int devID, DevicePushConfig devicePushConfig);
}
