/*
 * Exposes a native device library to Java as one shared object; apart from getInstance and the
 * private constructor, every member is a native declaration. The declarations are grouped by
 * prefix into broadcast search, device manager, device settings, playback, voice talk and
 * zero-video calls. Initializing the class builds the instance first and then loads two native
 * libraries in order. getInstance calls sharedInstance on every use before returning the object.
 * Each group with a listener has a set call taking a callback object and a matching clear call,
 * and most calls address a device by an int devID.
 */
package com.valbevan.vssmobile.libzlvss;

import com.valbevan.vssmobile.entity.DeviceAudioConfig;
import com.valbevan.vssmobile.entity.DeviceCloudStorageConfig;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DevicePushConfig;
import com.valbevan.vssmobile.entity.DirInfo;

public class Zlvss {
	/**
	 * Static initializers run in source order, so this object is built before the libraries below
	 * are loaded; that is harmless because the constructor is empty and calls no native code.
	 */
	private static final Zlvss zlvss = new Zlvss();
	
	/**
	 * sharedInstance runs on every call, not only the first, and the same Java object is returned
	 * each time.
	 */
	public static Zlvss getInstance() {
		zlvss.sharedInstance();
		return zlvss;
	}

	static {
		// "vvnat" is loaded before "Zlvss"; if the first load throws, the second is never
		// attempted because control leaves the try block.
		try {
			System.loadLibrary("vvnat");
			System.loadLibrary("Zlvss");
		}
		catch (UnsatisfiedLinkError ule) {
			// The error is only printed, so class initialization still completes and getInstance
			// stays reachable; a native method that could not be linked then throws
			// UnsatisfiedLinkError when it is first called.
			System.out.println("loadLibrary(API)," + ule.getMessage());
		}
	}

	
	/**
	 * Private, so the static field holds the only instance.
	 */
	private Zlvss() { }
	
	/**
	* Shared Zlvss
	*/
	public native void sharedInstance();
	/**
	 * Does not clear the static field, so a later getInstance returns the same Java object and
	 * calls sharedInstance on it again.
	 */
	public native void destroyInstance();
	
	/**
	 * Callback registration for the broadcast_ calls; clearBroadcastListener is its counterpart.
	 */
	public native void setBroadcastListener(BroadcastListener callback);
	public native void clearBroadcastListener();
	public native int  broadcast_startSearchDevices();
	public native void broadcast_stopSearchDevices();
	
	/**
	 * Callback registration for the devmanager_ calls, paired with clearDevManagerListener.
	 */
	public native void setDevManagerListener(DevManagerListener callback);
	public native void clearDevManagerListener();
	public native int  devmanager_addDevice_deviceInfo(DeviceInfo deviceInfo);
	public native int  devmanager_createDevice_deviceInfo(DeviceInfo deviceInfo);
	public native void devmanager_deleteDevice_devID(int devID);
	/**
	 * Together with the next declaration, maps between an int devID and a DeviceInfo object in
	 * both directions.
	 */
	public native DeviceInfo devmanager_get_devInfo_fromDevID(int devID);
	public native int  devmanager_get_devID_fromDeviceInfo(DeviceInfo deviceInfo);
	public native boolean devmanager_setDevice_devID(int devType, int devID);
	public native String getP2PServerIPAddr();
	public native int return_p2pserver_status();
	public native int p2pserver_reconnect();
	
	public native int  devmanager_loginToDevice_devID(int devID);
	public native void devmanager_logoutFromDevice_devID(int devID);
	
	/**
	 * The start and stop calls take the same devID, channel and subtype triple.
	 */
	public native int  devmanager_requestVideoFromDevice_devID(int devID, int channel, int subtype);
	public native int  devmanager_stopVideoFromDevice_devID(int devID, int channel, int subtype);
	
	/**
	 * Video connections are keyed by devID and channel, while the main and sub connections below
	 * are keyed by devID alone.
	 */
	public native int  devmanager_isConnectVideoToDevice(int devID, int channel);
	public native int  devmanager_connectVideoToDevice_devID(int devID, int channel);
	public native void devmanager_disconnectVideoFromDevice_devID(int devID, int channel);

	public native int  devmanager_isConnectMainToDevice(int devID);
	public native boolean devmanager_test_mainIsConnected(int devID);
	
	public native int  devmanager_isConnectSubToDevice(int devID);
	public native int  devmanager_connectSubToDevice_devID(int devID);
	public native void devmanager_disconnectSubFromDevice_devID(int devID);
	
	public native int  devmanager_get_videoID_fromDevID(int devID, int channel);

	public native boolean devmanager_get_main_isProxy(int devID);
	public native boolean devmanager_get_sub_isProxy(int devID);
	public native boolean devmanager_get_video_isProxy(int devID, int channel);

	/**
	 * Every PTZ-style call takes devID and channel, plus one int that is a command, preset point,
	 * cruise line or pattern.
	 */
	public native int  devmanager_ptzControl_devID(int devID, int channel, int command);
	public native int  devmanager_setPreset_devID(int devID, int channel, int point);
	public native int devmanager_callPreset_devID(int devID, int channel, int point);
	public native int devmanager_callCruise_devID(int devID, int channel, int line);
	public native int devmanager_stopCruise_devID(int devID, int channel, int line);
	public native int devmanager_callPattern_devID(int devID, int channel, int pattern);
	public native int devmanager_stopPattern_devID(int devID, int channel, int pattern);
	
	public native int devmanager_checkUserLimitFromDevice_devID(int devID);
	
	public native int devmanager_openAlarmToDevice_devID(int devID, int alarmIn, int alarmOut);
	public native int devmanager_closeAlarmToDevice_devID(int devID, int alarmIn, int alarmOut);
	
	/**
	 * Starting takes an output file path, while stopping takes only devID and channel.
	 */
	public native int devmanager_startRecord_devID(int devID, int channel, String filepath);
	public native void devmanager_stopRecord_devID(int devID, int channel);
	
	/**
	 * The only declaration here that returns a long.
	 */
	public native long devmanager_getVideoDataFlow_devID(int devID);
	
	public native int devmanager_remoteKeyboard_devID(int devID, int command);

	public native int  deviceSetting_searchDeviceAbilityFromDevice_devID(int devID);
	/**
	 * Pairs with setDevConfigListener further down; both serve the deviceSetting_ calls.
	 */
	public native void clearDevConfigListener();
	public native int  deviceSetting_searchCaptureConfigFromDevice_devID(int devID);
	/**
	 * Search calls take only devID, while update calls also pass a config object, or a boolean for
	 * mobile push.
	 */
	public native int  deviceSetting_updateCaptureConfigFromDevice_devID(int devID, DeviceAudioConfig deviceAudioConfig);
	public native int  deviceSetting_searchCloudStorageConfigFromDevice_devID(int devID);
	public native int  deviceSetting_updateCloudStorageConfigFromDevice_devID(int devID, DeviceCloudStorageConfig deviceCloudStorageConfig);
	public native int  deviceSetting_searchMobilePushConfigFromDevice_devID(int devID);
	public native int deviceSetting_updateMobilePushConfigFromDevice_devID(int devID, boolean mobilePush);
	public native int  deviceSetting_searchSystemAttributeFromDevice_devID(int devID);
	public native int  deviceSetting_searchDeviceVersionFromDevice_devID(int devID);
	public native int  deviceSetting_searchMotionEventConfigFromDevice_devID(int devID);
	public native int  deviceSetting_updateMotionEventConfigFromDevice_devID(int devID, DevicePushConfig devPushConfig);
	public native int deviceSetting_searchOcclusionEventConfigFromDevice_devID(int devID);
	public native int deviceSetting_updateOcclusionEventConfigFromDevice_devID(int devID, DevicePushConfig devPushConfig);
	public native int deviceSetting_searchLostEventConfigFromDevice_devID(int devID);
	public native int deviceSetting_updateLostEventConfigFromDevice_devID(int devID, DevicePushConfig devPushConfig);
	public native int deviceSetting_searchLocalEventConfigFromDevice_devID(int devID);
	public native int deviceSetting_updateLocalEventConfigFromDevice_devID(int devID, DevicePushConfig devPushConfig);
	
	public native void setDevConfigListener(DevConfigListener callback);
	
	/**
	 * Playback requests identify the file by a DirInfo rather than a path string.
	 */
	public native int playback_requestVideoFile_devID(int devID, int channel, DirInfo directory);
	public native int playback_requestDownloadVideoFile_devID(int devID, int channel, DirInfo directory);
	
	/**
	 * The start position is passed as a double.
	 */
	public native void playback_playVideoFile_devID(int devID, int playFormat, DirInfo directory, double position);
	public native void playback_continueVideoFile_devID(int devID);
	public native void playback_pauseVideoFile_devID(int devID);
	public native void playback_quickPlayVideoFile_devID(int devID);
	public native void playback_slowPlayVideoFile_devID(int devID);
	public native int playback_stopVideoFile_devID(int devID, int startNum);
	
	public native int playback_startRecord_devID(int devID, String filepath);
	public native int playback_startDownRecord_devID(int devID);
	public native void playback_stopDownRecord_devID(int devID);
	public native void playback_stopRecord_devID(int devID);
	
	/**
	 * Start and end times are each split by the caller into six separate ints, in the order year,
	 * month, day, hour, minute, second.
	 */
	public native int playback_searchVideoFile_devID(int devID, int channel, int sYear, int sMonth, int sDay, int sHour, int sMinute, int sSecond,
															int eYear, int eMonth, int eDay, int eHour, int eMinute, int eSecond);
	public native int playback_searchDownloadVideoFile_devID(int devID, int channel, int sYear, int sMonth, int sDay, int sHour, int sMinute, int sSecond,
			int eYear, int eMonth, int eDay, int eHour, int eMinute, int eSecond);
	
	public native int voiceTalk_requestVoiceTalk_devID(int devID);
	/**
	 * The byte count is passed separately from the array.
	 */
	public native int voiceTalk_sendVoiceTalk_devID(int devID, byte[] voiceBuffer, int length);
	public native int voiceTalk_stopVoiceTalk_devID(int devID);
	
	
	/**
	 * Takes a devType rather than a devID, unlike the other zero-video calls.
	 */
	public native boolean zeroVideo_get_zeroVideo_devType(int devType);
	public native int zeroVideo_requestZeroVideo_devID(int devID, int channel, int bufferSize); 
	public native int zeroVideo_stopZeroVideo_devID(int devID);
	public native int zeroVideo_startRecord_devID(int devID, String filepath);
	public native void zeroVideo_stopRecord_devID(int devID);
}
