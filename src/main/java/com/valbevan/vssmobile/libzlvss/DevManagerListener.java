package com.valbevan.vssmobile.libzlvss;

import com.valbevan.vssmobile.entity.DirInfo;

import java.util.ArrayList;

// Callbacks of the device library: video, audio, alarms, recordings and their search
public interface DevManagerListener {
	public void devManager_didReceivedVideoData(int devID, int channel, byte[] data, int len, int width, int height, int isP2P, int proxy, int bWidth, long dataFlow);
	public void devManager_didReceivedAudioData(int devID, int channel, byte[] data, int len, int type);
	public void devManager_didReceivedAlarmInfo(int devID, int channel, byte[] data, int len);
	public void devManager_didReceivedVideoFileData(int devID, byte[] data, int len, int width, int height, double percent);
	public void devManager_didReceivedAudioFileData(int devID, byte[] data, int len, int type);
	public void devManager_didReceivedVideoFileResult(int devID, ArrayList<DirInfo> dirInfos);
	public void devManager_didReceivedRecordData(int devID, int channel, byte[] data, int len, int width, int height, int rate);
	public void devManager_didReceivedVoiceTalkData(int devID, byte[] data, int len, int type);
	public void devManager_didReceivedVideoDownData(int devID, byte[] data, int len, int width, int height, int rate, double percent);
}
