// Stand-in for the DVR/camera SDK (libZlvss, native; a device can't be had here): a Robolectric shadow
// of Zlvss that simulates the devices listed in stubs/data/devices.txt. It keeps their login and
// connection state, answers searches and settings through the listeners, and streams H.264 frames
// (a plain picture of the device's size in one colour a channel, encoded with jcodec) from its own
// threads until stopped.
// A recording plays through in 100 frames at normal speed.
package com.valbevan.vssmobile.stubs;

import com.valbevan.vssmobile.entity.DeviceAudioConfig;
import com.valbevan.vssmobile.entity.DeviceCloudStorageConfig;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DirInfo;
import com.valbevan.vssmobile.libzlvss.DevConfigListener;
import com.valbevan.vssmobile.libzlvss.DevManagerListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulates the Zlvss device SDK for Robolectric tests, with devices read from the /devices.txt
 * resource by reset(), which runs once when the class loads and again whenever a test calls it.
 * createDevice hands out devIDs and keeps the DeviceInfo under each, and loginToDevice checks that
 * info against the listed device's user and password. The connect and disconnect calls only flip
 * per-device flags, while settings searches answer synchronously through the registered
 * DevConfigListener. Live, zero-channel and playback requests start daemon Stream threads that
 * send one cached one-colour H.264 IDR frame every FRAME_MS to the DevManagerListener until they
 * are stopped. Playback advances its position by speed times 0.01 for each frame and stops at 1.
 * Tests read the sent remote keys, the zero-channel requests and the running stream count through
 * static accessors.
 */
@Implements(Zlvss.class)
public class ShadowZlvss {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	public static final int FRAME_MS = 100;
	// colour of each channel's picture (channel 1 first), RGB
	public static final int[] CHANNEL_COLORS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xffffff, 0x808080 };
	static String p2pServer = "";

	static final List<Device> devices = new ArrayList<Device>();
	static final List<Integer> remoteKeys = new ArrayList<Integer>();
	static final List<String> zeroRequests = new ArrayList<String>();
	private static final Map<Integer, DeviceInfo> logins = new HashMap<Integer, DeviceInfo>();
	private static int nextDevID = 1;
	private static final Map<String, byte[]> frames = new HashMap<String, byte[]>();
	private static DevManagerListener managerListener;
	private static DevConfigListener configListener;

	static class Device {
		String type, address, user, password;
		int channels, width, height;
		boolean zero;
		List<Date[]> recordings = new ArrayList<Date[]>();
		int devID = 0;
		boolean loggedIn, subConnected;
		boolean[] videoConnected;
		Map<Integer, Stream> streams = new HashMap<Integer, Stream>();
		Stream playback;
		boolean recording;
		byte[] mainAudio = new byte[32], assiAudio = new byte[32];
		byte[][] cloud = { new byte[32], new byte[32], new byte[32], new byte[32] };
		boolean mobilePush = false;
	}

	// Resets every device to its listed, logged-out state
	public static synchronized void reset() {
		for (Device device : devices) {
			for (Stream stream : device.streams.values()) stream.stopped = true;
			if (device.playback != null) device.playback.stopped = true;
		}
		devices.clear();
		remoteKeys.clear();
		zeroRequests.clear();
		logins.clear();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(ShadowZlvss.class.getResourceAsStream("/devices.txt"), "UTF-8"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("p2pserver")) p2pServer = f[1];
				if (f.length < 7 || f[0].startsWith("#")) continue;
				Device device = new Device();
				device.type = f[0];
				device.address = f[1];
				device.user = f[2];
				device.password = f[3];
				device.channels = Integer.parseInt(f[4]);
				device.zero = f[5].equals("yes");
				device.width = Integer.parseInt(f[6].split("x")[0]);
				device.height = Integer.parseInt(f[6].split("x")[1]);
				device.videoConnected = new boolean[device.channels + 1];
				if (f.length > 7) {
					for (String range : f[7].split(",")) {
						String[] times = range.split("/");
						device.recordings.add(new Date[] { format.parse(times[0]), format.parse(times[1]) });
					}
				}
				devices.add(device);
			}
			reader.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static {
		reset();
	}

	// the remote-keyboard commands the devices were sent
	public static synchronized List<Integer> getRemoteKeys() {
		return new ArrayList<Integer>(remoteKeys);
	}

	// the zero-channel layouts the devices were asked for, as "views/page"
	public static synchronized List<String> getZeroRequests() {
		return new ArrayList<String>(zeroRequests);
	}

	// how many live, zero-channel or playback streams are being sent
	public static synchronized int getStreamCount() {
		int count = 0;
		for (Device device : devices) {
			for (Stream stream : device.streams.values()) if (!stream.stopped) count++;
			if (device.playback != null && !device.playback.stopped) count++;
		}
		return count;
	}

	private static String addressOf(DeviceInfo info) {
		if ("1".equals(info.getIsP2P())) return info.getUuid();
		if (!info.getIpaddr().equals("")) return info.getIpaddr() + ":" + info.getnPort();
		return info.getDomain() + ":" + info.getnPort();
	}

	private static synchronized Device find(DeviceInfo info) {
		String address = addressOf(info);
		for (Device device : devices) {
			if (device.address.equalsIgnoreCase(address)) return device;
		}
		return null;
	}

	private static synchronized Device byID(int devID) {
		for (Device device : devices) {
			if (device.devID == devID && devID > 0) return device;
		}
		return null;
	}

	// login answer: channels, -1 unknown address, -21 wrong password, -23 unknown user
	private static int check(Device device, DeviceInfo info) {
		if (device == null) return -1;
		if (!device.user.equals(info.getUserName())) return -23;
		if (!device.password.equals(info.getPasswd())) return -21;
		return device.channels;
	}

	@Implementation
	protected void sharedInstance() {
	}

	@Implementation
	protected void setDevManagerListener(DevManagerListener callback) {
		managerListener = callback;
	}

	@Implementation
	protected void setDevConfigListener(DevConfigListener callback) {
		configListener = callback;
	}

	@Implementation
	protected void clearDevConfigListener() {
		configListener = null;
	}

	@Implementation
	protected String getP2PServerIPAddr() {
		return p2pServer;
	}

	@Implementation
	protected int return_p2pserver_status() {
		return 1;
	}

	@Implementation
	protected int p2pserver_reconnect() {
		return 1;
	}

	@Implementation
	protected int devmanager_addDevice_deviceInfo(DeviceInfo info) {
		return check(find(info), info);
	}

	@Implementation
	protected int devmanager_createDevice_deviceInfo(DeviceInfo info) {
		return create(info);
	}

	@Implementation
	protected int devmanager_get_devID_fromDeviceInfo(DeviceInfo info) {
		return idOf(info);
	}

	private static synchronized int create(DeviceInfo info) {
		int devID = idOf(info);
		if (devID > 0) return devID;
		devID = nextDevID++;
		logins.put(devID, info);
		Device device = find(info);
		if (device != null && device.devID == 0) device.devID = devID;
		return devID;
	}

	private static synchronized int idOf(DeviceInfo info) {
		String address = addressOf(info);
		for (Map.Entry<Integer, DeviceInfo> entry : logins.entrySet()) {
			DeviceInfo known = entry.getValue();
			if (addressOf(known).equalsIgnoreCase(address) && known.getUserName().equals(info.getUserName())
					&& known.getPasswd().equals(info.getPasswd())) {
				return entry.getKey();
			}
		}
		return 0;
	}

	@Implementation
	protected int devmanager_loginToDevice_devID(int devID) {
		DeviceInfo info;
		synchronized (ShadowZlvss.class) {
			info = logins.get(devID);
		}
		if (info == null) return -1;
		Device device = find(info);
		int state = check(device, info);
		if (state > 0) {
			device.devID = devID;
			device.loggedIn = true;
		}
		return state;
	}

	@Implementation
	protected void devmanager_logoutFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device != null) {
			device.loggedIn = false;
			device.subConnected = false;
			Arrays.fill(device.videoConnected, false);
		}
	}

	private boolean loggedIn(int devID) {
		Device device = byID(devID);
		return device != null && device.loggedIn;
	}

	@Implementation
	protected int devmanager_isConnectMainToDevice(int devID) {
		return loggedIn(devID) ? 1 : 2;
	}

	@Implementation
	protected boolean devmanager_test_mainIsConnected(int devID) {
		return loggedIn(devID);
	}

	@Implementation
	protected int devmanager_isConnectSubToDevice(int devID) {
		Device device = byID(devID);
		return device != null && device.subConnected ? 1 : 2;
	}

	@Implementation
	protected int devmanager_connectSubToDevice_devID(int devID) {
		if (!loggedIn(devID)) return -11;
		byID(devID).subConnected = true;
		return 1;
	}

	@Implementation
	protected void devmanager_disconnectSubFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device != null) device.subConnected = false;
	}

	// 0 when the channel is connected already, 2 when not
	@Implementation
	protected int devmanager_isConnectVideoToDevice(int devID, int channel) {
		Device device = byID(devID);
		if (device == null || channel < 1 || channel > device.channels) return 2;
		return device.videoConnected[channel] ? 0 : 2;
	}

	@Implementation
	protected int devmanager_connectVideoToDevice_devID(int devID, int channel) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		if (channel < 1 || channel > device.channels) return -21;
		device.videoConnected[channel] = true;
		return 1;
	}

	@Implementation
	protected void devmanager_disconnectVideoFromDevice_devID(int devID, int channel) {
		Device device = byID(devID);
		if (device != null && channel >= 1 && channel <= device.channels) device.videoConnected[channel] = false;
	}

	@Implementation
	protected int devmanager_requestVideoFromDevice_devID(final int devID, final int channel, int subtype) {
		final Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		if (channel < 1 || channel > device.channels) return -21;
		Stream old = device.streams.get(channel);
		if (old != null) old.stopped = true;
		Stream stream = new Stream(channel, device) {
			@Override
			void send(byte[] frame) {
				DevManagerListener listener = managerListener;
				if (listener != null) {
					listener.devManager_didReceivedVideoData(devID, channel, frame, frame.length, device.width, device.height, 1, 0, 0, 0);
				}
			}
		};
		device.streams.put(channel, stream);
		stream.start();
		return 1;
	}

	@Implementation
	protected int devmanager_stopVideoFromDevice_devID(int devID, int channel, int subtype) {
		Device device = byID(devID);
		if (device == null) return -1;
		Stream stream = device.streams.remove(channel);
		if (stream != null) stream.stopped = true;
		return 1;
	}

	@Implementation
	protected int devmanager_remoteKeyboard_devID(int devID, int command) {
		if (!loggedIn(devID)) return -11;
		synchronized (ShadowZlvss.class) {
			remoteKeys.add(command);
		}
		return 1;
	}

	/*-------------- zero channel -------------*/
	@Implementation
	protected boolean zeroVideo_get_zeroVideo_devType(int devType) {
		return true;
	}

	@Implementation
	protected int zeroVideo_requestZeroVideo_devID(final int devID, int views, int page) {
		final Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		if (!device.zero) return -31;
		synchronized (ShadowZlvss.class) {
			zeroRequests.add(views + "/" + page);
		}
		startFileStream(device, devID, views, 0, false);
		return 1;
	}

	@Implementation
	protected int zeroVideo_stopZeroVideo_devID(int devID) {
		stopFileStream(byID(devID));
		return 1;
	}

	/*-------------- settings -------------*/
	@Implementation
	protected int deviceSetting_searchDeviceAbilityFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn || configListener == null) return -11;
		configListener.devConfig_didReceivedAudioInCaps(devID, device.channels);
		configListener.devConfig_didReceivedMobilePushAbility(devID, "p2p".equals(device.type));
		configListener.devConfig_didReceivedZeroAbility(devID, device.zero);
		return 1;
	}

	@Implementation
	protected int deviceSetting_searchSystemAttributeFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn || configListener == null) return -11;
		configListener.devConfig_didReceivedDeviceVersion(devID, (device.zero ? "1.6.0000.4" : "1.6.0000.1").getBytes());
		configListener.devConfig_didReceivedBuildDate(devID, "2014-6-20".getBytes());
		return 1;
	}

	@Implementation
	protected int deviceSetting_searchDeviceVersionFromDevice_devID(int devID) {
		return deviceSetting_searchSystemAttributeFromDevice_devID(devID);
	}

	@Implementation
	protected int deviceSetting_searchCaptureConfigFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn || configListener == null) return -11;
		configListener.devConfig_didReceivedDeviceBaseConfig(devID, new DeviceAudioConfig(device.mainAudio.clone(), device.assiAudio.clone()));
		return 1;
	}

	@Implementation
	protected int deviceSetting_updateCaptureConfigFromDevice_devID(int devID, DeviceAudioConfig config) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		device.mainAudio = config.getMainAudioEnable().clone();
		device.assiAudio = config.getAssiAudioEnable().clone();
		return 1;
	}

	@Implementation
	protected int deviceSetting_searchCloudStorageConfigFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn || configListener == null) return -11;
		configListener.devConfig_didReceivedCloudStorageConfig(devID, new DeviceCloudStorageConfig(device.cloud[0].clone(),
				device.cloud[1].clone(), device.cloud[2].clone(), device.cloud[3].clone()));
		return 1;
	}

	@Implementation
	protected int deviceSetting_updateCloudStorageConfigFromDevice_devID(int devID, DeviceCloudStorageConfig config) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		device.cloud = new byte[][] { config.getMetionCloudStorage().clone(), config.getLostCloudStorage().clone(),
				config.getOcclusionCloudStorage().clone(), config.getLocalCloudStorage().clone() };
		return 1;
	}

	@Implementation
	protected int deviceSetting_searchMobilePushConfigFromDevice_devID(int devID) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn || configListener == null) return -11;
		configListener.devConfig_didReceivedMobilePushEnable(devID, device.mobilePush);
		return 1;
	}

	@Implementation
	protected int deviceSetting_updateMobilePushConfigFromDevice_devID(int devID, boolean mobilePush) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		device.mobilePush = mobilePush;
		return 1;
	}

	/*-------------- playback -------------*/
	@Implementation
	protected int playback_searchVideoFile_devID(int devID, int channel, int sYear, int sMonth, int sDay, int sHour, int sMinute,
			int sSecond, int eYear, int eMonth, int eDay, int eHour, int eMinute, int eSecond) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		if (channel < 1 || channel > device.channels) return -21;
		Date begin = date(sYear, sMonth, sDay, sHour, sMinute, sSecond);
		Date end = date(eYear, eMonth, eDay, eHour, eMinute, eSecond);
		ArrayList<DirInfo> found = new ArrayList<DirInfo>();
		for (Date[] recording : device.recordings) {
			if (recording[0].before(end) && recording[1].after(begin)) {
				found.add(new DirInfo(fields(recording[0]), fields(recording[1])));
			}
		}
		if (managerListener != null) managerListener.devManager_didReceivedVideoFileResult(devID, found);
		return 1;
	}

	@Implementation
	protected int playback_requestVideoFile_devID(int devID, int channel, DirInfo directory) {
		Device device = byID(devID);
		if (device == null || !device.loggedIn) return -11;
		if (channel < 1 || channel > device.channels) return -21;
		startFileStream(device, devID, channel, 0, true);
		return 1;
	}

	@Implementation
	protected void playback_playVideoFile_devID(int devID, int playFormat, DirInfo directory, double position) {
		Device device = byID(devID);
		if (device != null && device.playback != null) {
			startFileStream(device, devID, device.playback.channel, position, true);
		}
	}

	@Implementation
	protected void playback_pauseVideoFile_devID(int devID) {
		Device device = byID(devID);
		if (device != null && device.playback != null) device.playback.paused = true;
	}

	@Implementation
	protected void playback_continueVideoFile_devID(int devID) {
		Device device = byID(devID);
		if (device != null && device.playback != null) {
			device.playback.paused = false;
			device.playback.speed = 1;
		}
	}

	@Implementation
	protected void playback_quickPlayVideoFile_devID(int devID) {
		Device device = byID(devID);
		if (device != null && device.playback != null) device.playback.speed = Math.min(device.playback.speed * 2, 8);
	}

	@Implementation
	protected void playback_slowPlayVideoFile_devID(int devID) {
		Device device = byID(devID);
		if (device != null && device.playback != null) device.playback.speed = Math.max(device.playback.speed / 2, 0.125);
	}

	@Implementation
	protected int playback_stopVideoFile_devID(int devID, int startNum) {
		stopFileStream(byID(devID));
		return 1;
	}

	@Implementation
	protected int playback_startRecord_devID(int devID, String filepath) {
		Device device = byID(devID);
		if (device == null || device.playback == null) return -1;
		device.recording = true;
		return 1;
	}

	@Implementation
	protected void playback_stopRecord_devID(int devID) {
		Device device = byID(devID);
		if (device != null) device.recording = false;
	}

	// recordings and zero-channel video come through devManager_didReceivedVideoFileData
	private void startFileStream(final Device device, final int devID, int channel, double position, final boolean isFile) {
		stopFileStream(device);
		Stream stream = new Stream(channel, device) {
			@Override
			void send(byte[] frame) {
				DevManagerListener listener = managerListener;
				if (isFile) {
					this.position += speed * 0.01;
					if (this.position >= 1) {
						this.position = 1;
						stopped = true;
					}
				}
				if (listener != null) {
					listener.devManager_didReceivedVideoFileData(devID, frame, frame.length, device.width, device.height, isFile ? this.position : 0);
					if (device.recording) {
						listener.devManager_didReceivedRecordData(devID, channel, frame, frame.length, device.width, device.height, 1000 / FRAME_MS);
					}
				}
			}
		};
		stream.position = position;
		device.playback = stream;
		stream.start();
	}

	private void stopFileStream(Device device) {
		if (device != null && device.playback != null) {
			device.playback.stopped = true;
			device.playback = null;
			device.recording = false;
		}
	}

	private static Date date(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar.getTime();
	}

	private static int[] fields(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
	}

	// One H.264 IDR frame (SPS, PPS, slice) of a WIDTH x HEIGHT picture in one colour
	public static byte[] frameOf(int rgb) {
		return frameOf(rgb, WIDTH, HEIGHT);
	}

	static synchronized byte[] frameOf(int rgb, int width, int height) {
		String key = rgb + "/" + width + "x" + height;
		byte[] frame = frames.get(key);
		if (frame == null) {
			Picture picture = Picture.create(width, height, ColorSpace.RGB);
			byte[] pixels = picture.getPlaneData(0);
			for (int i = 0; i < pixels.length; i += 3) {
				pixels[i] = (byte) (((rgb >> 16) & 0xff) - 128);
				pixels[i + 1] = (byte) (((rgb >> 8) & 0xff) - 128);
				pixels[i + 2] = (byte) ((rgb & 0xff) - 128);
			}
			Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
			ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(picture, yuv);
			H264Encoder encoder = H264Encoder.createH264Encoder();
			ByteBuffer out = encoder.encodeIDRFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
			frame = new byte[out.remaining()];
			out.get(frame);
			frames.put(key, frame);
		}
		return frame;
	}

	// A stream of one channel's frames, every FRAME_MS, until stopped
	abstract static class Stream extends Thread {
		final int channel;
		final Device device;
		volatile boolean stopped = false, paused = false;
		volatile double speed = 1, position = 0;

		Stream(int channel, Device device) {
			this.channel = channel;
			this.device = device;
			setDaemon(true);
		}

		abstract void send(byte[] frame);

		@Override
		public void run() {
			byte[] frame = frameOf(CHANNEL_COLORS[(channel - 1) % CHANNEL_COLORS.length], device.width, device.height);
			while (!stopped) {
				if (!paused) send(frame);
				try {
					Thread.sleep(FRAME_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
