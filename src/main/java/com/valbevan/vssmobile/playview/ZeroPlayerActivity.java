/*
 * Shows a device's zero-channel video as a grid of 1, 4, 9 or 16 channels and lets the user page
 * through the channels or change the grid. onCreate binds the views and starts a worker thread.
 * That thread queries the device's version, build date and zero ability, whose answers arrive
 * through the DevConfigListener callbacks as fields plus volatile flags. It then logs in, opens
 * the sub link and one link per channel, and requests the first page. Paging, grid and refresh
 * actions each run their request on a new thread guarded by m_isCanChangeChn, and the request
 * threads post progress codes to controlHandler, which updates the progress bar, status text and
 * buttons. Frames arrive through devManager_didReceivedVideoFileData, are decoded by H264Dec into
 * a shared buffer and are drawn scaled onto the surface.
 */
package com.valbevan.vssmobile.playview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.FLAlertView;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.decoder.H264Dec;
import com.valbevan.vssmobile.entity.DeviceAudioConfig;
import com.valbevan.vssmobile.entity.DeviceCloudStorageConfig;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DevicePushConfig;
import com.valbevan.vssmobile.entity.DirInfo;
import com.valbevan.vssmobile.libzlvss.DevConfigListener;
import com.valbevan.vssmobile.libzlvss.DevManagerListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssviewer.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Registers itself in onCreate as both the device-manager and the device-config listener of the
 * shared Zlvss instance. Most callbacks are empty; only the version, build date, zero ability and
 * video-file data callbacks act.
 */
public class ZeroPlayerActivity extends Activity  implements DevManagerListener, DevConfigListener
{
	private static final String VSSMOBILE = "VssMobile";
	
	/**
	 * Layout type codes 1 to 4, not view counts; the switches in runSwitchViewsThread and in the
	 * login thread turn them into 1, 4, 9 or 16 views.
	 */
	private static final int ZL_ZERO_VIEWS_TYPE_1             = 1; 
	private static final int ZL_ZERO_VIEWS_TYPE_4             = 2; 
	private static final int ZL_ZERO_VIEWS_TYPE_9             = 3; 
	private static final int ZL_ZERO_VIEWS_TYPE_16            = 4; 
	
	/**
	 * Message codes for controlHandler. Worker threads post them so widget changes happen on the
	 * handler's thread. The three SHOW_*_STATE codes carry the library result as a bundle int
	 * under "state".
	 */
	private static final int INIT_CONTROLS                    = 1;
	private static final int PLAYING_CONTROLS                 = 2;
	private static final int SHOW_ZEROVIDEOABILITY            = 3;
	private static final int SHOW_LOGINTODEVICE_STATE         = 4;
	private static final int SHOW_CONNECTSUBTODEVICE_STATE    = 5;
	private static final int SHOW_REQUESTZEROVIDEOTODEVICE_STATE = 6;
	
	/**
	 * Library singleton; this activity registers itself as its listeners before any query is sent.
	 */
	Zlvss m_zlvss = Zlvss.getInstance();
	private UINavigationBar m_navigationBar = null;
	
	View m_playView = null;
	SurfaceView m_surface = null;
	
	TextView m_devnameText = null;
	TextView m_detailText = null;
	ImageButton m_refreshButton = null;
	ProgressBar m_progressBar = null;
	
	ImageButton m_oneButton = null;
	ImageButton m_fourButton = null;
	ImageButton m_nineButton = null;
	ImageButton m_sixteenButton = null;
	ImageButton m_turnLeftButton = null;
	ImageButton m_turnRightButton = null;
	
	/**
	 * Device passed in the launch intent; the login thread resolves m_devID from it, and every
	 * later library call uses that ID.
	 */
	DeviceInfo m_devInfo = null;
	int        m_devID;
	String     m_devVersion;
	int        m_devChnNum = 0;
	/**
	 * m_curChnNum is the 1-based first channel of the page on screen: it is set to 1 after each
	 * successful full request and moved by the turn buttons. m_viewsNum holds a
	 * ZL_ZERO_VIEWS_TYPE_* code, not a view count.
	 */
	int        m_curChnNum = 0;
	int        m_viewsNum = 0;
	
	/**
	 * The login thread clears each flag before sending its query, and the matching config callback
	 * sets it after writing the value field. Because the flag is volatile, the polling thread also
	 * sees the value once it sees the flag.
	 */
	volatile boolean m_isRev_devVersion;
	volatile boolean m_isRev_buildDate;
	String  m_buildDate;
	boolean m_isZeroAbility;
	volatile boolean m_isRev_zeroAbility;
	
	boolean m_isplay_status = false;
	/**
	 * False while a request thread runs; grid and turn clicks check it and show an alert instead
	 * of starting another request. m_isExit tells the login thread not to request video after the
	 * user has left.
	 */
	boolean m_isCanChangeChn = true;
	boolean m_isRecord = false;
	boolean m_isExit = false;
	
	/**
	 * Holds the result of whichever library step ran last in the login thread; the final positive
	 * check before the video request depends on that order.
	 */
	int      m_status;
	
	/**
	 * Native decoder handle from H264Dec.InitDecoder, released in exitDeleteDevice. m_rect is the
	 * destination rectangle that frames are scaled into, refreshed on each pre-draw.
	 */
	long m_decoder = -1;
	Rect m_rect = null;
	/**
	 * Output buffer that the decoder fills and the bitmap copies from; for an RGB_565 frame,
	 * copyPixelsFromBuffer needs width*height*2 bytes of it.
	 */
	private static final int MAX_IMG_BUFFER_SIZE = 1013760 * 2;
	byte[] m_imageData = new byte[MAX_IMG_BUFFER_SIZE];
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Installs a process-wide default handler: an uncaught exception on any thread without its
		// own handler becomes a toast and a log entry, and it is not passed on to the previous
		// default handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Toast.makeText(getApplicationContext(), "Crash: " + ex.getMessage(), Toast.LENGTH_LONG).show();
				Log.e("@", "Crash dump", ex);
			}
			
		});
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zeroplayer);
		
		// Registering before the login thread starts ensures that the config answers to its
		// queries reach this activity.
		m_zlvss.setDevManagerListener(this);
		m_zlvss.setDevConfigListener(this);
		// Requires the launching intent to carry a DeviceInfo under this key. The channel count
		// read from it picks the first layout and bounds the right-turn button.
		m_devInfo = (DeviceInfo)this.getIntent().getExtras().get("ZeroDeviceInfo");
		m_devChnNum = Integer.valueOf(m_devInfo.getnChnNum());
		
		m_navigationBar = (UINavigationBar) findViewById(R.id.navigation_zeroplayer);
		m_playView = findViewById(R.id.zeroplayer_playview);
		m_surface = (SurfaceView) findViewById(R.id.zeroplayer_surface);
		m_devnameText = (TextView) findViewById(R.id.zeroplayer_deviceinfo_txt);
		m_detailText = (TextView) findViewById(R.id.zeroplayer_detailtext);
		m_refreshButton = (ImageButton) findViewById(R.id.zeroplayer_refresh);
		m_progressBar = (ProgressBar) findViewById(R.id.zeroplayer_progress);
		
		m_oneButton = (ImageButton) findViewById(R.id.zeroview_control_1);
		m_fourButton = (ImageButton) findViewById(R.id.zeroview_control_4);
		m_nineButton = (ImageButton) findViewById(R.id.zeroview_control_9);
		m_sixteenButton = (ImageButton) findViewById(R.id.zeroview_control_16);
		m_turnLeftButton = (ImageButton) findViewById(R.id.zeroview_control_left);
		m_turnRightButton = (ImageButton) findViewById(R.id.zeroview_control_right);
		
		// Both navigation buttons share one listener class, which decides by the button's tag.
		m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
		m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());
	
		OnControlsClickListener onControlsClickListener = new OnControlsClickListener();
		m_oneButton.setOnClickListener(onControlsClickListener);
		m_fourButton.setOnClickListener(onControlsClickListener);
		m_nineButton.setOnClickListener(onControlsClickListener);
		m_sixteenButton.setOnClickListener(onControlsClickListener);
		m_turnLeftButton.setOnClickListener(onControlsClickListener);
		m_turnRightButton.setOnClickListener(onControlsClickListener);
		
		m_refreshButton.setOnClickListener(new OnRefreshButtonClickListener());

		m_devnameText.setText( m_devInfo.getDevname());
		
		// The handle lives until exitDeleteDevice releases it; every frame callback decodes with
		// it.
		m_decoder = H264Dec.InitDecoder();
		
		// Records the surface's measured size before every draw, so frames are scaled to the
		// current surface size. m_rect stays null until the first pre-draw pass, and returning
		// true lets the draw proceed.
		m_surface.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int eventwidth = m_surface.getMeasuredWidth();
				int eventheight = m_surface.getMeasuredHeight();
				m_rect = new Rect(0, 0, eventwidth, eventheight);
				return true;
			}
			
		});
		
		// Sender 0 marks the first start. The refresh button passes 1, which makes the thread drop
		// an existing sub link before it reconnects.
		startLoginRequestZeroVideoThread(0);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back goes through exitDeleteDevice, which may only show an alert; other keys get the
		// default handling.
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitDeleteDevice();
			result = false;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Runs the whole query, login and first request on a new thread so the blocking library calls
	 * stay off the UI thread; each call starts a fresh thread.
	 */
	public void startLoginRequestZeroVideoThread(final int sender)
	{
		new Thread()
		{
			public void run()
			{
				 runLoginRequestZeroVideoThread(sender);
			}
		}.start();
	}
	
	public void startSwitchViewsThread(final int viewsNum)
	{
		new Thread()
		{
			public void run()
			{
				runSwitchViewsThread(viewsNum);
			}
		}.start();
	}
	
	/**
	 * Refuses to leave while m_isRecord is set. Otherwise it marks m_isExit so a running login
	 * thread will not request video, stops the stream before releasing the decoder that the frame
	 * callback uses, and finishes the activity.
	 */
	public void exitDeleteDevice()
	{
		if(m_isRecord)
		{
			FLAlertView.showAlertDialog(this, R.string.alertMsg13);
		}
		else
		{
			m_isExit = true;
			m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
			H264Dec.UninitDecoder(m_decoder);
			finish();
		}
	}
	
	/**
	 * Grid buttons are refused while a request thread runs. Otherwise play is marked stopped and
	 * the new layout is requested from the first channel; the four grid methods differ only in the
	 * type they pass.
	 */
	public void btnSingleViewClick()
	{
		if(!m_isCanChangeChn)
			FLAlertView.showAlertDialog(this, R.string.alertMsg1);
		else
		{
			m_isplay_status = false;
			startSwitchViewsThread(ZL_ZERO_VIEWS_TYPE_1);	
		}
	}
	public void btnFourViewClick()
	{
		if(!m_isCanChangeChn)
			FLAlertView.showAlertDialog(this, R.string.alertMsg1);
		else
		{
			m_isplay_status = false;
			startSwitchViewsThread(ZL_ZERO_VIEWS_TYPE_4);	
		}
	}
	public void btnNineViewClick()
	{
		if(!m_isCanChangeChn)
			FLAlertView.showAlertDialog(this, R.string.alertMsg1);
		else
		{
			m_isplay_status = false;
			startSwitchViewsThread(ZL_ZERO_VIEWS_TYPE_9);	
		}
	}
	public void btnSixteenViewClick()
	{
		if(!m_isCanChangeChn)
			FLAlertView.showAlertDialog(this, R.string.alertMsg1);
		else
		{
			m_isplay_status = false;
			startSwitchViewsThread(ZL_ZERO_VIEWS_TYPE_16);	
		}
	}
	/**
	 * Pages back one screen and does nothing once the first channel is 1. The flag is cleared
	 * before the thread starts, so a second click cannot start another thread in the meantime.
	 */
	public void btnTurnLeftClick()
	{
		if(m_curChnNum > 1)
		{
			if(!m_isCanChangeChn)
				FLAlertView.showAlertDialog(this, R.string.alertMsg1);
			else
			{
				m_isplay_status = false;
				m_isCanChangeChn = false;
				new Thread()
				{
					public void run()
					{
						controlHandler.sendEmptyMessage(INIT_CONTROLS);
						m_isCanChangeChn = false;
						
						int nRet = 0;
						int curChn = m_curChnNum;
						// Steps back by the page size and asks for the index the library takes.
						// One view passes the channel index; 4 and 16 views divide by the page
						// size; 9 views step and divide by 8. Example: with 4 views from channel
						// 5, curChn becomes 1 and the page is 1/4 = 0; with 9 views from channel
						// 9, it becomes 1 and the page is 1/8 = 0.
						switch(m_viewsNum)
						{
						case ZL_ZERO_VIEWS_TYPE_1:
							curChn -= 1;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 1, (curChn - 1));
							break;
						case ZL_ZERO_VIEWS_TYPE_4:
							curChn -= 4;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 4, (curChn / 4));
							break;
						case ZL_ZERO_VIEWS_TYPE_9:
							curChn -= 8;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 9, (curChn / 8));
							break;
						case ZL_ZERO_VIEWS_TYPE_16:
							curChn -= 16;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 16, (curChn / 16));
							break;
						default:
							break;
						}
						
						Message msg = new Message();
						msg.what = SHOW_REQUESTZEROVIDEOTODEVICE_STATE;
						Bundle bundle = new Bundle();
						bundle.putInt("state", nRet);
						msg.setData(bundle);
						controlHandler.sendMessage(msg);
						// Only a positive result commits the new first channel. On failure the
						// stream is stopped and m_curChnNum keeps the old page.
						if(nRet > 0)
						{
							m_curChnNum = curChn;
							m_isplay_status = true;
							controlHandler.sendEmptyMessage(PLAYING_CONTROLS);
						}
						else
						{
							m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
						}
						m_isCanChangeChn = true;
					}
				}.start();
			}
		}
	}
	public void btnTurnRightClick()
	{
		// Stops at the last full page. Example: with 8 channels and 4 views, turning is allowed
		// from channel 1 but not from 5, since 5 >= 8-3; with one view it stops at channel 8.
		boolean isTurn = true;
		if(m_viewsNum == ZL_ZERO_VIEWS_TYPE_1 && m_curChnNum >= m_devChnNum)
			isTurn = false;
		else if(m_viewsNum == ZL_ZERO_VIEWS_TYPE_4 && m_curChnNum >= m_devChnNum-3)
			isTurn = false;
		else if(m_viewsNum == ZL_ZERO_VIEWS_TYPE_9 && m_curChnNum >= m_devChnNum-8)
			isTurn = false;
		else if(m_viewsNum == ZL_ZERO_VIEWS_TYPE_16 && m_curChnNum >= m_devChnNum-15)
			isTurn = false;

		if(isTurn)
		{
			if(!m_isCanChangeChn)
				FLAlertView.showAlertDialog(this, R.string.alertMsg1);
			else
			{
				m_isplay_status = false;
				m_isCanChangeChn = false;
				new Thread()
				{
					public void run()
					{
						controlHandler.sendEmptyMessage(INIT_CONTROLS);
						m_isCanChangeChn = false;
						
						int nRet = 0;
						int curChn = m_curChnNum;
						// Mirror of the left turn. Example: 4 views from channel 1 give curChn 5
						// and page 5/4 = 1; 16 views give 17 and page 17/16 = 1; one view from
						// channel 3 gives 4 and index 3.
						switch(m_viewsNum)
						{
						case ZL_ZERO_VIEWS_TYPE_1:
							curChn += 1;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 1, (curChn - 1));
							break;
						case ZL_ZERO_VIEWS_TYPE_4:
							curChn += 4;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 4, (curChn / 4));
							break;
						case ZL_ZERO_VIEWS_TYPE_9:
							curChn += 8;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 9, (curChn / 8));
							break;
						case ZL_ZERO_VIEWS_TYPE_16:
							curChn += 16;
							nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, 16, (curChn / 16));
							break;
						default:
							break;
						}
						
						Message msg = new Message();
						msg.what = SHOW_REQUESTZEROVIDEOTODEVICE_STATE;
						Bundle bundle = new Bundle();
						bundle.putInt("state", nRet);
						msg.setData(bundle);
						controlHandler.sendMessage(msg);
						if(nRet > 0)
						{
							m_curChnNum = curChn;
							m_isplay_status = true;
							controlHandler.sendEmptyMessage(PLAYING_CONTROLS);
						}
						else
						{
							m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
						}
						// Re-enabled after success and failure alike, once the UI messages have
						// been posted.
						m_isCanChangeChn = true;
					}
				}.start();
			}
		}
	}
	
	public void btnRefreshClick()
	{
		startLoginRequestZeroVideoThread(1);
	}
	
	private void show_zeroVideoAbility()
	{
		hideProgressBar();
		showDetailText(R.string.playerview_detailtext_devNoZero);
		hideRefreshButton();
	}
	/**
	 * Only negative results change the screen: the progress bar hides, a text is chosen by code,
	 * and refresh is offered. An unlisted negative code such as -5 keeps the connecting text from
	 * INIT_CONTROLS. A positive result leaves the progress bar running for the next step.
	 */
	private void show_loginToDevice_status(int state)
	{
		Log.d(VSSMOBILE, "登录状态 = "+state);
		if(state < 0)
		{
			hideProgressBar();
			if(state == -1)
				showDetailText(R.string.playerview_detailtext_P2PError);
			else if(state == -2 || state == -3)
				showDetailText(R.string.playerview_detailtext_devFailed);
			else
			{
				if(state == -11)
					showDetailText(R.string.playerview_detailtext_loginFailed);
				else if(state == -12)
					showDetailText(R.string.playerview_detailtext_devTimeout);
				else if(state == -21)
					showDetailText(R.string.playerview_detailtext_pwdError);
				else if(state == -22)
					showDetailText(R.string.playerview_detailtext_devLock);
				else if(state == -23)
					showDetailText(R.string.playerview_detailtext_devNoUser);
				else if(state == -24)
					showDetailText(R.string.playerview_detailtext_devLogged);
			}
			showRefreshButton();
		}
	}
	/**
	 * Same pattern for the sub link; codes -2, -3, -11 and -21 all map to the channel-failed text.
	 */
	private void show_connectSubToDevice_status(int state)
	{
		Log.d(VSSMOBILE, "辅连接请求状态 = "+state);
		if(state < 0)
		{
			hideProgressBar();
			if(state == -1)
				showDetailText(R.string.playerview_detailtext_P2PError);
			else if(state == -2 || state == -3)
				showDetailText(R.string.playerview_detailtext_chnFailed);
			else
			{
				if(state == -11)
					showDetailText(R.string.playerview_detailtext_chnFailed);
				else if(state == -12)
					showDetailText(R.string.playerview_detailtext_chnTimeout);
				else if(state == -21)
					showDetailText(R.string.playerview_detailtext_chnFailed);
			}
			showRefreshButton();
		}
	}
	/**
	 * Hides the progress bar even on success, because the request result ends each flow; the
	 * playing state itself comes from the PLAYING_CONTROLS message posted after this one.
	 */
	private void show_requestZeroVideoFromDevice_status(int state)
	{
		Log.d(VSSMOBILE, "请求零通道视频数据状态 = "+state);

		hideProgressBar();
		if(state < 0)
		{
			// -31 is the only code here that reports missing zero support; an unlisted negative
			// code keeps the connecting text.
			if(state == -1 || state == -2 || state == -11)
				showDetailText(R.string.playerview_detailtext_chnFailed);
			else if(state == -12)
				showDetailText(R.string.playerview_detailtext_chnTimeout);
			else if(state == -21)
				showDetailText(R.string.playerview_detailtext_chnFailed);
			else if(state == -31)
				showDetailText(R.string.playerview_detailtext_devNoZero);
			showRefreshButton();
		}
	}

	private void showProgressBar()
	{
		m_progressBar.setVisibility(View.VISIBLE);
	}
	private void hideProgressBar()
	{
		m_progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * The caption is looked up by id on each call and is shown and hidden together with the
	 * button.
	 */
	private void showRefreshButton()
	{
		m_refreshButton.setVisibility(View.VISIBLE);
		findViewById(R.id.zeroplayer_refresh_txt).setVisibility(View.VISIBLE);
	}
	private void hideRefreshButton()
	{
		m_refreshButton.setVisibility(View.GONE);
		findViewById(R.id.zeroplayer_refresh_txt).setVisibility(View.GONE);
	}
	private void showDetailText(int stringId)
	{
		m_detailText.setVisibility(View.VISIBLE);
		m_detailText.setText(stringId);
	}
	private void hideDetailText()
	{
		m_detailText.setVisibility(View.GONE);
	}
	
	/**
	 * Called only when a device lacks zero video; nothing in this class enables these buttons
	 * again.
	 */
	private void disableAllButtons()
	{
		m_oneButton.setEnabled(false);
		m_fourButton.setEnabled(false);
		m_nineButton.setEnabled(false);
		m_sixteenButton.setEnabled(false);
		m_turnLeftButton.setEnabled(false);
		m_turnRightButton.setEnabled(false);
	}
	/**
	 * Runs on a worker thread. It queries and waits for the device facts, decides zero support,
	 * checks or makes the main login, opens the sub link and per-channel links, then requests the
	 * first page. Every exit leaves m_isCanChangeChn true except the unsupported case, which
	 * disables the buttons instead.
	 */
	private void runLoginRequestZeroVideoThread(final int sender)
	{
		controlHandler.sendEmptyMessage(INIT_CONTROLS);
		m_isCanChangeChn = false;
		m_status = 1;
		
		m_devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(m_devInfo);
		// The flags are cleared before the queries go out, because an answer can arrive through a
		// callback as soon as its query is sent.
		m_isRev_devVersion = false;
		m_isRev_buildDate = false;
		m_isRev_zeroAbility = false;
		int versionResult = m_zlvss.deviceSetting_searchDeviceVersionFromDevice_devID(m_devID);
		int systemResult  = m_zlvss.deviceSetting_searchSystemAttributeFromDevice_devID(m_devID);
		int zeroResult    = m_zlvss.deviceSetting_searchDeviceAbilityFromDevice_devID(m_devID);
		// wait until version, build date and zero-channel ability have been reported
		int waited = 0;
		// Exits only when all three answers have arrived and all three queries returned positive.
		// Example: results 1, -2 and 1 give failed = -2, reported at once as login state -2. A
		// zero result, or 50 polls without all answers, reports -12, which is shown as a timeout.
		while(true)
		{
			if(m_isRev_devVersion && versionResult > 0 && 
			   m_isRev_buildDate && systemResult > 0 && 
			   m_isRev_zeroAbility && zeroResult > 0)
				break;
			// a query failed, or no answer in 5 s: show it as a failed login
			int failed = Math.min(versionResult, Math.min(systemResult, zeroResult));
			if(failed <= 0 || ++waited > 50)
			{
				Message msg = new Message();
				msg.what = SHOW_LOGINTODEVICE_STATE;
				Bundle bundle = new Bundle();
				bundle.putInt("state", failed < 0 ? failed : -12);
				msg.setData(bundle);
				controlHandler.sendMessage(msg);
				m_isCanChangeChn = true;
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Starts true and keeps the ability flag when it is true. When the flag is false, the
		// version's first digit decides, and for 1.x the text after a nine-character prefix also
		// counts. Non-P2P devices need that suffix to be at least 2. P2P devices need at least 4,
		// or 3 with a build date string that is not below the fixed one in text order. Expects the
		// version to start with a digit.
		boolean isZero = true;
		if(m_isZeroAbility)
			isZero = m_isZeroAbility;
		else
		{
			if(!m_devInfo.getIsP2P().equals("1"))
			{
				if(Integer.valueOf(m_devVersion.substring(0, 1))>= 4)
					isZero = m_isZeroAbility;
				else if(Integer.valueOf(m_devVersion.substring(0, 1))>= 3)
					isZero = false;
				else if(Integer.valueOf(m_devVersion.substring(0, 1)) >= 2)
					isZero = false;
				else
				{
					if(m_devVersion.substring(0, 9).equals("1.6.0000."))
					{	
						if(Integer.valueOf(m_devVersion.substring(9)) >= 2)
							isZero = true;
						else
							isZero = false;
					}
					else
						isZero = false;
				}
			}
			
			if(m_devInfo.getIsP2P().equals("1"))
			{
				if(Integer.valueOf(m_devVersion.substring(0, 1))>= 4)
					isZero = m_isZeroAbility;
				else if(Integer.valueOf(m_devVersion.substring(0, 1))>= 3)
					isZero = false;
				else if(Integer.valueOf(m_devVersion.substring(0, 1)) >= 2)
					isZero = false;
				else
				{
					if(m_devVersion.substring(0, 9).equals("1.6.0000."))
					{				
						if(Integer.valueOf(m_devVersion.substring(9)) >= 4)
							isZero = true;
						else if(Integer.valueOf(m_devVersion.substring(9)) >= 3)
						{
							if(m_buildDate.compareTo("2014-5-15") >= 0)
								isZero = true;
							else
								isZero = false;
						}
						else
							isZero = false;
					}
					else
						isZero = false;
				}
			}
		}
		
		// A false ability report forces isZero false here, whatever the version checks chose,
		// after asking the library for the zero-video device type.
		if(!m_isZeroAbility)
		{
			m_zlvss.zeroVideo_get_zeroVideo_devType(m_devID);
			isZero = false;
		}
		
		if(!isZero)
		{
			controlHandler.sendEmptyMessage(SHOW_ZEROVIDEOABILITY);
		}
		else
		{
			// A link in status 1 gets a live test; a dead main link is logged out, so the second
			// status query decides whether a fresh login runs.
			m_status = m_zlvss.devmanager_isConnectMainToDevice(m_devID);
			if(m_status == 1)
			{
				boolean isConnected = m_zlvss.devmanager_test_mainIsConnected(m_devID);
				if(!isConnected)
					m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
			}
			m_status = m_zlvss.devmanager_isConnectMainToDevice(m_devID);
			// Only status 2 leads to a login; any other status goes straight to the request check
			// below as m_status.
			if(m_status == 2)
			{
				m_status = m_zlvss.devmanager_loginToDevice_devID(m_devID);
				Message msg = new Message();
				msg.what = SHOW_LOGINTODEVICE_STATE;
				Bundle bundle = new Bundle();
				bundle.putInt("state", m_status);
				msg.setData(bundle);
				controlHandler.sendMessage(msg);
				
				int isOn = 0;
				if(m_status > 0)
				{
					// On refresh, an existing sub link is dropped so that the loop below
					// reconnects it.
					if(sender == 1)
						m_zlvss.devmanager_disconnectSubFromDevice_devID(m_devID);
					// Polls every 100 ms while the sub status is 0. Status 2 or 3 triggers a
					// connect, and any other non-zero status is used as it is. A positive result
					// starts the channel links; otherwise the sub link and login are torn down and
					// m_status stays non-positive, which skips the request below.
					while(true)
					{
						m_status = m_zlvss.devmanager_isConnectSubToDevice(m_devID);
						if(m_status != 0)
						{
							if(m_status == 2 || m_status == 3)
							{
								m_status =  m_zlvss.devmanager_connectSubToDevice_devID(m_devID);
								Message msg1 = new Message();
								msg1.what = SHOW_CONNECTSUBTODEVICE_STATE;
								Bundle bundle1 = new Bundle();
								bundle1.putInt("state", m_status);
								msg1.setData(bundle1);
								controlHandler.sendMessage(msg1);
							}
							if(m_status > 0)
							{
								isOn = 1;
								/*********************启动并发通道线程**********************/
								for(int i=0; i<Integer.valueOf(m_devInfo.getnChnNum()); i++)
								{
									final int index = i;
									new Thread()
									{
										public void run()
										{
											int state = m_zlvss.devmanager_isConnectVideoToDevice(m_devID, index+1);
											if(state != 0)
											{
												int chn_state = m_zlvss.devmanager_connectVideoToDevice_devID(m_devID, index+1);
												if(chn_state > 0)
												{
													Log.d(VSSMOBILE, " 通道 "+(index+1)+" 通道连接成功");
												} 
												else
												{
													m_zlvss.devmanager_disconnectVideoFromDevice_devID(m_devID, index+1);
												}
											}
										}
									}.start();
								}
								break;
							}
							else
							{
								m_zlvss.devmanager_disconnectSubFromDevice_devID(m_devID);
								m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
								break;
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else
					m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
				// Stores online state 1 only when the sub link came up, and 0 after a failed login
				// or sub connect.
				DeviceInfoDBManager.updateDeviceState(Integer.valueOf(m_devInfo.getDjLsh()), isOn);
			}
			
			// m_status is positive here only if the main link was already up or every step above
			// succeeded; m_isExit stops the request after the user has left.
			if(m_status > 0 && !m_isExit)
			{
				int viewNum;
				// The channel count picks the starting grid: 1 gives single view, 4 gives four, 8
				// gives nine, and 16, 32 or any other count gives sixteen. Example: an 8-channel
				// device requests 9 views at page 0.
				switch(m_devChnNum)
				{
				case 1:
					viewNum = 1;
					m_viewsNum = ZL_ZERO_VIEWS_TYPE_1;
					break;
				case 4:
					viewNum = 4;
					m_viewsNum = ZL_ZERO_VIEWS_TYPE_4;
					break;
				case 8:
					viewNum = 9;
					m_viewsNum = ZL_ZERO_VIEWS_TYPE_9;
					break;
				case 16:
					viewNum = 16;
					m_viewsNum = ZL_ZERO_VIEWS_TYPE_16;
					break;
				case 32:
					viewNum = 16;
					m_viewsNum = ZL_ZERO_VIEWS_TYPE_16;
					break;
				default:
					viewNum = 16;
					m_viewsNum = ZL_ZERO_VIEWS_TYPE_16;
					break;
				}
				m_curChnNum = 1;
				m_status = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, viewNum, 0);
				Message msg = new Message();
				msg.what = SHOW_REQUESTZEROVIDEOTODEVICE_STATE;
				Bundle bundle = new Bundle();
				bundle.putInt("state", m_status);
				msg.setData(bundle);
				controlHandler.sendMessage(msg);
				if(m_status > 0)
				{
					controlHandler.sendEmptyMessage(PLAYING_CONTROLS);
					m_isplay_status = true;
				}
				else
				{
					m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
				}
			}
			m_isCanChangeChn = true;
		}

	}

	/**
	 * Maps a layout type to its view count and asks for page 0 of it; a code other than the four
	 * types would leave the count at 0. Only success stores the new layout and resets to channel
	 * 1; failure stops the stream and keeps the old layout values.
	 */
	private void runSwitchViewsThread(int viewsNum)
	{
		int viewNum = 0;
		switch(viewsNum)
		{
		case ZL_ZERO_VIEWS_TYPE_1:
			viewNum = 1;
			break;
		case ZL_ZERO_VIEWS_TYPE_4:
			viewNum = 4;
			break;
		case ZL_ZERO_VIEWS_TYPE_9:
			viewNum = 9;
			break;
		case ZL_ZERO_VIEWS_TYPE_16:	
			viewNum = 16;
			break;
		default:
			break;
		}

		controlHandler.sendEmptyMessage(INIT_CONTROLS);
		m_isCanChangeChn = false;
		int nRet = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, viewNum, 0);
		Message msg = new Message();
		msg.what = SHOW_REQUESTZEROVIDEOTODEVICE_STATE;
		Bundle bundle = new Bundle();
		bundle.putInt("state", nRet);
		msg.setData(bundle);
		controlHandler.sendMessage(msg);
		if(nRet > 0)
		{
			m_viewsNum = viewsNum;
			m_curChnNum = 1;
			m_isplay_status = true;
			controlHandler.sendEmptyMessage(PLAYING_CONTROLS);
		}
		else
		{
			m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
		}
		m_isCanChangeChn = true;
	}

	
	@Override
	public void devManager_didReceivedVideoData(int devID, int devType, byte[] data, int len, int w, int h, int netPos, int frameID, int frameType, long pts) {
	}

	@Override
	public void devManager_didReceivedAudioData(int devID, int devType, byte[] data, int len, int ad_type) {
	}

	@Override
	public void devManager_didReceivedAlarmInfo(int devID, int chID, byte[] data, int len) 
	{
	}

	/**
	 * Called by the library for each data packet, on whatever thread it delivers from. The decoder
	 * fills m_imageData and writes the width and height into frame[2] and frame[3]. A frame is
	 * drawn only for a positive result and a positive size: a new RGB_565 bitmap is scaled into
	 * m_rect over black. lockCanvas returns null while the surface is not ready, so that frame is
	 * dropped.
	 */
	@Override
	public void devManager_didReceivedVideoFileData(int devID, byte[] data, int len, int width, int height, double percent) 
	{
			int[] frame = new int[4];
			int ret = H264Dec.DecoderNal(m_decoder, data, len, frame, m_imageData);
			if(ret > 0)
			{
				SurfaceHolder holder = m_surface.getHolder();
				int myWidth = frame[2];
				int myHeight = frame[3];
				
				if(myWidth > 0 && myHeight > 0)
				{
					Bitmap mVideoBitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.RGB_565); 
					ByteBuffer buf = ByteBuffer.wrap(m_imageData);
					mVideoBitmap.copyPixelsFromBuffer(buf);
					
					Canvas canvas = null;
					try 
					{
						canvas = holder.lockCanvas();
						if(canvas != null)
						{
							canvas.drawColor(Color.BLACK);
							canvas.drawBitmap(mVideoBitmap, null, m_rect, null);	
						}
					} catch (Exception e) 
					{
						e.printStackTrace();
					} finally 
					{
						// The canvas is posted only when it was actually locked, even if drawing
						// threw.
						if(canvas != null)		
							holder.unlockCanvasAndPost(canvas);
					}
				}
			}
	}

	@Override
	public void devManager_didReceivedAudioFileData(int devID, byte[] data, int len, int ad_type) 
	{
	}

	@Override
	public void devManager_didReceivedVideoFileResult(int devID, ArrayList<DirInfo> fileList) 
	{
	}

	@Override
	public void devManager_didReceivedRecordData(int devID, int devType, byte[] data, int len, int w, int h, int netPos) 
	{
	}

	@Override
	public void devManager_didReceivedVoiceTalkData(int devID, byte[] data, int len, int ad_type) {
	}
	
	@Override
	public void devConfig_didReceivedDeviceVersion(int devID, byte[] version) 
	{
		// The value is stored before the flag is raised, which the login thread's wait depends on;
		// the bytes are decoded with the platform default charset.
		m_devVersion = new String(version);
		m_isRev_devVersion = true;
	}
	
	@Override
	public void devConfig_didReceivedBuildDate(int devID, byte[] date) 
	{
		m_buildDate = new String(date);
		m_isRev_buildDate = true;
	}
	
	@Override
	public void devConfig_didReceivedAudioInCaps(int devID, int audioInCaps) 
	{
	}
	
	@Override
	public void devConfig_didReceivedExternAlarmAbility(int devID, boolean availableFlag) 
	{
	}
	
	@Override
	public void devConfig_didReceivedMobilePushAbility(int devID, boolean availableFlag) 
	{
	}
	

	@Override
	public void devConfig_didReceivedDeviceBaseConfig(int devID, DeviceAudioConfig devAudioConfig) 
	{
	}

	@Override
	public void devConfig_didReceivedMobilePushEnable(int devID, boolean enable) 
	{
	}
	
	@Override
	public void devConfig_didReceivedCloudStorageConfig(int devID, DeviceCloudStorageConfig config) 
	{
	}

	@Override
	public void devConfig_didReceivedZeroAbility(int devID, boolean ability) 
	{
		// Stored before the flag, like the version; the login thread reads it only after seeing
		// m_isRev_zeroAbility.
		m_isZeroAbility = ability;
		m_isRev_zeroAbility = true;
	}
	/**
	 * Only logs; the stream and decoder keep running until exitDeleteDevice.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.e("TAG", "exit");
	}
	
	@Override
	public void devConfig_didReceivedMotionEventPushEnable(int devID, DevicePushConfig pushConfigs) {
	}

	@Override
	public void devConfig_didReceivedLostEventPushEnable(int devID, DevicePushConfig pushConfigs) {
	}

	@Override
	public void devConfig_didReceivedOcclusionEventPushEnable(int devID, DevicePushConfig pushConfigs) {
	}

	@Override
	public void devConfig_didReceivedLocalEventPushEnable(int devID, DevicePushConfig pushConfigs) {
	}
	@Override
	public void devManager_didReceivedVideoDownData(int packageID, byte[] data,
			int packageSize, int dwImageSize, int dwIFrame, int nCrc,
			double percent) 
	{
		
	}
	
	/**
	 * Dispatches on the view's tag parsed as an int: tag 1 exits and other tags are ignored. Each
	 * navigation button therefore needs a numeric tag, or parsing throws.
	 */
	private class NavigationClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch(Integer.parseInt(v.getTag().toString()))
			{
			case 1:
				exitDeleteDevice();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Routes each grid and turn button to its handler by view id.
	 */
	private class OnControlsClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.zeroview_control_1:
				btnSingleViewClick();
				break;
			case R.id.zeroview_control_4:
				btnFourViewClick();
				break;
			case R.id.zeroview_control_9:
				btnNineViewClick();
				break;
			case R.id.zeroview_control_16:
				btnSixteenViewClick();
				break;
			case R.id.zeroview_control_left:
				btnTurnLeftClick();
				break;
			case R.id.zeroview_control_right:
				btnTurnRightClick();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Only the refresh button uses this listener; it restarts the login thread with sender 1.
	 */
	private class OnRefreshButtonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.zeroplayer_refresh:
				btnRefreshClick();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Built as a field during activity construction, so it binds to that thread's looper and runs
	 * these widget changes there; the worker threads only post codes.
	 */
	private Handler controlHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case INIT_CONTROLS:
				showProgressBar();
				showDetailText(R.string.playerview_detailtext_connecting);
				hideRefreshButton();
				break;
			case PLAYING_CONTROLS:
				hideProgressBar();
				hideRefreshButton();
				hideDetailText();
				break;
			case SHOW_ZEROVIDEOABILITY:
				show_zeroVideoAbility();
				disableAllButtons();
				break;
			case SHOW_LOGINTODEVICE_STATE:
				// Each SHOW_*_STATE case reads the result from the bundle; a missing key reads as
				// 0.
				int status1 = msg.getData().getInt("state");
				show_loginToDevice_status(status1);
				break;
			case SHOW_CONNECTSUBTODEVICE_STATE:
				int status2 = msg.getData().getInt("state");
				show_connectSubToDevice_status(status2);
				break;
			case SHOW_REQUESTZEROVIDEOTODEVICE_STATE:
				int status3 = msg.getData().getInt("state");
				show_requestZeroVideoFromDevice_status(status3);
				break;
			default:
				break;
			}
		};
	};
}
