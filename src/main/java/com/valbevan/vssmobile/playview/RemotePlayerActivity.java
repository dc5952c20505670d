/*
 * Runs a remote-control and live-view screen for one device: a background thread logs in through
 * the Zlvss singleton, connects the sub link and every channel, then requests zero-channel video,
 * while the buttons send remote-keyboard key codes to the same device. The background thread never
 * touches views. It posts login, sub-connection and zero-video results as Handler messages with a
 * "state" integer, and controlHandler turns them into progress, status text and a refresh button
 * on the UI thread. Decoded frames arrive through the DevManagerListener callback and are drawn
 * onto the SurfaceView. m_devID, m_status and m_decoder are shared between these paths, and the
 * decoder must stay valid until exitDeleteDevice stops the stream and releases it.
 */
package com.valbevan.vssmobile.playview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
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

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.FLAlertView;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.db.SettingDBManager;
import com.valbevan.vssmobile.decoder.H264Dec;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DirInfo;
import com.valbevan.vssmobile.libzlvss.DevManagerListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssviewer.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Registers itself with Zlvss as the DevManagerListener. Of the listener callbacks, only
 * devManager_didReceivedVideoFileData does any work here; the others have empty bodies.
 */
public class RemotePlayerActivity extends Activity implements DevManagerListener {
    /**
     * Log tag used by every Log.d call in this class.
     */
    private final static String VSSMOBILE = "VssMobile";
    /*-------------- 登录设备服务器状态码 -------------*/
    private final static int SHOW_LOGINTODEVICE_STATE = 3;
    /*-------------- 通道连接请求状态码 -------------*/
    private final static int SHOW_CONNECTSUBTODEVICE_STATE = 4;
    /*-------------- 请求零通道视频数据状态码 -------------*/
    private final static int SHOW_REQUESTZEROVIDEOTODEVICE_STATE = 5;

    /*-------------- 远程控制 -------------*/
    //开机键
    private static final int NKEY_POWER = 0x00;
    //确定键 "Enter"
    private static final int NKEY_ENTER = 0x01;
    //返回键 "Esc"
    private static final int NKEY_ESC = 0x02;
    //上键 "↑"
    private static final int NKEY_UP = 0x03;
    //下键 "↓"
    private static final int NKEY_DOWN = 0x04;
    //左键 "←"
    private static final int NKEY_LEFT = 0x05;
    //右键 "→"
    private static final int NKEY_RIGHT = 0x06;
    //数字键 "0"
    private static final int NKEY_0 = 0x07;
    //数字键 "1"
    private static final int NKEY_1 = 0x08;
    //数字键 "2"
    private static final int NKEY_2 = 0x09;
    //数字键 "3"
    private static final int NKEY_3 = 0x0a;
    //数字键 "4"
    private static final int NKEY_4 = 0x0b;
    //数字键 "5"
    private static final int NKEY_5 = 0x0c;
    //数字键 "6"
    private static final int NKEY_6 = 0x0d;
    //数字键 "7"
    private static final int NKEY_7 = 0x0e;
    //数字键 "8"
    private static final int NKEY_8 = 0x0f;
    //数字键 "9"
    private static final int NKEY_9 = 0x10;
    //数字键 "10"
    private static final int NKEY_10 = 0x11;
    //数字键 "11"
    private static final int NKEY_11 = 0x12;
    //数字键 "12"
    private static final int NKEY_12 = 0x13;
    //数字键 "13"
    private static final int NKEY_13 = 0x14;
    //数字键 "14"
    private static final int NKEY_14 = 0x15;
    //数字键 "15"
    private static final int NKEY_15 = 0x16;
    //数字键 "16"
    private static final int NKEY_16 = 0x17;
    //画面分割键 "Spilt"
    private static final int NKEY_SPLT = 0x18;
    //画面单画面键 "Div 1"
    private static final int NKEY_DIV1 = 0x19;
    //画面9画面键 "Div 9"
    private static final int NKEY_DIV9 = 0x1a;
    //云台地址键 "Addr"
    private static final int NKEY_ADDR = 0x1b;
    //信息键 "info"
    private static final int NKEY_INFO = 0x1c;
    //录像键 "Record"
    private static final int NKEY_REC = 0x1d;
    //功能键 "Fn1"
    private static final int NKEY_FN1 = 0x1e;
    //功能键 "Fn2"
    private static final int NKEY_FN2 = 0x1f;
    //播放键 "Play"
    private static final int NKEY_PLAY = 0x20;
    //停止键 "Stop"
    private static final int NKEY_STOP = 0x21;
    //慢放键 "Slow"
    private static final int NKEY_SLOW = 0x22;
    //快放键 "Fast"
    private static final int NKEY_FAST = 0x23;
    //上一画面键 "Prev"
    private static final int NKEY_PREV = 0x24;
    //下一画面键 "Next"
    private static final int NKEY_NEXT = 0x25;
    //上跳10画面键 "Jmp↑"
    private static final int NKEY_JMPUP = 0x26;
    //下跳10画面键 "Jmp↓"
    private static final int NKEY_JMPDN = 0x27;
    //Shift键 "Shift"
    private static final int NKEY_SHIFT = 0x29;
    //10+键 "10+"
    private static final int NKEY_10PLUS = 0x28;
    //Backspace键 "Backspace"
    private static final int NKEY_BACK = 0x2a;
    /*-------------- 页面标志码 -------------*/
    private static final int INIT_CONTROLS = 1;
    /**
     * INIT_CONTROLS and PLAYING_CONTROLS share controlHandler with the status codes 3, 4 and 5, so
     * all five "what" values must stay distinct.
     */
    private static final int PLAYING_CONTROLS = 2;

    /**
     * Shared singleton; onCreate makes this activity its listener, so device callbacks are routed
     * here.
     */
    Zlvss m_zlvss = Zlvss.getInstance();

    private UINavigationBar m_navigationBar = null;
    View m_playView = null;
    SurfaceView m_surface = null;
    TextView m_devnameText = null;
    TextView m_detailText = null;
    ImageButton m_refreshButton = null;
    ProgressBar m_progressBar = null;
    //主菜单
    View m_menu01 = null;
    //数字菜单
    View m_menu02 = null;
    //向上键
    View m_upButton = null;
    //向下键
    View m_downButton = null;
    //向左键
    View m_leftButton = null;
    //向右键
    View m_rightButton = null;
    //功能键 Fn
    View m_fnButton = null;
    //数字菜单
    View m_123Button = null;
    //确定
    View m_enterButton = null;
    //取消
    View m_escButton = null;
    //数字键 1
    View m_1Button = null;
    //数字键 2
    View m_2Button = null;
    //数字键 3
    View m_3Button = null;
    //数字键 4
    View m_4Button = null;
    //数字键 5
    View m_5Button = null;
    //数字键 6
    View m_6Button = null;
    //数字键 7
    View m_7Button = null;
    //数字键 8
    View m_8Button = null;
    //数字键 9
    View m_9Button = null;
    //数字键 0
    View m_0Button = null;
    //返回
    View m_backButton = null;
    //数字 -> 10+
    View m_10plusButton = null;
    //向左转动
    View m_turnLeftButton = null;
    //向右转动
    View m_turnRightButton = null;
    //删除
    View m_backspaceButton = null;


    /**
     * Filled from the "RemoteDeviceInfo" intent extra; its channel count is read once into
     * m_devChnNum and read again in the channel-connection loop.
     */
    DeviceInfo m_devInfo = null;
    //设备通道数
    int m_devChnNum = 0;
    //当前设置播放通道
    int m_curChnNum = 0;
    //当前播放视频数
    int m_viewsNum = 0;

    /**
     * Becomes true only after the zero-channel video request returns a positive status.
     */
    boolean m_isplay_status = false;
    /**
     * Cleared at the start of each background login run and set back to true at its end, whatever
     * the outcome.
     */
    boolean m_isCanChangeChn = true;
    //是否录像
    boolean m_isRecord = false;
    //是否退出本界面
    boolean m_isExit = false;
    //按键是否震动，0关闭，1打开
    int m_isVibrate = 0;

    /**
     * Stays -1 until onCreate calls InitDecoder. The same handle is passed to every DecoderNal
     * call and finally to UninitDecoder in exitDeleteDevice.
     */
    long m_decoder = -1;
    /**
     * Destination rectangle for drawing frames. It stays null until the first pre-draw pass, then
     * always equals the surface's measured size.
     */
    Rect m_rect = null;
    /**
     * Written by the background thread with the result of each successive Zlvss call. Every later
     * decision reads only the latest value, so each step overwrites the one before.
     */
    int m_status;
    /**
     * Assigned on the background thread; the key buttons read it on the UI thread. It is 0 until
     * the login run has looked the device up.
     */
    int m_devID;
    /**
     * Two bytes per pixel, matching the RGB_565 bitmap. 1280 * 792 * 2 = 2,027,520 bytes, so a
     * 1280x720 frame (1,843,200 bytes) fits, and any frame needing more is dropped in the draw
     * callback.
     */
    private static final int MAX_IMG_BUFFER_SIZE = 1280 * 792 * 2;
    /**
     * A single output buffer reused by every decode, so each frame overwrites the previous one.
     */
    byte[] m_imageData = new byte[MAX_IMG_BUFFER_SIZE];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener registration, decoder init and pre-draw hook all run before the login
        // thread starts at the end of this method, so a decoder handle exists before any video can
        // arrive.
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
        setContentView(R.layout.activity_remoteplayer);

        ////设置设备管理回调接口
        m_zlvss.setDevManagerListener(this);

        //获取传递参数
        m_devInfo = (DeviceInfo) getIntent().getExtras().get("RemoteDeviceInfo");
        m_devChnNum = Integer.valueOf(m_devInfo.getnChnNum());

        //获取控件
        m_navigationBar = (UINavigationBar) findViewById(R.id.navigation_remoteplayer);
        m_playView = findViewById(R.id.remoteplayer_playview);
        m_surface = (SurfaceView) findViewById(R.id.remoteplayer_surface);
        m_devnameText = (TextView) findViewById(R.id.remoteplayer_deviceinfo_txt);
        m_detailText = (TextView) findViewById(R.id.remoteplayer_detailtext);
        m_refreshButton = (ImageButton) findViewById(R.id.remoteplayer_refresh);
        m_progressBar = (ProgressBar) findViewById(R.id.remoteplayer_progress);
        m_menu01 = findViewById(R.id.remoteplayer_menu01);
        m_menu02 = findViewById(R.id.remoteplayer_menu02);
        m_upButton = findViewById(R.id.remoteplayer_up);
        m_downButton = findViewById(R.id.remoteplayer_down);
        m_leftButton = findViewById(R.id.remoteplayer_left);
        m_rightButton = findViewById(R.id.remoteplayer_right);
        m_fnButton = findViewById(R.id.remoteplayer_fn);
        m_123Button = findViewById(R.id.remoteplayer_123);
        m_enterButton = findViewById(R.id.remoteplayer_enter);
        m_escButton = findViewById(R.id.remoteplayer_esc);
        m_1Button = findViewById(R.id.remoteplayer_01);
        m_2Button = findViewById(R.id.remoteplayer_02);
        m_3Button = findViewById(R.id.remoteplayer_03);
        m_4Button = findViewById(R.id.remoteplayer_04);
        m_5Button = findViewById(R.id.remoteplayer_05);
        m_6Button = findViewById(R.id.remoteplayer_06);
        m_7Button = findViewById(R.id.remoteplayer_07);
        m_8Button = findViewById(R.id.remoteplayer_08);
        m_9Button = findViewById(R.id.remoteplayer_09);
        m_0Button = findViewById(R.id.remoteplayer_00);
        m_backButton = findViewById(R.id.remoteplayer_back);
        m_10plusButton = findViewById(R.id.remoteplayer_10plus);
        m_turnLeftButton = findViewById(R.id.remoteplayer_turnleft);
        m_turnRightButton = findViewById(R.id.remoteplayer_turnright);
        m_backspaceButton = findViewById(R.id.remoteplayer_backspace);

        //设置点击监听
        m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
        // Both navigation buttons use the same listener type, which dispatches on the view's tag
        // rather than its id.
        m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());

        //设置控件点击监听
        m_refreshButton.setOnClickListener(new OnRefreshButtonClickListener());
        //按钮点击
        OnButtonClickListener listener = new OnButtonClickListener();

        //向上键
        m_upButton.setOnClickListener(listener);
        //向下键
        m_downButton.setOnClickListener(listener);
        //向左键
        m_leftButton.setOnClickListener(listener);
        //向右键
        m_rightButton.setOnClickListener(listener);
        //功能键 Fn
        m_fnButton.setOnClickListener(listener);
        //数字菜单
        m_123Button.setOnClickListener(listener);
        //确定
        m_enterButton.setOnClickListener(listener);
        //取消
        m_escButton.setOnClickListener(listener);
        //数字键 1
        m_1Button.setOnClickListener(listener);
        //数字键 2
        m_2Button.setOnClickListener(listener);
        //数字键 3
        m_3Button.setOnClickListener(listener);
        //数字键 4
        m_4Button.setOnClickListener(listener);
        //数字键 5
        m_5Button.setOnClickListener(listener);
        //数字键 6
        m_6Button.setOnClickListener(listener);
        //数字键 7
        m_7Button.setOnClickListener(listener);
        //数字键 8
        m_8Button.setOnClickListener(listener);
        //数字键 9
        m_9Button.setOnClickListener(listener);
        //数字键 0
        m_0Button.setOnClickListener(listener);
        //返回
        m_backButton.setOnClickListener(listener);
        //数字 -> 10+
        m_10plusButton.setOnClickListener(listener);
        //向左转动
        m_turnLeftButton.setOnClickListener(listener);
        //向右转动
        m_turnRightButton.setOnClickListener(listener);
        //删除
        m_backspaceButton.setOnClickListener(listener);

        //设置设备名称
        m_devnameText.setText(m_devInfo.getDevname());
        //获取按键震动设置
        m_isVibrate = SettingDBManager.getItem().getRemote();

        //初始化视频解码器
        m_decoder = H264Dec.InitDecoder();

        //绘制前记录SurfaceView的显示区域
        m_surface.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // onPreDraw runs before every draw pass, so m_rect follows any change in
                        // the surface's size. Returning true lets the pass go ahead.
                        int eventwidth = m_surface.getMeasuredWidth();
                        int eventheight = m_surface.getMeasuredHeight();
                        m_rect = new Rect(0, 0, eventwidth, eventheight);
                        return true;
                    }
                });

        //启动登录请求数据线程
        startLoginRequestRemoteVideoThread(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOK = true;
        // super.onKeyDown is skipped for Back, so leaving the screen goes only through
        // exitDeleteDevice, and the screen stays open while m_isRecord is true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDeleteDevice();
            isOK = false;
        } else {
            isOK = super.onKeyDown(keyCode, event);
        }
        return isOK;
    }

    /**
     * Re-runs the whole login sequence with tag 1 through btnRefreshClick.
     */
    private class OnRefreshButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.remoteplayer_refresh:
                    btnRefreshClick();
                    break;
            }
        }
    }

    private class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag must parse as an integer. Only tag 1 leads to exit; any other numeric tag
            // does nothing.
            switch (Integer.parseInt(v.getTag().toString())) {
                case 1:
                    exitDeleteDevice();
                    break;
            }
        }
    }

    private class OnButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //按键震动是否打开
            if (m_isVibrate == 1) {
                //震动长度
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // The first value is the delay and the second the vibration time in milliseconds,
                // so it buzzes once for 150 ms at once; the repeat index -1 means the pattern is
                // not repeated.
                long[] pattern = {0, 150};// OFF/ON/OFF/ON...
                vibrator.vibrate(pattern, -1);
            }

            switch (v.getId()) {
                case R.id.remoteplayer_up:
                    btnDirectionClick(1);
                    break;
                case R.id.remoteplayer_left:
                    btnDirectionClick(3);
                    break;
                case R.id.remoteplayer_right:
                    btnDirectionClick(4);
                    break;
                case R.id.remoteplayer_down:
                    btnDirectionClick(2);
                    break;
                case R.id.remoteplayer_fn:
                    btnFnClick();
                    break;
                case R.id.remoteplayer_enter:
                    btnEnterClick();
                    break;
                case R.id.remoteplayer_123:
                    // Switching between the main and numeric menus is local only; nothing is sent
                    // to the device, and remoteplayer_back reverses the switch.
                    m_menu01.setVisibility(View.GONE);
                    m_menu02.setVisibility(View.VISIBLE);
                    break;
                case R.id.remoteplayer_esc:
                    btnEscClick();
                    break;
                case R.id.remoteplayer_01:
                    btnNumberClick(1);
                    break;
                case R.id.remoteplayer_06:
                    btnNumberClick(6);
                    break;
                case R.id.remoteplayer_back:
                    m_menu01.setVisibility(View.VISIBLE);
                    m_menu02.setVisibility(View.GONE);
                    break;
                case R.id.remoteplayer_02:
                    btnNumberClick(2);
                    break;
                case R.id.remoteplayer_07:
                    btnNumberClick(7);
                    break;
                case R.id.remoteplayer_10plus:
                    btn10PlusClick();
                    break;
                case R.id.remoteplayer_03:
                    btnNumberClick(3);
                    break;
                case R.id.remoteplayer_08:
                    btnNumberClick(8);
                    break;
                case R.id.remoteplayer_turnleft:
                    btnTurnLeftClick();
                    break;
                case R.id.remoteplayer_04:
                    btnNumberClick(4);
                    break;
                case R.id.remoteplayer_09:
                    btnNumberClick(9);
                    break;
                case R.id.remoteplayer_turnright:
                    btnTurnRightClick();
                    break;
                case R.id.remoteplayer_05:
                    btnNumberClick(5);
                    break;
                case R.id.remoteplayer_00:
                    btnNumberClick(0);
                    break;
                case R.id.remoteplayer_backspace:
                    btnBackspaceClick();
                    break;

            }
        }
    }

    //************* 自定义函数 ***************
    /*-------------- 启动登录请求线程 -------------*/
    public void startLoginRequestRemoteVideoThread(final int tag) {
        // Starts a new thread on every call. A tag of 0 comes from onCreate; a tag of 1 comes from
        // refresh and makes the run drop the sub link before reconnecting.
        new Thread() {
            @Override
            public void run() {
                runLoginRequestRemoteVideoThread(tag);
            }
        }.start();
    }

    /*-------------- 退出当前界面 -------------*/
    public void exitDeleteDevice() {
        // While m_isRecord is true, only an alert is shown and the screen stays. Otherwise
        // m_isExit is set first so that a running login thread skips its zero-video request. The
        // stream is then stopped before the decoder handle is released, and the activity finishes.
        if (m_isRecord) {
            FLAlertView.showAlertDialog(this, R.string.alertMsg13);
        } else {
            m_isExit = true;
            m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
            H264Dec.UninitDecoder(m_decoder);
            finish();
        }
    }

    /*-------------- 刷新 -------------*/
    public void btnRefreshClick() {
        // Tag 1 makes the login run disconnect the existing sub link before polling it again.
        startLoginRequestRemoteVideoThread(1);
    }

    /*-------------- 方向键 -------------*/
    public void btnDirectionClick(int num){
        // Maps 1–4 to the arrow key codes NKEY_UP, NKEY_DOWN, NKEY_LEFT and NKEY_RIGHT; any other
        // value sends nothing.
        switch (num) {
            case 1://up
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_UP);
                break;
            case 2://down
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_DOWN);
                break;
            case 3://left
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_LEFT);
                break;
            case 4://right
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_RIGHT);
                break;
        }
    }

    /*-------------- 按下数字键 -------------*/
    public void btnNumberClick(int num) {
        // Maps digits 0–9 to NKEY_0 through NKEY_9 (0x07 to 0x10), so pressing 5 sends 0x0c; a
        // value outside 0–9 sends nothing.
        switch (num) {
            case 1:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_1);
                break;
            case 2:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_2);
                break;
            case 3:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_3);
                break;
            case 4:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_4);
                break;
            case 5:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_5);
                break;
            case 6:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_6);
                break;
            case 7:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_7);
                break;
            case 8:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_8);
                break;
            case 9:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_9);
                break;
            case 0:
                m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_0);
                break;
        }
    }

    /*-------------- FN -------------*/
    public void btnFnClick() {
        // The Fn button always sends NKEY_FN1.
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_FN1);
    }

    /*-------------- 确定 -------------*/
    public void btnEnterClick() {
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_ENTER);
    }

    /*-------------- 取消 -------------*/
    public void btnEscClick() {
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_ESC);
    }

    /*-------------- 数字键 -> 10+ -------------*/
    public void btn10PlusClick() {
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_10PLUS);
    }

    /*-------------- 向左转动 -------------*/
    public void btnTurnLeftClick() {
        // The turn-left button sends the NKEY_JMPUP key code, and turn-right below sends
        // NKEY_JMPDN.
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_JMPUP);
    }

    /*-------------- 向右转动 -------------*/
    public void btnTurnRightClick() {
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_JMPDN);
    }

    /*-------------- 删除 -------------*/
    public void btnBackspaceClick() {
        // Sends NKEY_BACK (0x2a), the device's Backspace code, not Android's Back key.
        m_zlvss.devmanager_remoteKeyboard_devID(m_devID, NKEY_BACK);
    }

    /*-------------- 设置登录状态码 -------------*/
    private void show_loginToDevice_status(int state) {
        // Runs on the UI thread via controlHandler. A state of zero or more changes nothing, so
        // the progress bar stays up. A negative state hides it, shows a message chosen by code
        // (for example -24 shows devLogged), and always offers refresh. A negative code not listed
        // keeps the earlier "connecting" text but still shows the refresh button.
        Log.d(VSSMOBILE, "登录状态 = " + state);
        if (state < 0) {
            hideProgressBar();
            if (state == -1) {// 与中心服务器连接错误
                showDetailText(R.string.playerview_detailtext_P2PError);
            } else if (state == -2 || state == -3) {// P2P设备离线
                showDetailText(R.string.playerview_detailtext_devFailed);
            } else if (state == -11) {// 未连接（网络故障）
                showDetailText(R.string.playerview_detailtext_loginFailed);
            } else if (state == -12) {// 超时，未应答
                showDetailText(R.string.playerview_detailtext_devTimeout);
            } else if (state == -21) {
                showDetailText(R.string.playerview_detailtext_pwdError);
            } else if (state == -22) {// 用户被锁定
                showDetailText(R.string.playerview_detailtext_devLock);
            } else if (state == -23) {
                showDetailText(R.string.playerview_detailtext_devNoUser);
            } else if (state == -24) {// 设备中已有用户登录
                showDetailText(R.string.playerview_detailtext_devLogged);
            }
            showRefreshButton();
        }
    }

    /*-------------- 设置通道请求状态码 -------------*/
    private void show_connectSubToDevice_status(int state) {
        // Same pattern as the login status. Here -2, -3, -11 and -21 all show chnFailed and only
        // -12 gets the timeout text; an unlisted negative code still offers refresh.
        Log.d(VSSMOBILE, "辅连接请求状态 = " + state);
        if (state < 0) {
            hideProgressBar();
            if (state == -1) {// 与中心服务器连接错误
                showDetailText(R.string.playerview_detailtext_P2PError);
            } else if (state == -2 || state == -3) {// P2P设备离线
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -11) {// 未连接（网络故障）
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -12) {// 超时，未应答
                showDetailText(R.string.playerview_detailtext_chnTimeout);
            } else if (state == -21) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            }
            showRefreshButton();
        }
    }

    /*-------------- 设置零通道视频状态码 -------------*/
    private void show_requestZeroVideoFromDevice_status(int state) {
        Log.d(VSSMOBILE, "请求零通道视频数据状态 = " + state);
        // Unlike the two methods above, this one hides the progress bar even on success. The
        // PLAYING_CONTROLS message sent after a success clears the rest of the overlay.
        hideProgressBar();
        if (state < 0) {
            // Only -31 gets its own message; -12 shows timeout and the other listed codes show
            // chnFailed.
            if (state == -1 || state == -2 || state == -11) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -12) {// 请求超时
                showDetailText(R.string.playerview_detailtext_chnTimeout);
            } else if (state == -21) {
                showDetailText(R.string.playerview_detailtext_chnFailed);
            } else if (state == -31) {// 设备不支持零通道
                showDetailText(R.string.playerview_detailtext_devNoZero);
            }
            showRefreshButton();
        }
    }

    /**
     * These view helpers are called only from controlHandler and the click listeners, so they
     * always run on the UI thread.
     */
    private void showProgressBar() {
        m_progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        m_progressBar.setVisibility(View.GONE);
    }

    private void showRefreshButton() {
        m_refreshButton.setVisibility(View.VISIBLE);
        // The refresh label is looked up by id on every call and shown or hidden together with the
        // button.
        findViewById(R.id.remoteplayer_refresh_txt).setVisibility(View.VISIBLE);
    }

    private void hideRefreshButton() {
        m_refreshButton.setVisibility(View.GONE);
        findViewById(R.id.remoteplayer_refresh_txt).setVisibility(View.GONE);
    }

    private void showDetailText(int stringId) {
        m_detailText.setVisibility(View.VISIBLE);
        m_detailText.setText(stringId);
    }

    private void hideDetailText() {
        m_detailText.setVisibility(View.GONE);
    }

    /***
     * 此函数运行在后台
     */
    private void runLoginRequestRemoteVideoThread(final int tag) {
        //启用控件
        controlHandler.sendEmptyMessage(INIT_CONTROLS);

        //暂时不能改变通道
        m_isCanChangeChn = false;
        //连接主码流
        m_status = 1; //主码流状态码
        //获取devID
        m_devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(m_devInfo);

        /***** 连接检测 -> 登录设备 *****/
        m_status = m_zlvss.devmanager_isConnectMainToDevice(m_devID);
        // When the main link reports 1 but the live test fails, it is logged out before the
        // recheck, so a stale link can fall into the login branch below.
        if (m_status == 1) {
            if (!m_zlvss.devmanager_test_mainIsConnected(m_devID))
                m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
        }

        //在连接检测上再次判断
        m_status = m_zlvss.devmanager_isConnectMainToDevice(m_devID);
        // Only status 2 leads to a new login. A status of 1 skips login, sub and channel setup and
        // goes straight to the zero-video request; any status of zero or less skips both. The
        // device's online flag is written to the database only inside this branch.
        if (m_status == 2) {//未连接
            /***** 登录设备 *****/
            m_status = m_zlvss.devmanager_loginToDevice_devID(m_devID);

            //发送登录设备信息
            Message message = new Message();
            // The result travels in the Bundle under "state"; handleMessage reads it back with the
            // same key on the UI thread.
            message.what = SHOW_LOGINTODEVICE_STATE;
            Bundle bundle = new Bundle();
            bundle.putInt("state", m_status);
            message.setData(bundle);
            controlHandler.sendMessage(message);

            //是否在线
            int isOn = 0;

            //登录成功
            if (m_status > 0) {
                // On refresh the sub link is dropped first, so the poll below should see it as not
                // connected and reconnect it.
                if (tag == 1) {
                    m_zlvss.devmanager_disconnectSubFromDevice_devID(m_devID);
                }
                // Polls every 100 ms while the sub-link check returns 0, and leaves the loop only
                // when it returns something else.
                while (true) {
                    //连接检测
                    m_status = m_zlvss.devmanager_isConnectSubToDevice(m_devID);
                    if (m_status == 0) {// 超时或程序异常
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }

                // A status of 1 (already connected) skips the connect call and keeps m_status at
                // 1, so the channel loop still runs. Statuses 2 and 3 trigger a connect whose
                // result is reported to the UI.
                if (m_status == 2 || m_status == 3) {// 1：已经连接  2：未连接  3：编码与H264不符
                    //辅连接资料请求
                    m_status = m_zlvss.devmanager_connectSubToDevice_devID(m_devID);

                    Message message1 = new Message();
                    message1.what = SHOW_CONNECTSUBTODEVICE_STATE;
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("state", m_status);
                    message1.setData(bundle1);
                    controlHandler.sendMessage(message1);
                }

                // Any positive sub result marks the device online and starts one thread per
                // channel. Channels are numbered from 1, so a 4-channel device uses 1 through 4.
                if (m_status > 0) {
                    //是否在线
                    isOn = 1;
                    //连接所有通道
                    for (int i = 0; i < Integer.valueOf(m_devInfo.getnChnNum()); i++) {
                        // A copy of i is needed because the anonymous thread can capture only
                        // effectively final locals.
                        final int index = i;
                        new Thread() {
                            @Override
                            public void run() {
                                //在连接检测上再次判断
                                int state = m_zlvss.devmanager_isConnectVideoToDevice(m_devID, index + 1);
                                // A check result of 0 skips this channel entirely; every other
                                // status tries a connection.
                                if (state != 0) {// 1：已经连接  2：未连接  3：编码与H264不符
                                    int chn_state = m_zlvss.devmanager_connectVideoToDevice_devID(m_devID, index + 1);
                                    if (chn_state > 0) {// 连接流程线程创建成功
                                        //通道连接成功
                                        Log.d(VSSMOBILE, " 通道 " + (index + 1) + " 通道连接成功");
                                    } else {// 线程创建失败，结束流程
                                        // A channel that fails is disconnected on its own; nothing
                                        // is posted to the UI and the other channels are
                                        // unaffected.
                                        m_zlvss.devmanager_disconnectVideoFromDevice_devID(m_devID, index + 1);
                                    }
                                }
                            }
                        }.start();
                    }

                } else {
                    // A failed sub connection undoes both the sub link and the main login, in that
                    // order.
                    m_zlvss.devmanager_disconnectSubFromDevice_devID(m_devID);
                    m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
                }

            } else {
                // A failed login also logs out, and the database is still updated with offline
                // (0).
                m_zlvss.devmanager_logoutFromDevice_devID(m_devID);
            }

            //更新数据库设备在线状况
            DeviceInfoDBManager.updateDeviceState(Integer.valueOf(m_devInfo.getDjLsh()), isOn);
        }

        /***** 请求零通道视频数据 *****/
        if (m_status > 0 && !m_isExit) {
            // This is reached with the latest m_status: the sub result after a fresh login, or 1
            // when the main link was already connected. Nothing is requested once exitDeleteDevice
            // has set m_isExit.
            int viewNum;
            // The channel count picks the number of views: 1, 4 and 16 map to themselves, 8 maps
            // to 9 (a 3x3 grid), and 32 or any other count maps to 16, so a 2-channel device also
            // asks for 16.
            switch (m_devChnNum) {
                case 1:
                    viewNum = 1;
                    break; // 单通道，一画面
                case 4:
                    viewNum = 4;
                    break; // 四通道，四画面
                case 8:
                    viewNum = 9;
                    break; // 八通道，九画面
                case 16:
                    viewNum = 16;
                    break; // 十六通道，十六画面
                case 32:
                    viewNum = 16;
                    break; // 三十二通道，十六画面
                default:
                    viewNum = 16;
                    break;
            }
            // The current channel is reset to 1 before each request. viewNum and 0 are passed to
            // the zero-video request as they stand.
            m_curChnNum = 1;
            m_status = m_zlvss.zeroVideo_requestZeroVideo_devID(m_devID, viewNum, 0);

            Message message2 = new Message();
            message2.what = SHOW_REQUESTZEROVIDEOTODEVICE_STATE;
            Bundle bundle2 = new Bundle();
            bundle2.putInt("state", m_status);
            message2.setData(bundle2);
            controlHandler.sendMessage(message2);

            // On success PLAYING_CONTROLS clears the overlay and the play flag is set. On failure
            // the stream is stopped, and the status message already posted shows the refresh
            // button.
            if (m_status > 0) {
                //隐藏信息
                controlHandler.sendEmptyMessage(PLAYING_CONTROLS);
                m_isplay_status = true;
            } else {
                m_zlvss.zeroVideo_stopZeroVideo_devID(m_devID);
            }
        }

        //能改变通道
        m_isCanChangeChn = true;
    }

    /*************    实现 DevManagerListener 回调   *****************/
    public void devManager_didReceivedVideoData(int devID, int num, byte[] data, int len,
                                                int width, int height, int isP2P, int proxy, int bWidth, long dataFlow) {
    }

    /**
     * Empty bodies here and below satisfy DevManagerListener; audio, alarm, file-list, download,
     * record and talk data are all ignored by this screen.
     */
    public void devManager_didReceivedAudioData(int devID, int chn, byte[] data, int dataLen, int type) {
    }

    public void devManager_didReceivedAlarmInfo(int devID, int filetype, byte[] data, int dataLen) {
    }

    /*-------------- 解码并显示视频数据 -------------*/
    public void devManager_didReceivedVideoFileData(int devID, byte[] videoData, int dataLen, int width, int height,
                                                    double percent) {
        //解码
        int[] videoResult = new int[4];
        // Decodes into the shared m_imageData; videoResult[2] and [3] then hold the frame's width
        // and height. A return value of 0 or less means no picture, and the data is dropped
        // without drawing.
        int nRet = H264Dec.DecoderNal(m_decoder, videoData, dataLen, videoResult, m_imageData);
        if (nRet > 0) {
            SurfaceHolder surfaceHolder = m_surface.getHolder();

            int frameWidth = videoResult[2];
            int frameHeight = videoResult[3];

            // A frame with a zero or negative size is skipped, so Bitmap.createBitmap is never
            // called with an invalid size.
            if (frameWidth <= 0 || frameHeight <= 0) {
                return;
            }
            // The long product avoids int overflow. A 1920x1080 frame needs 4,147,200 bytes, more
            // than the 2,027,520-byte buffer, so it is skipped rather than read past the buffer's
            // end.
            if ((long) frameWidth * frameHeight * 2 > m_imageData.length) {
                return;
            }

            // A new bitmap is made for each frame. copyPixelsFromBuffer reads width * height * 2
            // bytes from the start of the wrapped buffer, which the check above keeps within
            // range.
            final Bitmap bmp = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
            ByteBuffer bytBuffer = ByteBuffer.wrap(m_imageData);
            bmp.copyPixelsFromBuffer(bytBuffer);

            Canvas videoCanvas = null;
            try {
                // lockCanvas can return null when the surface isn't ready, and the frame is then
                // skipped. The canvas is posted in finally only when it was locked, so it is
                // released even if drawing throws.
                videoCanvas = surfaceHolder.lockCanvas();
                if (videoCanvas != null) {
                    // Clears to black, then stretches the whole frame into m_rect, filling the
                    // surface without keeping the aspect ratio.
                    videoCanvas.drawColor(Color.BLACK);
                    videoCanvas.drawBitmap(bmp, null, m_rect, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (videoCanvas != null) {
                    surfaceHolder.unlockCanvasAndPost(videoCanvas);
                }
            }
        }
    }

    public void devManager_didReceivedAudioFileData(int devID, byte[] data, int dataLen, int type) {
    }

    public void devManager_didReceivedVideoFileResult(int devID, ArrayList<DirInfo> dirList) {
    }

    public void devManager_didReceivedVideoDownData(int devID, byte[] videoData, int dataLen, int width, int height, int rate, double percent) {
    }

    public void devManager_didReceivedRecordData(int devID, int chn, byte[] data, int dataLen, int width, int height, int rate) {
    }

    public void devManager_didReceivedVoiceTalkData(int devID, byte[] data, int dataLen, int type) {
    }

    //******************************************************//
    private Handler controlHandler = new Handler() {
        // Created in a field initializer when the activity is constructed, so this Handler uses
        // that thread's looper, the UI thread, and every handleMessage below can update views.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent at the start of every login run, so a refresh returns the screen to the
                // "connecting" state.
                case INIT_CONTROLS://启用控件
                    showProgressBar();
                    showDetailText(R.string.playerview_detailtext_connecting);
                    hideRefreshButton();
                    break;
                case PLAYING_CONTROLS://隐藏信息
                    hideProgressBar();
                    hideRefreshButton();
                    hideDetailText();
                    break;
                case SHOW_CONNECTSUBTODEVICE_STATE:
                    //显示视频信息
                    int state = msg.getData().getInt("state");
                    RemotePlayerActivity.this.show_connectSubToDevice_status(state);
                    break;
                case SHOW_LOGINTODEVICE_STATE:
                    //显示设备登录状况
                    int state1 = msg.getData().getInt("state");
                    RemotePlayerActivity.this.show_loginToDevice_status(state1);
                    break;
                case SHOW_REQUESTZEROVIDEOTODEVICE_STATE:
                    //显示视频信息
                    int state2 = msg.getData().getInt("state");
                    RemotePlayerActivity.this.show_requestZeroVideoFromDevice_status(state2);
                    break;
            }
        }
    };
}
