package com.valbevan.vssmobile.entity;

// Upload to the cloud on motion, video loss, occlusion and local alarm, one byte a channel (1 = on)
public class DeviceCloudStorageConfig
{
	byte[] metionCloudStorage;
	byte[] lostCloudStorage;
	byte[] occlusionCloudStorage;
	byte[] localCloudStorage;

	public DeviceCloudStorageConfig(byte[] metion, byte[] lost, byte[] occlusion, byte[] local) {
		metionCloudStorage = metion;
		lostCloudStorage = lost;
		occlusionCloudStorage = occlusion;
		localCloudStorage = local;
	}

	public byte[] getMetionCloudStorage() {
		return metionCloudStorage;
	}
	public byte[] getLostCloudStorage() {
		return lostCloudStorage;
	}
	public byte[] getOcclusionCloudStorage() {
		return occlusionCloudStorage;
	}
	public byte[] getLocalCloudStorage() {
		return localCloudStorage;
	}
}
