/*
 * Plays back one recorded video file from a networked device and lets the user pause, resume,
 * change speed, seek, take snapshots and record locally. onCreate reads the device and file from
 * the intent, wires the controls, creates an H264 decoder handle and starts a worker thread. That
 * thread logs in, opens the sub connection and channel connections, then requests the file,
 * posting status codes to controlHandler so the UI thread can update the progress bar, detail text
 * and refresh button. Frames arrive through devManager_didReceivedVideoFileData, are decoded and
 * drawn into the SurfaceView, and the last one is kept for snapshots. The decoder handle is shared
 * by the frame, seek and exit paths under m_decoderLock.
 */
package com.valbevan.vssmobile.playview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.FLAlertView;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.db.SettingDBManager;
import com.valbevan.vssmobile.decoder.H264Dec;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DirInfo;
import com.valbevan.vssmobile.entity.SettingInfo;
import com.valbevan.vssmobile.libzlvss.DevManagerListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssmobile.media.MediaManager;
import com.valbevan.vssviewer.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself as the Zlvss listener in onCreate; of the callbacks, only video-file data and
 * record data have bodies here.
 */
public class BackPlayerActivity extends Activity implements DevManagerListener{
    
    private static final String VSSMOBILE = "VssMobile";
    /**
     * Holds the decoder's pixel output, which is copied as RGB_565 at two bytes per pixel, so a
     * frame needs width*height*2 bytes: for example 1920x1080 needs 4147200, which fits.
     */
    private static final int MAX_IMG_BUFFER_SIZE = 6415200;
    /**
     * What values controlHandler dispatches on; the worker thread and the frame callback post them
     * so that view changes happen on the UI thread.
     */
    private static final int INIT_CONTROLS = 1;
    private static final int PLAYING_CONTROLS = 2;
    private static final int SHOW_LOGINTODEVICE_STATE = 3;
    private static final int SHOW_CONNECTSUBTODEVICE_STATE = 4;
    private static final int SHOW_REQUESTFILEVIDEOTODEVICE_STATE = 5;
    private static final int SEEKBAR_CONTROL = 6;

    Zlvss m_zlvss;
    private UINavigationBar m_navigationBar = null;
    View m_playView = null;
    SurfaceView m_surface = null;
    TextView m_devnameText = null;
    TextView m_detailText = null;
    ImageButton m_refreshButton = null;
    ProgressBar m_progressBar = null;
    
    SeekBar m_seekBar = null;
    ImageButton m_pauseButton = null;
    ImageButton m_playButton = null;
    ImageButton m_slowButton = null;
    ImageButton m_fastButton = null;
    ImageButton m_photoButton = null;
    ImageButton m_recordButton = null;
    
    DevCart m_devCart = null;
    DirInfo m_dirInfo = null;
    int m_fileIndex = -1;
    
    /**
     * True between starting and stopping local recording; while set, the back key and seeking are
     * refused.
     */
    boolean m_isRecord ;
    /**
     * False while the login/request worker runs and set true when it ends; seeking is refused
     * while false.
     */
    boolean m_isCanChangeChn;
    /**
     * Set by exitDeleteDevice so that a worker still running skips the file request in step 4.
     */
    boolean m_isExit;
    /**
     * True after a successful request or a continue; pause, photo and record check it.
     */
    boolean m_isplay_status;
    /**
     * Last result code from the connection steps, overwritten by each one; step 4 runs only when
     * it is positive.
     */
    int m_status;
    /**
     * Resolved from the DeviceInfo by the worker thread and used by every playback call; it stays
     * 0 until then.
     */
    int m_devID = 0;
    /**
     * True only during a seek drag that was accepted; it stops progress messages from moving the
     * bar and gates the seek on release.
     */
    boolean m_isPressSeek = false;
    /**
     * Native decoder handle, set back to -1 after release in exitDeleteDevice.
     */
    long m_decoder = -1;
    int m_isSaveToAlbum;
    /**
     * Serialises decoding against the decoder re-creation on seek and its release on exit.
     */
    Lock m_decoderLock = new ReentrantLock();
    /**
     * Destination rectangle for drawn frames, rebuilt from the surface's measured size in the
     * pre-draw listener.
     */
    Rect m_rect = null;
    /**
     * Reused for every frame, so its contents are only valid until the next decode.
     */
    byte[] m_imageData = new byte[MAX_IMG_BUFFER_SIZE];
    /**
     * Last frame drawn; the photo button saves this bitmap.
     */
    Bitmap m_imageBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_zlvss = Zlvss.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_backplayer);
        m_zlvss.setDevManagerListener(this);
        
        // The DirInfo identifies the recorded file and is passed again on every request and seek.
        m_devCart = (DevCart)getIntent().getSerializableExtra("DevCart");
        m_dirInfo = (DirInfo)getIntent().getSerializableExtra("DirInfo");
        m_fileIndex = getIntent().getExtras().getInt("FileIndex");
        
        // 导航栏
        m_navigationBar = (UINavigationBar)this.findViewById(R.id.navigation_backplayer);
        
        //播放区域
        m_playView = this.findViewById(R.id.backplayer_playview);
        //播放窗口
        m_surface = (SurfaceView)this.findViewById(R.id.backplayer_surface);
        m_devnameText = (TextView)this.findViewById(R.id.backplayer_deviceinfo_txt);
        m_detailText = (TextView)this.findViewById(R.id.backplayer_detailtext);
        m_refreshButton = (ImageButton)this.findViewById(R.id.backplayer_refresh);
        m_progressBar = (ProgressBar)this.findViewById(R.id.backplayer_progress);
        //播放控制区
        
        m_seekBar = (SeekBar)this.findViewById(R.id.backview_control_seekbar);
        
        m_pauseButton = (ImageButton)this.findViewById(R.id.backview_control_pause);
        m_playButton = (ImageButton)this.findViewById(R.id.backview_control_play);
        m_slowButton = (ImageButton)this.findViewById(R.id.backview_control_slow);
        m_fastButton = (ImageButton)this.findViewById(R.id.backview_control_fast);
        m_photoButton = (ImageButton)this.findViewById(R.id.backview_control_photo);
        m_recordButton = (ImageButton)this.findViewById(R.id.backview_control_record);
    
        
        //监听事件
        //导航栏
        m_navigationBar.getBtn_left().setOnClickListener(new OnNavigationClickListener());
        //播放控制区域
        OnPlayControlsClickListener playListener = new OnPlayControlsClickListener();
        m_pauseButton.setOnClickListener(playListener);
        m_playButton.setOnClickListener(playListener);
        m_fastButton.setOnClickListener(playListener);
        m_slowButton.setOnClickListener(playListener);
        m_photoButton.setOnClickListener(playListener);
        m_recordButton.setOnClickListener(playListener);
        
        m_refreshButton.setOnClickListener(new OnRefreshButtonClickListener());
        m_seekBar.setOnSeekBarChangeListener(new OnPlaySeekBarChangeListener());

        //初始化界面显示
        m_devnameText.setText(m_devCart.getDeviceInfo().getDevname());
        //拍照是否保存到相册
        SettingInfo m_setInfo=SettingDBManager.getItem();
        m_isSaveToAlbum=m_setInfo.getSaveAlbum();
        //解码
        m_decoder = H264Dec.InitDecoder();
        
        // Runs before each draw pass, so m_rect follows the surface's current size and frames are
        // scaled to fill it; returning true lets the draw go ahead.
        m_surface.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int eventwidth = m_surface.getMeasuredWidth();
                int eventheight = m_surface.getMeasuredHeight();
                m_rect = new Rect(0,0,eventwidth, eventheight);
                return true;
            }
        });
        
        // Tag 0 marks the first attempt; refresh passes 1, which drops any existing sub connection
        // before reconnecting.
        startLoginRequestFileVideoThread(0);
    }
    
    /**
     * The back key never reaches super, so the activity only closes through exitDeleteDevice,
     * which refuses while recording.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDeleteDevice();
        }else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
        
    // 登录设备，请求视频
    public void startLoginRequestFileVideoThread(int sender) {
        final int tag = sender;
        new Thread() {
            public void run() {
                runLoginRequestFileVideoThread(tag);
            }
        }.start();
    }

    //返回键退出设备
    public void exitDeleteDevice() {
        if (m_isRecord) {
            FLAlertView.showAlertDialog(this, R.string.alertMsg13);
        } else {
            m_isExit = true; 
            int chnNum = m_devCart.getChannelNum();
            m_zlvss.playback_stopVideoFile_devID(m_devID, chnNum);
            
            m_decoderLock.lock();
            H264Dec.UninitDecoder(m_decoder);
            m_decoder = -1;
            m_decoderLock.unlock();
            this.finish();
        }
    }

    //暂停录像
    public void btnPauseFileClick() {
        if (m_isplay_status) {
            m_zlvss.playback_pauseVideoFile_devID(m_devID);
            m_isplay_status = false;
        }
    }

    //继续录像
    public void btnPlayFileClick() {
        m_zlvss.playback_continueVideoFile_devID(m_devID);
        m_isplay_status = true;
    }

    //降低倍速
    public void btnSlowFileClick() {
        m_zlvss.playback_slowPlayVideoFile_devID(m_devID);
    }

    //提高倍速
    public void btnFastFileClick() {
        m_zlvss.playback_quickPlayVideoFile_devID(m_devID);
    }

    // 拍照
    public void btnPhotoFileClick() {
        if (m_isplay_status) {
            Bitmap bitmap = m_imageBitmap;
            if (bitmap == null) {
                Toast.makeText(this, R.string.playerview_HUDMsg_photoFail,Toast.LENGTH_SHORT).show();
            } else {
                MediaManager.savePicture(bitmap);
                if(1==m_isSaveToAlbum){
                    // insertImage returns the new image URI or null; only a non-null path is sent
                    // to the media scanner.
                    String path= MediaStore.Images.Media.insertImage(getContentResolver(),bitmap,"","");
                    if(path!=null){
                    Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.parse(path);
                    intent.setData(uri);
                    sendBroadcast(intent);
                    }
                }
                Toast.makeText(this, R.string.playerview_HUDMsg_photoSuccess,Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.playerview_HUDMsg_photoFail,Toast.LENGTH_SHORT).show();
        }
    }

    //录像
    public void btnRecordFileClick() {
        if (!m_isRecord) {
            if (!m_isplay_status) {
                Toast.makeText(this, R.string.playerview_HUDMsg_videoFail,Toast.LENGTH_SHORT).show();
                return;
            }
            MediaManager.startRecord();
            m_zlvss.playback_startRecord_devID(m_devID,null);
            m_isRecord = true;
        } else if (m_isRecord) {
            m_zlvss.playback_stopRecord_devID(m_devID);
            MediaManager.stopRecord();
            m_isRecord = false;
            Toast.makeText(this, R.string.playerview_HUDMsg_videoSuccess,Toast.LENGTH_SHORT).show();
        }
        // The icon shows the state after the toggle, and it is also set when a start was refused.
        if (m_isRecord) {
            m_recordButton.setImageResource(R.drawable.playback_monitor_recording);
        } else {
            m_recordButton.setImageResource(R.drawable.playback_monitor_record);
        }
    }

    // 刷新
    public void btnRefreshFileClick() {
        startLoginRequestFileVideoThread(1);
    }
    
    //登录状态
    private void show_loginToDevice_status(int state)
    {
        Log.d(VSSMOBILE, "登录状态 = " + state);
        if (state < 0) {
            hideProgressBar();
            if (state == -1) {
                showDetailText(R.string.playerview_detailtext_P2PError);
            } else if (state == -2 || state == -3) {
                showDetailText(R.string.playerview_detailtext_devFailed);
            } else if (state == -11) {
                showDetailText(R.string.playerview_detailtext_loginFailed);
            } else if (state == -12) { // 登录设备超时
                showDetailText(R.string.playerview_detailtext_devTimeout);
            } else if (state == -21) { // 密码错误
                showDetailText(R.string.playerview_detailtext_pwdError);
            } else if (state == -22) { // 设备锁定
                showDetailText(R.string.playerview_detailtext_devLock);
            }else if (state == -23) { // 无此用户
                showDetailText(R.string.playerview_detailtext_devNoUser);
            } else if (state == -24) { // 已经登录
                showDetailText(R.string.playerview_detailtext_devLogged);
            }
            // Any negative code, including one not listed above such as -30, hides the progress
            // and shows refresh, but an unlisted code keeps the previous text.
            showRefreshButton();
        }
    }
    
    //连接状态
    private void show_connectSubToDevice_status(int state)
    {
        Log.d(VSSMOBILE, "辅连接请求状态 = " + state);
        if (state < 0) {
            hideProgressBar();
            if(state == -1) {
                showDetailText(R.string.playerview_detailtext_P2PError);
            }else if (state == -2 || state == -3) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -11) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -12) {
                showDetailText(R.string.playerview_detailtext_chnTimeout);
            }else if (state == -21) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            }
            showRefreshButton();
        }
    }

    //请求状态
    private void show_requestFileVideoFromDevice_status(int state)
    {
        Log.d(VSSMOBILE, "请求录像视频数据状态 = " + state);
        hideProgressBar();
        if (state < 0) {
            if (state == -1 || state == -2 || state == -11) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -12) { //  超时
                showDetailText(R.string.playerview_detailtext_chnTimeout);
            } else if (state == -21) { // 无权限
                showDetailText(R.string.playerview_detailtext_chnFailed);
            }
            showRefreshButton();
        }
    }
    
    /**
     * Built on the UI thread as an activity field, so its messages run there; the worker thread
     * and the frame callback only post to it and never touch views directly.
     */
    private Handler controlHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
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
                case SHOW_LOGINTODEVICE_STATE:
                    int state1 = msg.getData().getInt("state");
                    show_loginToDevice_status(state1);
                    break;
                case SHOW_CONNECTSUBTODEVICE_STATE:
                    int state2 = msg.getData().getInt("state");
                    show_connectSubToDevice_status(state2);
                    break;
                case SHOW_REQUESTFILEVIDEOTODEVICE_STATE:
                    int state3 = msg.getData().getInt("state");
                    show_requestFileVideoFromDevice_status(state3);
                    break;
                // Updates from incoming frames are ignored while the user is dragging, so the
                // thumb does not jump under the finger.
                case SEEKBAR_CONTROL:
                    if (!m_isPressSeek) {
                        int percent = msg.getData().getInt("percent");
                        
                        m_seekBar.setProgress(percent);
                    }
                    break;
            }
        }

    };

    private void showProgressBar() {
        m_progressBar.setVisibility(View.VISIBLE);
    }
    
    private void hideProgressBar() {
        m_progressBar.setVisibility(View.GONE);
    }
    
    /**
     * The refresh button and its label are always shown and hidden together.
     */
    private void showRefreshButton() {
        m_refreshButton.setVisibility(View.VISIBLE);
        findViewById(R.id.backplayer_refresh_txt).setVisibility(View.VISIBLE);
    }
    
    private void hideRefreshButton() {
        m_refreshButton.setVisibility(View.GONE);
        findViewById(R.id.backplayer_refresh_txt).setVisibility(View.GONE);
    }
    
    private void showDetailText(int stringId) {
        m_detailText.setVisibility(View.VISIBLE);
        m_detailText.setText(stringId);
    }

    private void hideDetailText() {
        m_detailText.setVisibility(View.GONE);
    }
    
    
    /**
     * The left button must carry a tag that parses as an integer; tag 1 exits and other values do
     * nothing.
     */
    private class OnNavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (Integer.parseInt(v.getTag().toString())) {
                case 1:
                    exitDeleteDevice();
                    break;
                default:
                    break;
            }
        }
    }
    
    private class OnRefreshButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backplayer_refresh:
                    btnRefreshFileClick();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * One listener serves all six playback buttons and dispatches by view id.
     */
    private class OnPlayControlsClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backview_control_pause:
                    btnPauseFileClick();
                    break;
                case R.id.backview_control_play:
                    btnPlayFileClick();
                    break;
                case R.id.backview_control_slow:
                    btnSlowFileClick();
                    break;
                case R.id.backview_control_fast:
                    btnFastFileClick();
                    break;
                case R.id.backview_control_photo:
                    btnPhotoFileClick();
                    break;
                case R.id.backview_control_record:
                    btnRecordFileClick();
                    break;
                default:
                    break;
            }
        }
    }
    
    

    /**
     * onProgressChanged has no body, so a seek is sent only when the drag ends.
     */
    private class OnPlaySeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 开始录像不能快进
            if (m_isRecord) {
                FLAlertView.showAlertDialog(BackPlayerActivity.this, R.string.alertMsg39);
            }else if (!m_isCanChangeChn) {
                FLAlertView.showAlertDialog(BackPlayerActivity.this, R.string.alertMsg1);
            }else {
                m_isPressSeek = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!m_isPressSeek) {
                return;
            }
            // Progress is treated as a percentage and sent as a fraction, for example 37 becomes
            // 0.37, the inverse of the percent*100 mapping in the frame callback.
            double percent = seekBar.getProgress();
            int chnNum = m_devCart.getChannelNum();
            m_zlvss.playback_playVideoFile_devID(m_devID, chnNum, m_dirInfo, percent/100.0);

            // The decoder is rebuilt after the seek so frames from the new position start with
            // fresh decoder state; the lock keeps a decode from using the handle while it is
            // replaced.
            m_decoderLock.lock();
            H264Dec.UninitDecoder(m_decoder);
            m_decoder = H264Dec.InitDecoder();
            m_decoderLock.unlock();

            m_isPressSeek = false;
        }
    }

    @Override
    public void devManager_didReceivedVideoData(int devID, int num, byte[] data, int len, int width, int height,
            int isP2P, int proxy, int bWidth, long dataFlow) {

    }

    @Override
    public void devManager_didReceivedAudioData(int devID, int num, byte[] data, int len, int rate) {

    }

    @Override
    public void devManager_didReceivedAlarmInfo(int devID, int type, byte[] data, int len) {

    }

    /**
     * Decodes under the lock into the shared buffer; a positive return means a frame was produced,
     * with its width and height in out[2] and out[3].
     */
    @Override
    public void devManager_didReceivedVideoFileData(int devID, byte[] data, int len, int width, int height,
            double percent) {
        int out[] = new int[4];
        //解码
        m_decoderLock.lock();
        int nRet = H264Dec.DecoderNal(m_decoder, data, len, out, m_imageData);
        m_decoderLock.unlock();
        
        if (nRet > 0) {
            Canvas videoCanvas = null;
            SurfaceHolder surfaceHolder = m_surface.getHolder();
            
            int width_frame = out[2];
            int height_frame = out[3];
            if (width_frame > 0 && height_frame > 0) {
                // The bitmap is sized from the decoded frame, not from the width and height
                // parameters, before the shared buffer is copied in.
                Bitmap bitmap = Bitmap.createBitmap(width_frame, height_frame, Bitmap.Config.RGB_565);
                ByteBuffer bytBuffer = ByteBuffer.wrap(m_imageData);
                bitmap.copyPixelsFromBuffer(bytBuffer);
                
                try {
                    videoCanvas = surfaceHolder.lockCanvas();
                    if (videoCanvas != null) {
                        // The canvas is cleared to black, then the frame is scaled into m_rect.
                        videoCanvas.drawColor(Color.BLACK);
                        videoCanvas.drawBitmap(bitmap, null, m_rect, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Set in finally, so a frame that was decoded but could not be drawn can still
                    // be saved as a snapshot.
                    m_imageBitmap = bitmap;
                    if (videoCanvas != null) {
                        surfaceHolder.unlockCanvasAndPost(videoCanvas); // 提交画图结果进行显示
                    }
                }
            }
        }
        
        // percent arrives as a fraction and is truncated to a whole percentage, for example 0.425
        // gives 42; this runs even when no frame was decoded.
        int seek = (int)(percent*100);
        // 更新seekBar进度
        Message msg = new Message();
        msg.what = SEEKBAR_CONTROL;
        Bundle bundle = new Bundle();
        bundle.putInt("percent", seek);
        msg.setData(bundle);
        controlHandler.sendMessage(msg);
    }

    @Override
    public void devManager_didReceivedAudioFileData(int devID, byte[] data, int len, int rate) {

    }

    @Override
    public void devManager_didReceivedVideoFileResult(int devID, ArrayList<DirInfo> dirInfoArray) {

    }

    @Override
    public void devManager_didReceivedRecordData(int devID, int num, byte[] data, int len, int width, int height,
            int rate) {
        // Data reaches MediaManager only while recording is on.
        if (m_isRecord) {
            MediaManager.pushRecordData(data, len, width, height, rate);
        }
    }

    @Override
    public void devManager_didReceivedVoiceTalkData(int devID, byte[] data, int len, int rate) {

    }

    @Override
    public void devManager_didReceivedVideoDownData(int devID, byte[] data, int len, int width, int height, int rate,
            double percent) {

    }

    
    //登录至设备，请求视频数据
    private void runLoginRequestFileVideoThread(int sender) {
        final int tag = sender; // 为1时表示由刷新按钮发起
        controlHandler.sendEmptyMessage(INIT_CONTROLS);
        m_isCanChangeChn = false;
        m_status = 1;

        DeviceInfo devInfo = m_devCart.getDeviceInfo();
        int chnNum = m_devCart.getChannelNum();
        m_devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(devInfo);
        
        // Status 1 means a main connection exists; if the test shows it has gone stale, logging
        // out lets the re-read below return 2 and trigger a fresh login.
        m_status = m_zlvss.devmanager_isConnectMainToDevice(m_devID);
        if (m_status == 1) {
            if (!(m_zlvss.devmanager_test_mainIsConnected(m_devID))) { // 主连接已失效时先注销
              m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
            }
        }
        
        // Only status 2 leads to login; any other value skips to step 4 with m_status as read, so
        // an existing connection with status 1 goes straight to the request.
        m_status = m_zlvss.devmanager_isConnectMainToDevice(m_devID);
        if (m_status == 2) {
            // step 1 ： 登录设备
            m_status = m_zlvss.devmanager_loginToDevice_devID(m_devID);
            
            Message msg = new Message();
            msg.what = SHOW_LOGINTODEVICE_STATE;
            Bundle bundle = new Bundle();
            bundle.putInt("state", m_status);
            msg.setData(bundle);
            controlHandler.sendMessage(msg);
            
            int isOn = 0; // 此设备最终是否可以连接
            if (m_status > 0) {
                // step 2 ： 连接辅连接
                if (tag == 1) {
                    m_zlvss.devmanager_disconnectSubFromDevice_devID(m_devID);
                }
                // Polls every 100 ms while the sub status is 0; 2 or 3 start a connection, and any
                // other nonzero value is taken as the result.
                while (true) {
                    m_status = m_zlvss.devmanager_isConnectSubToDevice(m_devID);
                    if (m_status == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        if (m_status == 2 || m_status == 3) {
                            m_status = m_zlvss.devmanager_connectSubToDevice_devID(m_devID);
                            Message msg1 = new Message();
                            msg1.what = SHOW_CONNECTSUBTODEVICE_STATE;
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("state", m_status);
                            msg1.setData(bundle1);
                            controlHandler.sendMessage(msg1);
                        }
                        if (m_status > 0) { // 辅连接成功
                            // step 3：连接通道
                            isOn = 1;
                            // Each channel is connected on its own thread with 1-based indices;
                            // the outcomes affect neither isOn nor the request in step 4.
                            for (int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++) {
                                final int index = i;
                                new Thread(){
                                    @Override
                                    public void run() {
                                        int state = m_zlvss.devmanager_isConnectVideoToDevice(m_devID, index+1);
                                        if (state != 0) {
                                            int chn_state = m_zlvss.devmanager_connectVideoToDevice_devID(m_devID, index+1);
                                            if (chn_state > 0) {
                                                Log.d(VSSMOBILE," 通道 "+(index+1)+" 通道连接成功");
                                            }else {
                                                m_zlvss.devmanager_disconnectVideoFromDevice_devID(m_devID, index+1);
                                            }
                                        }
                                    }
                                }.start();
                            }
                        }else {
                            // A failed sub connection also logs out, so the next attempt starts
                            // from a fresh login.
                            m_zlvss.devmanager_disconnectSubFromDevice_devID(m_devID);
                            m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
                        }
                        break;
                    }
                }
            }else {
                m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
            }
            // 更新设备最终能否连接
            DeviceInfoDBManager.updateDeviceState(Integer.valueOf(devInfo.getDjLsh()), isOn);
        }
        // step 4 : 向设备请求录像
        if (m_status > 0 && !m_isExit) {
            m_status = m_zlvss.playback_requestVideoFile_devID(m_devID, chnNum, m_dirInfo);
            
            Message msg = new Message();
            msg.what = SHOW_REQUESTFILEVIDEOTODEVICE_STATE;
            Bundle bundle = new Bundle();
            bundle.putInt("state", m_status);
            msg.setData(bundle);
            controlHandler.sendMessage(msg);
            
            if (m_status > 0) {
                controlHandler.sendEmptyMessage(PLAYING_CONTROLS);
                m_isplay_status = true;
            }else {
                m_zlvss.playback_stopVideoFile_devID(m_devID, chnNum);
            }
        }
        
        // Re-enables seeking whether or not the connection and request succeeded.
        m_isCanChangeChn = true;
    }

}
