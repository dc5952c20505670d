/*
 * Plays live video for the channels passed in the intent, one SurfaceView and status label each.
 * onCreate gives every cell an H264 decoder and a background thread that logs in, connects the
 * channel and requests video, then posts the result to stateHandler to set the label. Frames
 * arrive through devManager_didReceivedVideoData, are matched to a cell by device ID and channel,
 * decoded into one shared buffer and drawn. Each cell's first frame is also saved as a thumbnail.
 */
package com.valbevan.vssmobile.playview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.decoder.H264Dec;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DirInfo;
import com.valbevan.vssmobile.libzlvss.DevManagerListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssviewer.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 实时视频页面: live view of the 1-4 channels in "RealPlayer_devices", one cell a channel
 */
public class RealPlayerActivity extends Activity implements DevManagerListener {
	/**
	 * Two bytes per RGB_565 pixel, so 1280 x 792 x 2 = 2,027,520 bytes holds one frame of up to
	 * 1280 by 792.
	 */
	private static final int MAX_IMG_BUFFER_SIZE = 1280 * 792 * 2;
	private static final int SHOW_STATE = 1;

	Zlvss m_zlvss = Zlvss.getInstance();

	private List<DevCart> m_devCartsList;
	/**
	 * Written by each start thread; until then an entry is 0, and incoming frames are matched
	 * against that.
	 */
	private int[] m_devIDs;
	private long[] m_decoders;
	private boolean[] m_thumbnailSaved;
	private SurfaceView[] m_surfaces;
	private TextView[] m_detailTexts;
	/**
	 * One output buffer for every cell; drawFrame is synchronized, so only one decode writes into
	 * it at a time.
	 */
	private byte[] m_imageData = new byte[MAX_IMG_BUFFER_SIZE];
	private boolean m_isExit = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_realplayer);

		m_zlvss.setDevManagerListener(this);
		m_devCartsList = (List<DevCart>) getIntent().getSerializableExtra("RealPlayer_devices");

		// Only four surfaces and labels exist, so the device list must hold at most four entries.
		int[] surfaceIds = { R.id.realplayer_surface1, R.id.realplayer_surface2, R.id.realplayer_surface3, R.id.realplayer_surface4 };
		int[] textIds = { R.id.realplayer_detailtext1, R.id.realplayer_detailtext2, R.id.realplayer_detailtext3, R.id.realplayer_detailtext4 };
		int count = m_devCartsList.size();
		m_devIDs = new int[count];
		m_decoders = new long[count];
		m_thumbnailSaved = new boolean[count];
		m_surfaces = new SurfaceView[count];
		m_detailTexts = new TextView[count];
		for (int i = 0; i < count; i++) {
			m_surfaces[i] = (SurfaceView) findViewById(surfaceIds[i]);
			m_detailTexts[i] = (TextView) findViewById(textIds[i]);
			m_detailTexts[i].setText(R.string.playerview_detailtext_connecting);
			// Created before its thread starts, so the decoder exists before any video is
			// requested.
			m_decoders[i] = H264Dec.InitDecoder();
			startVideoThread(i);
		}

		UINavigationBar navigationBar = (UINavigationBar) findViewById(R.id.navigation_realplayer);
		navigationBar.getBtn_left().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		m_isExit = true;
		for (int i = 0; i < m_devCartsList.size(); i++) {
			// Stops each stream with the ID its thread stored and the stream index 0 used in the
			// request.
			m_zlvss.devmanager_stopVideoFromDevice_devID(m_devIDs[i], m_devCartsList.get(i).getChannelNum(), 0);
			// Same lock as drawFrame, so a decoder is not released while a frame is being decoded
			// with it.
			synchronized (this) {
				H264Dec.UninitDecoder(m_decoders[i]);
			}
		}
		super.onDestroy();
	}

	/*-------------- 登录设备, 连接通道, 请求视频 (in the background) -------------*/
	private void startVideoThread(final int index) {
		new Thread() {
			@Override
			public void run() {
				DevCart devCart = m_devCartsList.get(index);
				int chn = devCart.getChannelNum();
				int devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(devCart.getDeviceInfo());
				m_devIDs[index] = devID;
				int state = 1;
				// Logs in only when the main-connection check returns 2, and stores the outcome as
				// the device's online flag: 1 for a positive result, 0 otherwise.
				if (m_zlvss.devmanager_isConnectMainToDevice(devID) == 2) {
					state = m_zlvss.devmanager_loginToDevice_devID(devID);
					DeviceInfoDBManager.updateDeviceState(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()), state > 0 ? 1 : 0);
				}
				// Each step runs only if the previous one gave a positive result; the channel is
				// connected only when its check returns non-zero.
				if (state > 0 && m_zlvss.devmanager_isConnectVideoToDevice(devID, chn) != 0) {
					state = m_zlvss.devmanager_connectVideoToDevice_devID(devID, chn);
				}
				if (state > 0 && !m_isExit) {
					state = m_zlvss.devmanager_requestVideoFromDevice_devID(devID, chn, 0);
				}
				// Posted on failure too, so every cell's label moves on from the connecting text.
				stateHandler.sendMessage(stateHandler.obtainMessage(SHOW_STATE, index, state));
			}
		}.start();
	}

	private Handler stateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A positive result hides the label to uncover the video; -21 and -23 get their own
			// messages, and any other value gets the general failure text.
			if (msg.arg2 > 0) {
				m_detailTexts[msg.arg1].setVisibility(View.GONE);
			} else if (msg.arg2 == -21) {
				m_detailTexts[msg.arg1].setText(R.string.playerview_detailtext_pwdError);
			} else if (msg.arg2 == -23) {
				m_detailTexts[msg.arg1].setText(R.string.playerview_detailtext_devNoUser);
			} else {
				m_detailTexts[msg.arg1].setText(R.string.playerview_detailtext_devFailed);
			}
		}
	};

	/*-------------- 解码并显示视频数据 -------------*/
	@Override
	public void devManager_didReceivedVideoData(int devID, int channel, byte[] data, int len, int width, int height,
			int isP2P, int proxy, int bWidth, long dataFlow) {
		for (int i = 0; i < m_devCartsList.size(); i++) {
			// No break: if the same device and channel fill two cells, both draw the frame.
			if (m_devIDs[i] == devID && m_devCartsList.get(i).getChannelNum() == channel) {
				drawFrame(i, data, len);
			}
		}
	}

	private synchronized void drawFrame(int index, byte[] data, int len) {
		int[] videoResult = new int[4];
		// A result of zero or less means this data gave no picture, so nothing is drawn.
		if (H264Dec.DecoderNal(m_decoders[index], data, len, videoResult, m_imageData) <= 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(videoResult[2], videoResult[3], Bitmap.Config.RGB_565);
		// Copies width x height x 2 bytes, e.g. 704 x 576 gives 811,008.
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(m_imageData, 0, videoResult[2] * videoResult[3] * 2));
		// Only the first decoded frame of each cell is saved, keyed by the device record number
		// and channel.
		if (!m_thumbnailSaved[index]) {
			DevCart devCart = m_devCartsList.get(index);
			ThumbnailsManager.saveThumbnails(bmp, Integer.valueOf(devCart.getDeviceInfo().getDjLsh()), devCart.getChannelNum());
			m_thumbnailSaved[index] = true;
		}
		SurfaceHolder holder = m_surfaces[index].getHolder();
		// lockCanvas returns null while the surface is not ready; the frame is then dropped.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			// Clears to black, then stretches the bitmap over the whole surface frame without
			// keeping its aspect ratio.
			canvas.drawBitmap(bmp, null, holder.getSurfaceFrame(), null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void devManager_didReceivedAudioData(int devID, int channel, byte[] data, int len, int type) {
	}

	@Override
	public void devManager_didReceivedAlarmInfo(int devID, int channel, byte[] data, int len) {
	}

	@Override
	public void devManager_didReceivedVideoFileData(int devID, byte[] data, int len, int width, int height, double percent) {
	}

	@Override
	public void devManager_didReceivedAudioFileData(int devID, byte[] data, int len, int type) {
	}

	@Override
	public void devManager_didReceivedVideoFileResult(int devID, ArrayList<DirInfo> dirInfos) {
	}

	@Override
	public void devManager_didReceivedRecordData(int devID, int channel, byte[] data, int len, int width, int height, int rate) {
	}

	@Override
	public void devManager_didReceivedVoiceTalkData(int devID, byte[] data, int len, int type) {
	}

	@Override
	public void devManager_didReceivedVideoDownData(int devID, byte[] data, int len, int width, int height, int rate, double percent) {
	}
}
