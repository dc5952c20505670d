package com.valbevan.vssmobile.entity;

// Audio on the main and the secondary stream, one byte a channel (1 = on)
public class DeviceAudioConfig
{
	byte[] mainAudioEnable;
	byte[] assiAudioEnable;

	public DeviceAudioConfig(byte[] mainAudioEnable, byte[] assiAudioEnable) {
		this.mainAudioEnable = mainAudioEnable;
		this.assiAudioEnable = assiAudioEnable;
	}

	public byte[] getMainAudioEnable() {
		return mainAudioEnable;
	}
	public byte[] getAssiAudioEnable() {
		return assiAudioEnable;
	}
}
