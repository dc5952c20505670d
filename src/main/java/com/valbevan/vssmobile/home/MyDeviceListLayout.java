/*
 * Shows the stored devices as a pull-to-refresh expandable list, with one group per device and one
 * child row per channel. The user can pick up to four channels into a selection that starts live
 * playback and adds history entries. A refresh runs on a worker thread: it may retry the P2P
 * server, then starts one DeviceThread per device, which logs the device in or rechecks it through
 * Zlvss and starts ChannelThreads. It waits on a latch for all of them and posts to
 * refreshHandler, which reloads the list from the database on the UI thread. A per-device popup
 * menu, added over the list as an extra child view, leads to edit, delete, favorite, push toggle,
 * multi-view, remote playback and settings. Push changes and push-enabled deletes call the server
 * on worker threads and report back through handler or handler2.
 */
package com.valbevan.vssmobile.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.common.PullToRefreshExpandableListView;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.db.HistoryInfoDBManager;
import com.valbevan.vssmobile.db.LoginDBManager;
import com.valbevan.vssmobile.db.P2PDBManger;
import com.valbevan.vssmobile.db.PushDBManager;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.HistoryInfo;
import com.valbevan.vssmobile.entity.RegisterDevice;
import com.valbevan.vssmobile.http.HttpCenter;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.playview.RealPlayerActivity;
import com.valbevan.vssmobile.playview.RemotePlayerActivity;
import com.valbevan.vssmobile.playview.ZeroPlayerActivity;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the inflate-with-null-parent lint warning for the whole class, since every layout
 * here is inflated without a parent.
 */
@SuppressLint("InflateParams")
public class MyDeviceListLayout extends FrameLayout{
	/**
	 * Log tag used by the device and channel threads.
	 */
	private final String VSSMOBILE = "VssMobile";
	
	private Zlvss m_zlvss = null;
	/**
	 * True for the whole run of requestDevicesState on the refresh thread. While it is set, the
	 * delete menu item only shows a notice and deletes nothing.
	 */
	private boolean m_isRefreshing = false;
	
	private final String ZL_DEVICE_TYPE_P2P = "1"; // 主设备：P2P 模式
	
	/**
	 * Status codes compared against Zlvss.return_p2pserver_status(). requestDevicesState acts only
	 * on the offline value.
	 */
	private final int P2PSERVER_STATUS_ONLINE = 1;///p2pserver在线 
	private final int P2PSERVER_STATUS_OFFLINE = 2;///p2pserver离线
	private final int P2PSERVER_STATUS_CONNECTING = 3;///p2pserver连接中
	
	
	
	/***********UI view**************/
	private Context m_context = null;
	/**
	 * One listener instance serves both bottom buttons and switches on the clicked view's id.
	 */
	private OnBottomClickListener m_onBottomClickListener = null;
	private View m_rootView = null;
	private View m_addFavorView = null;
	private View m_addDevView = null;
	private View m_playView = null;
	
	/*********下拉刷新********/
	private PullToRefreshExpandableListView m_pullToRefreshExpandableListView = null;
	private ExpandableListViewAdapter m_expandableListViewAdapter = null;
	/*********下拉刷新********/
	
	
	/***********存储设备信息**************/
	private List<DeviceInfo> m_devicesList = null;
	
	/**
	 * Channels the user has selected, at most four. Entries are matched by device DjLsh plus
	 * channel number, not by object identity, because the adapter and click listener build fresh
	 * DevCart objects for every row.
	 */
	private List<DevCart> m_devCartsList = null;
	/***********存储设备信息**************/
	
	/**********设备listView菜单View****************/
	private View m_menuView = null;
	/**
	 * Group position of the device whose popup menu was last opened. It is parsed from the more
	 * button's tag and read by each menu action to pick the device from m_devicesList.
	 */
	private int m_menuIndex = 0;
	private ListView m_menuListView = null;
	private ListAdapter menuAdapter;
	/**
	 * Rows of the popup menu, keyed by OPTION_NAME and OPTION_PIC, in the fixed order that the
	 * position switch in OnClickMenuListListener relies on.
	 */
	private List<Map<String,Object>> m_menuArrayList = null;
	/**********设备listView菜单View****************/
	
	
	/**********设备listView菜单Item****************/
	private final String OPTION_NAME = "option_name";
	private final String OPTION_PIC = "option_pic";
	/**********设备listView菜单Item****************/
	
	private Profile profile;
	private LoginDBManager ldb;
	/**
	 * Push flag read from PushDBManager for the device whose menu was last opened. 0 means push is
	 * on. The push item registers when it is 1 and unregisters otherwise, and handler reads it
	 * again to choose the toast and the value to store.
	 */
	private int isOpen;
	private PushDBManager pdb;
	/**
	 * dialog is rebuilt every time a menu opens and is shown during a push toggle. dialog2 is
	 * shown while a push-enabled device is unbound before deletion. handler and handler2 dismiss
	 * them.
	 */
	private Dialog dialog,dialog2;
	private P2PDBManger p2pdb;
	
	/**
	 * Inflates the root layout, attaches it, wires the list and publishes this instance.
	 * initDevicesListLayout needs m_rootView already inflated because it looks up its views inside
	 * it.
	 */
	public MyDeviceListLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		m_context = context;
		
		m_rootView = LayoutInflater.from(m_context).inflate(
				R.layout.mydevicelistlayout, null);
		addView(m_rootView);

		initDevicesListLayout();
		// Publishes this instance through the Common singleton, the same registry this class uses
		// to reach the history and favorite layouts.
		Common.getInstance().setMyDeviceListLayout(this);
	}

	/**
	 * Only redraws from the list already in memory; it does not reread DeviceInfoDBManager.
	 */
	public void reloadDevicesListView() {
		m_expandableListViewAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * Fetches the singletons, finds the views and marks every stored device offline before the
	 * first display. It then starts an automatic pull-to-refresh so the device threads can fill in
	 * the real states.
	 */
	public void initDevicesListLayout()
	{
		m_zlvss = Zlvss.getInstance();
		pdb = PushDBManager.getInstance(m_context);
		ldb = LoginDBManager.getInstance(m_context);
		m_onBottomClickListener = new OnBottomClickListener();
		
		// The selection starts empty on every construction; it is not stored anywhere.
		m_devCartsList = new ArrayList<DevCart>();
		
		profile = Profile.getInstance(m_context);
		
		
		
		
		/*******************************************/
		m_menuView = LayoutInflater.from(m_context).inflate(
				R.layout.layout_home_deviceslist_menu, null);
		/*******************************************/

		m_pullToRefreshExpandableListView = (PullToRefreshExpandableListView) m_rootView
				.findViewById(R.id.myhome_devslist_refreshview);
		
		m_menuListView = (ListView) m_menuView
				.findViewById(R.id.home_devslist_menu_listview);

		m_addDevView = m_rootView
				.findViewById(R.id.home_devslist_bottomlayout02);
		m_playView = m_rootView
				.findViewById(R.id.home_devslist_bottomlayout03);
	
		m_addDevView.setOnClickListener(m_onBottomClickListener);
		m_playView.setOnClickListener(m_onBottomClickListener);
		
		m_pullToRefreshExpandableListView.setOnRefreshListener(new OnPullableRefreshListener());
		
		// Runs before the first read so the list never shows online flags left in the database
		// from an earlier run. The device threads write the real state back.
		DeviceInfoDBManager.updateDeviceState(-1, 0); // 所有设备全部置为离线
		m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
		// The adapter reads m_devicesList directly, so the list has to be loaded before the
		// adapter is attached.
		initDevicesListView();
		
		
		/**********自动刷新*******/
		m_pullToRefreshExpandableListView.pullToRefreshManually();
		/**********自动刷新*******/
		
	}
	
	
	

	/**
	 * 初始化 ListView
	 */
	public void initDevicesListView() {
		// The adapter keeps no data of its own; every call reads m_devicesList and m_devCartsList.
		// Replacing those fields and calling notifyDataSetChanged is therefore enough to redraw.
		m_expandableListViewAdapter = new ExpandableListViewAdapter();
		m_pullToRefreshExpandableListView.setAdapter(m_expandableListViewAdapter);
		m_pullToRefreshExpandableListView
			.setOnChildClickListener(new OnClickDevicesChildListListener());
		// Removes the default expand/collapse arrow from the groups.
		m_pullToRefreshExpandableListView.setGroupIndicator(null);
	}
	
	
	
	
	/**
	 * Rebuilds the seven menu rows for the device at index. As side effects it refreshes isOpen
	 * and dialog, which the push item and handler depend on later. Row order must match the switch
	 * in OnClickMenuListListener: modify 0, delete 1, favor 2, push 3, multiview 4, remote 5,
	 * settings 6.
	 */
	public void initMenuListView(int index) {
		m_menuArrayList = new ArrayList<Map<String, Object>>();
		DeviceInfo devInfo = m_devicesList.get(index);
		String uuid = devInfo.getUuid();
		isOpen = pdb.getPush(uuid);
		boolean isPushOpen = false;
		
		if(isOpen == 0){
			isPushOpen = true; //推送已开启
		}else{
			isPushOpen = false;
		}
		// The dialog text is fixed from the state at menu open: when push is on, it gets the
		// push-closing text.
		dialog = createDialog(isPushOpen);

		HashMap<String, Object> optionMap01 = new HashMap<String, Object>();
		optionMap01.put(OPTION_NAME, m_context.getResources().getString(
				R.string.home_options_modify));
		optionMap01.put(OPTION_PIC, R.drawable.home_option_modify);
		
		HashMap<String, Object> optionMap02 = new HashMap<String, Object>();
		optionMap02.put(OPTION_NAME, m_context.getResources().getString(
				R.string.home_options_delete));
		optionMap02.put(OPTION_PIC, R.drawable.home_option_delete);
		
		HashMap<String, Object> optionMap03 = new HashMap<String, Object>();
		optionMap03.put(OPTION_NAME, m_context.getResources().getString(
				R.string.home_options_favor));
		optionMap03.put(OPTION_PIC, R.drawable.home_option_favor);
		
		HashMap<String, Object> optionMap04 = new HashMap<String, Object>();
		// The label offers the opposite of the current state, so a device with push on shows the
		// close action.
		if(isOpen==0){  //已开启推送
			optionMap04.put(OPTION_NAME, m_context.getResources().getString(
				R.string.menu_push_close));
		}else{   //未开启推送
			optionMap04.put(OPTION_NAME, m_context.getResources().getString(
				R.string.menu_push_open));
		}
		
		optionMap04.put(OPTION_PIC, R.drawable.home_option_push);
		
		HashMap<String, Object> optionMap05 = new HashMap<String, Object>();
		optionMap05.put(OPTION_NAME, m_context.getResources().getString(
				R.string.home_options_multiview));
		optionMap05.put(OPTION_PIC, R.drawable.home_option_multiview);
		
		HashMap<String, Object> optionMap06 = new HashMap<String, Object>();
		optionMap06.put(OPTION_NAME, m_context.getResources().getString(
				R.string.home_options_remote));
		optionMap06.put(OPTION_PIC, R.drawable.home_option_remote);

		HashMap<String, Object> optionMap07 = new HashMap<String, Object>();
		optionMap07.put(OPTION_NAME, m_context.getResources().getString(
				R.string.home_options_setting));
		optionMap07.put(OPTION_PIC, R.drawable.home_option_setting);
		
		
		m_menuArrayList.add(optionMap01);
		m_menuArrayList.add(optionMap02);
		m_menuArrayList.add(optionMap03);
		m_menuArrayList.add(optionMap04);
		m_menuArrayList.add(optionMap05);
		m_menuArrayList.add(optionMap06);
		m_menuArrayList.add(optionMap07);
		

		// SimpleAdapter binds entries by matching array positions: the OPTION_PIC drawable id goes
		// to the image view and OPTION_NAME goes to the text label.
		menuAdapter = new SimpleAdapter(m_context, m_menuArrayList,
				R.layout.layout_home_deviceslist_menu_cell, new String[] {
						OPTION_PIC, OPTION_NAME }, new int[] {
						R.id.home_devslist_menu_cell_img,
						R.id.home_devslist_menu_cell_txtlabel });
		m_menuListView.setAdapter(menuAdapter);
		m_menuListView.setOnItemClickListener(new OnClickMenuListListener());
	}

	
	
	/**
	 * Starts a refresh from code through the pull-to-refresh view, the same way
	 * initDevicesListLayout does.
	 */
	public void pullToRefreshListView() {
		m_pullToRefreshExpandableListView.pullToRefreshManually();
	}
	
	/**
	 * Checks one device off the UI thread and counts down the shared latch at the end of run.
	 * requestDevicesState waits for a count equal to the number of devices, so every thread has to
	 * reach countDown. A device that Zlvss does not know yet is created and logged in. A known
	 * device is probed first, and if the manager then reports state 2 it is logged in again.
	 */
	private class DeviceThread extends Thread {
		CountDownLatch latch = null;
		DeviceInfo devInfo = null;
		
		DeviceThread(CountDownLatch latch, DeviceInfo devInfo) {
			this.latch = latch;
			this.devInfo = devInfo;
		}

		@Override
		public void run() {

				/*****************************************************/
				// 获取 devID
			  int devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(devInfo);
				// A devID of zero or below means the manager has no entry for this device yet.
				if (devID <= 0)
				{
					// 新建设备
					devID = m_zlvss.devmanager_createDevice_deviceInfo(devInfo);
					Log.d(VSSMOBILE, devInfo.getDevname() + " 开始登录, devID = "
							+ devID);
					
					
					// 登录设备
					int login_state = m_zlvss
							.devmanager_loginToDevice_devID(devID);
					
					Log.d(VSSMOBILE, devInfo.getDevname() + " 登录结束 = "
							+ login_state + ", devID = " + devID);
					// 判断登录结果
					if (login_state > 0)
					{
						Log.d(VSSMOBILE, devInfo.getDevname() + " 登录成功");

						devInfo.setOnline("1"); // 在线
						// A positive login result doubles as the channel count when the stored
						// count is zero or less. For example, a login returning 4 for a device
						// stored with "0" channels gives four child rows.
						if (Integer.valueOf(devInfo.getnChnNum()) <= 0)
						{
							devInfo.setnChnNum(String.valueOf(login_state));
						}
						
						// 连接设备
						int connect_state = m_zlvss.devmanager_connectSubToDevice_devID(devID);
						// Channel threads start only when the sub connection succeeds: one per
						// channel, numbered from 1. They are not joined, so the latch can count
						// down before any video has connected.
						if(connect_state > 0){
							// 连接视频
							for (int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++)
							{
								ChannelThread  thread = new ChannelThread(devID, devInfo, i+1);
								thread.start();
							}
						}else{
							// 断开连接
							m_zlvss.devmanager_disconnectSubFromDevice_devID(devID);
							// A failed sub connection marks the device offline even though the
							// login succeeded, and it also logs the device out.
							devInfo.setOnline("0");
							// 注销
							m_zlvss.devmanager_logoutFromDevice_devID(devID);
						}
					}
					else
					{
						// A failed login marks the device offline and logs out the devID. In every
						// branch of this block, the updated DeviceInfo is then written back to the
						// database.
						devInfo.setOnline("0"); // 离线
						// 注销
						m_zlvss.devmanager_logoutFromDevice_devID(devID);
					}
					
					// 设备信息写入数据库
					DeviceInfoDBManager.updateItem(devInfo);
					Log.d(VSSMOBILE, "设备 " + devInfo.getDevname() + " 状态测试完毕");

				}
				else
				{
					// 判断 是否登录
					int login_state = m_zlvss.devmanager_isConnectMainToDevice(devID);
					// State 1 means the main connection is up. It is then tested with a command,
					// and the result is written straight to the database by DjLsh rather than
					// through devInfo.
					if (login_state == 1)
					{
						// 测试指令通
						if (m_zlvss.devmanager_test_mainIsConnected(devID))
						{
							// 设备在线
							 DeviceInfoDBManager.updateDeviceState(Integer.valueOf(devInfo.getDjLsh()), 1);
						}
						else
						{
							// On a failed test the device is logged out and stored offline. The
							// state query below then decides whether to log it in again.
							Log.d(VSSMOBILE, "设备 " + devInfo.getDevname() + " 意外断线");
							// 登出
							m_zlvss.devmanager_logoutFromDevice_devID(devID);
							DeviceInfoDBManager.updateDeviceState(Integer.valueOf(devInfo.getDjLsh()), 0);
						}
					}
					
					
					// 再次获取状态
					if (m_zlvss.devmanager_isConnectMainToDevice(devID) == 2)
					{
						// A state of 2 from the second query triggers a fresh login with the same
						// steps as a new device, reusing the existing devID.
						Log.d(VSSMOBILE, "设备 " + devInfo.getDevname() + " , 重新登录, devID = "
								+ devID);
						// 重新登录设备
						 login_state = m_zlvss
								.devmanager_loginToDevice_devID(devID);
						
						Log.d(VSSMOBILE, "设备 " + devInfo.getDevname() + " , 重新登录结束 = "
								+ login_state + ", devID = " + devID);
						// 判断登录结果
						if (login_state > 0)
						{
							Log.d(VSSMOBILE, "设备 " + devInfo.getDevname() + " , 重新登录成功");

							devInfo.setOnline("1"); // 在线
							// Same rule as for a new device: a missing channel count is taken from
							// the positive login result.
							if (Integer.valueOf(devInfo.getnChnNum()) <= 0)
							{
								devInfo.setnChnNum(String.valueOf(login_state));
							}
							
							
							int connect_state = m_zlvss.devmanager_connectSubToDevice_devID(devID);
							if(connect_state > 0){
								// 连接视频
								for (int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++)
								{
									ChannelThread  thread = new ChannelThread(devID, devInfo, i+1);
									thread.start();
								}
							}else{
								// 断开连接
								m_zlvss.devmanager_disconnectSubFromDevice_devID(devID);
								devInfo.setOnline("0");
								// 注销
								m_zlvss.devmanager_logoutFromDevice_devID(devID);
							}
							
						}
						else
						{
							devInfo.setOnline("0"); // 离线
							// 注销
							m_zlvss.devmanager_logoutFromDevice_devID(devID);
						}
						
						// 设备信息写入数据库
						DeviceInfoDBManager.updateItem(devInfo);
						Log.d(VSSMOBILE, "设备 " + devInfo.getDevname() + " 状态测试完毕");
					}
				}
				
				/*****************************************************/
			latch.countDown();
		}
	}
	
	
	/**
	 * Connects one video channel, numbered from 1, of a logged-in device. It tries to connect only
	 * when the manager reports a state other than 0 for that channel. If the connect result is
	 * zero or below, the channel is disconnected again.
	 */
	private class ChannelThread extends Thread
	{
		private int devID = 0;
		private DeviceInfo devInfo = null;
		private int chnNum = 0;
		
		ChannelThread(int devID, DeviceInfo devInfo, int chnNum){
			this.devID = devID;
			this.devInfo = devInfo;
			this.chnNum = chnNum;
		}
		
		public void run() {
			
			// 判断是否已经连接过，以防重复连接视频
			int state = m_zlvss.devmanager_isConnectVideoToDevice(devID, chnNum);
			if(state != 0){
			int chn_state = m_zlvss.devmanager_connectVideoToDevice_devID(devID, chnNum);
			if (chn_state > 0)
			{
				Log.d(VSSMOBILE, "设备 "+ devInfo.getDevname() + " 通道 " + chnNum + " 通道连接成功");
			}
			else
			{
				m_zlvss.devmanager_disconnectVideoFromDevice_devID(devID, chnNum);
			}
			}
		};
	}
	
	
	/**
	 * Runs on a worker thread started by onRefresh and blocks that thread until every DeviceThread
	 * has finished. It then posts to refreshHandler, so the list rebuild and onRefreshComplete
	 * happen on the UI thread. With no stored devices it skips the threads and goes straight to
	 * the post, which still ends the pull-to-refresh state.
	 */
	private void requestDevicesState()
	{
		m_isRefreshing = true;
		
		// A reconnect is tried only when the server reports offline. A reconnect result of 0 posts
		// to toastHandle, because a Toast must be shown from a thread with a Looper.
		if ( m_zlvss.return_p2pserver_status() == P2PSERVER_STATUS_OFFLINE && m_zlvss.p2pserver_reconnect() == 0) {
			/*************************/
			toastHandle.sendEmptyMessage(0);
			/*************************/
		}
	

		// Reread here so devices added since the last refresh are checked too.
		m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
		if (m_devicesList.size() > 0)
		{
			// The latch count equals the number of devices, so await returns only once each thread
			// has counted down.
			CountDownLatch latch = new CountDownLatch(m_devicesList.size());
			for (int i = 0; i < m_devicesList.size(); i++)
			{
				DeviceInfo devInfo = m_devicesList.get(i);
				DeviceThread thread = new DeviceThread(latch, devInfo);
				thread.start();
			}
			try {
				// If the thread is interrupted, the wait ends early and the refresh finishes with
				// whatever states have been written so far.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
		}
		
	
		

		// A zero delay just queues the message for the UI thread.
		refreshHandler.sendEmptyMessageDelayed(0, 0);
		
		// Cleared right after posting, so it can already be false before refreshHandler has run.
		m_isRefreshing = false;
		
	}

	
	/**
	 * Builds a group row per device and a child row per channel straight from the outer lists. A
	 * new view is inflated on every call; convertView is not reused.
	 */
	@SuppressLint("InflateParams")
	private class ExpandableListViewAdapter extends BaseExpandableListAdapter {

		public ExpandableListViewAdapter() {
		}

		@Override
		public int getGroupCount() {
			return m_devicesList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			String channelNum = m_devicesList.get(groupPosition).getnChnNum();

			// The child count is the stored channel string parsed as an integer, so "4" gives four
			// channel rows. The value must be a plain decimal string, or parseInt throws.
			return Integer.parseInt(channelNum);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return m_devicesList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the position itself instead of a data object.
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			View contentView = LayoutInflater.from(m_context)
					.inflate(R.layout.layout_home_deviceslist_cell, null);

			DeviceInfo deviceInfo = m_devicesList
					.get(groupPosition);
			
			boolean isSelected = false;
			// A device counts as selected when any of its channels is in the selection, matched by
			// DjLsh.
			for(int i = 0 ; i < m_devCartsList.size(); i++){
				DevCart _devCart = m_devCartsList.get(i);
				if(_devCart.getDeviceInfo().getDjLsh().equals(deviceInfo.getDjLsh())){
					isSelected = true;
				}
			}

			ImageView imgDevImage = (ImageView) contentView
					.findViewById(R.id.home_devslist_cell_img);

			// Online means the string "1". The single-channel icon set is used when the channel
			// count is exactly 1, and the multi-channel set otherwise. Offline icons ignore the
			// selection.
			if (deviceInfo.getOnline().equals("1") )
			{
				// 显示在线效果
				if (Integer.parseInt(deviceInfo.getnChnNum()) == 1)
				{
					if (isSelected)
					{
						imgDevImage
								.setImageResource(R.drawable.home_ipc_online_selected);
					}
					else
					{
						imgDevImage.setImageResource(R.drawable.home_ipc_online);
					}
				}
				else
				{
					if (isSelected)
					{
						imgDevImage
								.setImageResource(R.drawable.home_dvr_online_selected);
					}
					else
					{
						imgDevImage.setImageResource(R.drawable.home_dvr_online);
					}
				}
			}
			else
			{
				// 显示离线效果
				if (Integer.parseInt(deviceInfo.getnChnNum()) == 1)
				{
					imgDevImage.setImageResource(R.drawable.home_ipc_offline);
				}
				else
				{
					imgDevImage.setImageResource(R.drawable.home_dvr_offline);
				}
			}

			TextView tvDevName = (TextView) contentView
					.findViewById(R.id.home_devslist_cell_txtlabel);
			TextView tvDetailName = (TextView) contentView
					.findViewById(R.id.home_devslist_cell_detaillabel);

			tvDevName.setText(deviceInfo.getDevname());
			// The detail line shows the device uuid.
			tvDetailName.setText(deviceInfo.getUuid());

			View btnMore = contentView
					.findViewById(R.id.home_devslist_cell_morelayout);
			// The group position is carried on the more button's tag. OnGroupMoreClickListener
			// parses it back to choose the device for the menu.
			btnMore.setTag(groupPosition);
			btnMore.setOnClickListener(new OnGroupMoreClickListener());

			return contentView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			// A throwaway DevCart used for the thumbnail lookup and the selection check. Channel
			// numbers start at 1, so child position 0 is channel 1.
			final DevCart devCart = new DevCart();
			devCart.setDeviceInfo(m_devicesList.get(groupPosition));
			devCart.setChannelNum(childPosition+1);

			View contentView = LayoutInflater.from(m_context)
					.inflate(R.layout.layout_home_deviceslist_channels_cell,
							null);// view
			TextView tvChName = (TextView) contentView
					.findViewById(R.id.home_devslist_channel_cell_txtlabel);

			tvChName.setText(m_context.getString(R.string.home_chn) + " "
					+ (childPosition + 1));
			
			// The thumbnail is found by DjLsh and channel. When no file exists, the image view
			// keeps whatever the layout gives it.
			String path=ThumbnailsManager.getThumbnailpath(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()), devCart.getChannelNum());

			File mfile=new File(path);
			if(mfile.exists())
			{
			Bitmap bmp = BitmapFactory.decodeFile(path);

			ImageView leftView=(ImageView) contentView
					.findViewById(R.id.home_devslist_channel_cell_img);
			leftView.setImageBitmap(bmp);
			}
			
			/****************************************/
			boolean isSelected = false;
			// Selected only when both the DjLsh and the channel number match an entry.
			for(int i = 0 ; i < m_devCartsList.size(); i++){
				DevCart _devCart = m_devCartsList.get(i);
				if(_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()) 
				   && devCart.getChannelNum() == _devCart.getChannelNum()){
					isSelected = true;
				}
			}
			
			if (isSelected)
			{
				((ImageView) contentView
						.findViewById(R.id.home_devslist_channel_cell_select_img))
						.setImageResource(R.drawable.home_channel_checked);
			}
			else
			{
				((ImageView) contentView
						.findViewById(R.id.home_devslist_channel_cell_select_img))
						.setImageResource(R.drawable.home_channel_unchecked);
			}

			/****************************************/

			return contentView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	

	
	/**
	 * Handles bottom-bar clicks by view id. With an empty selection, the favorite and play cases
	 * only show a toast asking the user to choose a channel.
	 */
	class OnBottomClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.home_devslist_bottomlayout01: {
				if (m_devCartsList.size() > 0) {
					Common.getInstance().getFavoriteLayout()
							.reloadFavorListView();
				} else {
					Toast.makeText(m_context,
							R.string.home_select_chn, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			case R.id.home_devslist_bottomlayout02: {
				Intent intent = new Intent();
				intent.setClass(m_context, AddDeviceActivity.class);
				m_context.startActivity(intent);
				break;
			}
			case R.id.home_devslist_bottomlayout03: {
				if (m_devCartsList.size() > 0) {
					Intent intent = new Intent();
					// The selection list itself is passed as a Serializable extra, so the list and
					// its DevCart items must be serializable when the intent is sent.
					intent.setClass(m_context, RealPlayerActivity.class);
					intent.putExtra("RealPlayer_devices",
							(Serializable) m_devCartsList);
					m_context.startActivity(intent);
					
					//生成实时视频历史记录
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Each selected channel gets one history entry, and all entries share one
					// timestamp formatted to the second.
					Date curDate =  new Date(System.currentTimeMillis());
					String time = formatter.format(curDate);
					for(DevCart devCart: m_devCartsList)
					{
						HistoryInfo historyInfo=new HistoryInfo();
						historyInfo.setDevID(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
						historyInfo.setChnNum(devCart.getChannelNum());
						historyInfo.setTime(time);
						HistoryInfoDBManager.addHistoryInfo(historyInfo);
					}
					// Reloads the history layout so the new entries appear.
					Common.getInstance().getHistoryLayout().reloadHistoryLayout();
				} else {
					Toast.makeText(m_context,
							R.string.home_select_chn, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}

			default:
				break;
			}
		}

	}

	/**
	 * Toggles the tapped channel in the selection. If it is already present it is removed;
	 * otherwise it is added, unless four are already selected. Returning true marks the click as
	 * handled.
	 */
	class OnClickDevicesChildListListener implements
			ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			DevCart devCart = new DevCart();
			devCart.setDeviceInfo(m_devicesList.get(groupPosition));
			devCart.setChannelNum(childPosition + 1);
			
			boolean isSelected = false;
			int select_index = -1;
			for(int i = 0 ; i < m_devCartsList.size(); i++){
				DevCart _devCart = m_devCartsList.get(i);
				if(_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()) 
				   && devCart.getChannelNum() == _devCart.getChannelNum()){
					isSelected = true;
					select_index = i;
				}
			}
			
			if (isSelected)
			{
				m_devCartsList.remove(select_index);
			}
		
			else{
				// Caps the selection at four channels: with four selected, a fifth tap only shows
				// the toast.
				if(m_devCartsList.size() >= 4)
				{
					Toast.makeText(m_context,
							R.string.alertMsg23, Toast.LENGTH_SHORT)
							.show();
				}
				else
					m_devCartsList.add(devCart);
			}
			// add or remove
			m_expandableListViewAdapter.notifyDataSetChanged();

			return true;
		}

	}

	/**
	 * Opens the device menu as an overlay. It rebuilds the rows for the tapped group and adds
	 * m_menuView as a child of this FrameLayout, above the list.
	 */
	class OnGroupMoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			m_menuIndex = Integer.parseInt(v.getTag().toString());
			initMenuListView(m_menuIndex);
			// addView throws if m_menuView already has a parent, so the menu must be removed
			// before it can open again. OnMenuClickListener and the end of onItemClick both remove
			// it.
			addView(m_menuView);
			m_menuView.setOnClickListener(new OnMenuClickListener());
		}

	}
	
	/**
	 * A tap on the overlay view outside the list rows closes the menu.
	 */
	class OnMenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			removeView(m_menuView);
		}

	}
	
	/**
	 * Dispatches on row position, so the positions must match the order set in initMenuListView.
	 * The overlay is removed after any case that leaves the switch normally. The push item's early
	 * returns skip that step and leave the menu open.
	 */
	class OnClickMenuListListener implements AdapterView.OnItemClickListener {

		// 监听器方法
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			switch (position) {
			case 0: // 修改设备信息
			{
				Intent intent = new Intent();
				intent.setClass(m_context, ModifyDeviceActivity.class);
				intent.putExtra("ModifyDeviceInfo",
						m_devicesList.get(m_menuIndex));
				m_context.startActivity(intent);
			}
				break;
			case 1: // 删除设备信息
			{
				// Deletion is refused with a notice while requestDevicesState is running.
				if (m_isRefreshing)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(
							m_context);
					alert.setTitle(R.string.alertTitle);
					alert.setMessage(R.string.alertMsg44);
					alert.setPositiveButton(R.string.alertOK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alert.show();
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(
							m_context);
					alert.setTitle(R.string.alertTitle);
					alert.setMessage(R.string.alertMsg3);
					alert.setPositiveButton(R.string.alertOK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The device is read at confirm time through m_menuIndex.
									final DeviceInfo devInfo = m_devicesList.get(m_menuIndex);
									String devicesn=devInfo.getUuid();
									
									int isOpen=pdb.getPush(devicesn);
									// If push is off, the device is deleted locally at once. If
									// push is on, the server binding is removed first, and
									// handler2 deletes the device only if that call returns 0.
									if(isOpen!=0)    //未开启推送
									{		
										// Keeps Constants.devicesn from naming a device that is
										// being removed.
										if(devicesn.equals(Constants.devicesn)){
											Constants.devicesn = "";
										}
										DeviceInfoDBManager.deleteItem(Integer.valueOf(devInfo
												.getDjLsh()));
										
										List<DevCart> devCartsList = new ArrayList<DevCart>();
										for(DevCart devCart: m_devCartsList){
											DeviceInfo _devInfo = DeviceInfoDBManager.getItem(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
											// Prunes the selection of channels whose device no
											// longer exists. The code relies on getItem returning
											// a non-null item whose DjLsh is not positive when the
											// row is missing, because the result is dereferenced.
											if(Integer.valueOf(_devInfo.getDjLsh()) > 0){
												devCartsList.add(devCart);
											}
										}
										
										m_devCartsList = devCartsList;
										
										// Reloads and redraws the list, then reloads the history
										// and favorite layouts as well.
										m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
										m_expandableListViewAdapter.notifyDataSetChanged();
										
										Common.getInstance().getHistoryLayout().reloadHistoryLayout();
										Common.getInstance().getFavoriteLayout().reloadFavorListView();
									}
									else
									{ //已开启推送，则关闭推送，并将此设备删除
										// A fresh dialog built with true shows the push-closing
										// text while the unbind runs.
										dialog2=createDialog(true);
										dialog2.show();
												
										//解绑绑定,并删除设备
										
										final List<String> devicesnlist = new ArrayList<String>();
										devicesnlist.add(devicesn);
												
										//如果解绑成功，直接将此设备删除
										String pushtoken = profile.getRegistrationId();
												
										final RegisterDevice device = new RegisterDevice();
										device.setToken(Constants.token);
										device. setPushtoken(pushtoken);
										device.setPushtype(1);
												
										
										// The network call runs off the UI thread. The result code
										// and the DeviceInfo go to handler2, which dismisses
										// dialog2 and finishes or abandons the delete.
										new Thread(){
											public void run()
											{
												int state = HttpCenter.registerOrNotDevice(device, devicesnlist, "mobiledevice.unregisterEx");// 与后台进行交互 解绑绑定    
												
												
												Message msg = new Message();
												msg.what = state;
												msg.obj = devInfo;
												handler2.sendMessage(msg);
											}
										}.start();
										
									}
									
								}
							});
					// Cancel only closes the dialog.
					alert.setNegativeButton(R.string.alertCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alert.show();
				}

			}
				break;
			case 2: { // 收藏设备
				DeviceInfo devInfo = m_devicesList
						.get(m_menuIndex);
				List<DevCart> list = new ArrayList<DevCart>();
				for (int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++) {
					DevCart devCart = new DevCart();
					devCart.setDeviceInfo(devInfo);
					devCart.setChannelNum(i + 1);
					list.add(devCart);
				}

				Common.getInstance().getFavoriteLayout()
						.reloadFavorListView();
			}
			break;
			case 3: //推送
			{
				// Push registration needs a login token. With an empty token the user is prompted
				// and the method returns, which leaves the menu overlay open.
				if(Constants.token.equals("")){//需登录才能注册推送
					
					Toast.makeText(m_context,  
							getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT)
					.show();
					
					return;
				}
				
				String pushtoken = profile.getRegistrationId();
				DeviceInfo devInfo = m_devicesList.get(m_menuIndex);
				String uuid = devInfo.getUuid();
				// A device without a uuid cannot be bound for push.
				if(uuid.equals("")){
					Toast.makeText(m_context,  
							getResources().getString(R.string.toast_select_p2p), Toast.LENGTH_SHORT)
					.show();
					
					return;
				}
				if(!pushtoken.equals("")) //以此来判断是否能获取注册id，即是否能上网
				{
					
					final List<String> devicesnlist = new ArrayList<String>();
					devicesnlist.add(uuid);
					
					final RegisterDevice device = new RegisterDevice();
					device.setToken(Constants.token);
					device. setPushtoken(pushtoken);
					device.setPushtype(1);
					// dialog was built in initMenuListView from the same isOpen, so its text
					// matches the action taken here.
					dialog.show();
					// Both branches post the HTTP state and the uuid to handler. handler reads
					// isOpen again to choose the toast and the new stored push value.
					if(isOpen == 1) //未开启推送
					{
						new Thread(){
							public void run()
							{
								int state = HttpCenter.registerOrNotDevice(device, devicesnlist,"mobiledevice.registerEx"); // 与后台进行交互
								System.out.println(state);
								Message msg = new Message();
								msg.what = state;
								msg.obj = uuid;// 绑定的devicesn
								handler.sendMessage(msg);
							}
						}.start();
					}
					else{
						new Thread(){
							public void run()
							{
								int state = HttpCenter.registerOrNotDevice(device, devicesnlist,"mobiledevice.unregisterEx"); // 与后台进行交互 解绑绑定
								System.out.println(state);
								Message msg = new Message();
								msg.what = state;
								msg.obj = uuid;// 绑定的devicesn
								handler.sendMessage(msg);
							}
						}.start();
					}
				}
				else{ //无网络
					Toast.makeText(m_context, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
	
				}
			}
			break;
			case 4: { // 更多分屏
				Intent intent = new Intent();
				intent.setClass(m_context, ZeroPlayerActivity.class);
				intent.putExtra("ZeroDeviceInfo", m_devicesList
						.get(m_menuIndex));
				m_context.startActivity(intent);
			}
			break;
			case 5: // 远程回放
			{
				Intent intent = new Intent();
				intent.setClass(m_context, RemotePlayerActivity.class);
				intent.putExtra("RemoteDeviceInfo", m_devicesList
						.get(m_menuIndex));
				m_context.startActivity(intent);
			}
			break;
			case 6: //设置选项
			{	
				
				// Settings need the device online ("1"). Otherwise a toast is shown and break
				// leaves the switch before the activity starts.
				if(!m_devicesList.get(m_menuIndex).getOnline().equals("1")){
					
					Toast.makeText(m_context, getResources().getString(R.string.toast_not_online), Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent();
				intent.setClass(m_context,  MyDeviceSettingActivity.class);
				intent.putExtra("SettingDeviceInfo", m_devicesList.get(m_menuIndex));
				m_context.startActivity(intent);
				
			}
			default:
				break;
			}

			// Closes the menu overlay after every case that leaves the switch normally.
			removeView(m_menuView);
			

		}

	}
	
	///--下拉刷新--
	public class OnPullableRefreshListener implements PullToRefreshExpandableListView.OnRefreshListener {
		/**
		 * When there is no token and a saved account exists, logs in on a separate thread and
		 * stores the token when the JSON state is 0. That login runs in parallel with the device
		 * refresh, not before it. The device check always gets its own thread because
		 * requestDevicesState blocks on the latch.
		 */
		@Override
		public void onRefresh() {
			
			if(Constants.token.equals("")){
				String [] account = ldb.getAccount(1);
				if(account != null){
					new Thread(){
						public void run() {
							
							String result = HttpCenter.login(account[0], account[1]);
											
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								// A JSON parse error is swallowed, leaving the token empty until a
								// later refresh tries again.
								int state = jsonObject.getInt("state");
								if(state == 0){
									
									Constants.token = jsonObject.getString("token");
								}
							} catch (JSONException e) {
							}
							
						}
					}.start();
				}
			}
			
			
			// 刷新设备状态
			new Thread() {
				public void run() {
					requestDevicesState();
				}
			}.start();

			
		}

	}
	
	
	
	/**
	 * Created while the layout is being constructed, so it handles messages on that thread's
	 * Looper. requestDevicesState uses it to show a toast from its worker thread.
	 */
	private Handler toastHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(m_context  , R.string.network_failToServer, Toast.LENGTH_SHORT)
					.show();
		};
	};
	
	/**
	 * Finishes a refresh on the UI thread: reloads the devices the threads wrote, redraws, ends
	 * the pull state and reloads the history and favorite layouts.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			

			m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
			
			m_expandableListViewAdapter.notifyDataSetChanged();

			m_pullToRefreshExpandableListView.onRefreshComplete();
			
			Common.getInstance().getHistoryLayout().reloadHistoryLayout();
			Common.getInstance().getFavoriteLayout().reloadFavorListView();
			
		};
	};
	
	
	/**
	 * Receives the result of the push toggle thread, where a what of 0 means success. On success,
	 * the stored flag becomes 0 (on) after a register and 1 (off) after an unregister, chosen by
	 * isOpen. For example, isOpen 1 with reply 0 shows the open-success toast and stores 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			
			if(msg.what == 0){
				String devicesn = (String) msg.obj;
				
				if(isOpen == 1)
				{						
					Toast.makeText(m_context, getResources().getString(R.string.push_open_success), Toast.LENGTH_SHORT).show();
					pdb.updatePush(devicesn, 0); //推送成功后，修改本地数据库
				}
				else{
					
					Toast.makeText(m_context, getResources().getString(R.string.push_close_success), Toast.LENGTH_SHORT).show();	
					pdb.updatePush(devicesn, 1); //推送成功后，修改本地数据库
				}
				
			}else{
				if(isOpen == 1)
					Toast.makeText(m_context, getResources().getString(R.string.push_open_fail), Toast.LENGTH_SHORT).show();						
				else
					Toast.makeText(m_context, getResources().getString(R.string.push_close_fail), Toast.LENGTH_SHORT).show();
			}
					
		}
	};
	
	
	/**
	 * Builds a loading dialog with the push-close text when isOpenPush is true and the push-open
	 * text otherwise. The dialog_layout found in the inflated view becomes its content, with both
	 * dimensions set to match the parent.
	 */
	private Dialog createDialog(boolean isOpenPush) {
		// 提示框布局
		View v = LayoutInflater.from(m_context).inflate(R.layout.remind_dialog,
				null);
		TextView textView = (TextView) v.findViewById(R.id.text_remind_dialog);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_layout);
		if(isOpenPush){
			textView.setText(getResources().getString(R.string.dialog_push_close));	
		}else{
			textView.setText(getResources().getString(R.string.dialog_push_open));	
		}
		
		Dialog loadingDialog = new Dialog(m_context, R.style.loading_dialog);
		// 设置布局
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		return loadingDialog;
	}

	/**
	 * Receives the result of unbinding a push-enabled device that is being deleted. On 0 it
	 * deletes the device row and its push record, prunes the selection as the direct delete path
	 * does and reloads every list. On any other value the device is kept and a failure toast is
	 * shown.
	 */
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog2.dismiss();
	
			if(msg.what == 0){
				Toast.makeText(m_context, getResources().getString(R.string.push_close_success), Toast.LENGTH_SHORT).show();
			DeviceInfo devInfo = (DeviceInfo) msg.obj;
			if(devInfo.getUuid().equals(Constants.devicesn)){
				Constants.devicesn = "";
			}
			DeviceInfoDBManager.deleteItem(Integer.valueOf(devInfo
					.getDjLsh()));
			
			pdb.deleteDevice(devInfo.getUuid());
			
			List<DevCart> devCartsList = new ArrayList<DevCart>();
			for(DevCart devCart: m_devCartsList){
				DeviceInfo _devInfo = DeviceInfoDBManager.getItem(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
				if(Integer.valueOf(_devInfo.getDjLsh()) > 0){
					devCartsList.add(devCart);
				}
			}
			
			m_devCartsList = devCartsList;
			
			m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
			m_expandableListViewAdapter.notifyDataSetChanged();
			
			
			Common.getInstance().getHistoryLayout().reloadHistoryLayout();
			Common.getInstance().getFavoriteLayout().reloadFavorListView();
		}else{
			Toast.makeText(m_context, getResources().getString(R.string.push_close_fail), Toast.LENGTH_SHORT).show();
		}
		}
	};
}
