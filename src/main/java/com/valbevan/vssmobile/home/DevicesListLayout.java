/*
 * Shows the stored devices as an expandable list, with one group per device and one child per
 * channel, and keeps each device's online state current. A pull-to-refresh, also fired once at
 * construction, runs requestDevicesState on a worker thread. That method starts one DeviceThread
 * per device, waits on a CountDownLatch, then posts to refreshHandler, which rereads the database
 * on the UI thread. Tapping channels toggles them in m_devCartsList, up to four, and the bottom
 * buttons send that selection to favorites or to the multi-view player. Each device's "more"
 * button overlays a menu indexed by m_menuIndex; push changes made from that menu go to HttpCenter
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
import com.valbevan.vssmobile.db.FavoriteDBManager;
import com.valbevan.vssmobile.db.HistoryInfoDBManager;
import com.valbevan.vssmobile.db.LoginDBManager;
import com.valbevan.vssmobile.db.PushDBManager;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.FavorChnListInfo;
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

@SuppressLint("InflateParams")
public class DevicesListLayout extends FrameLayout{
	private final String VSSMOBILE = "VssMobile";
	private Zlvss m_zlvss = null;
	/**
	 * Set to true for the whole run of requestDevicesState. While it is true, the delete menu item
	 * only shows a notice and deletes nothing.
	 */
	private boolean m_isRefreshing = false;
	/** 设备类型 ：局域网内 */
	private final String ZL_DEVICE_TYPE_LAN = "0";
	/** 设备类型 ：P2P */
	private final String ZL_DEVICE_TYPE_P2P = "1";
	/** 设备类型 ：域名 */
	private final String ZL_DEVICE_TYPE_DO = "2";
	/** P2P 服务器在线 */
	private final int P2PSERVER_STATUS_ONLINE = 1;
	/** P2P 服务器离线 */
	private final int P2PSERVER_STATUS_OFFLINE = 2;
	/** P2P 服务器正在连接 */
	private final int P2PSERVER_STATUS_CONNECTING = 3;
	/**
	 * Map keys for each menu row; SimpleAdapter binds OPTION_PIC to the row image and OPTION_NAME
	 * to the row text.
	 */
	private final String OPTION_NAME = "option_name";
	private final String OPTION_PIC = "option_pic";
	private Context m_context = null;
	private OnBottomClickListener m_onBottomClickListener = null;
	private View m_rootView = null;
	private View m_addFavorView = null;
	private View m_addDevView = null;
	private View m_playView = null;
	private PullToRefreshExpandableListView m_pullToRefreshExpandableListView = null;
	private ExpandableListViewAdapter m_expandableListViewAdapter = null;
	/**
	 * Replaced, not edited in place, whenever it is reloaded from DeviceInfoDBManager. Group
	 * positions, the "more" button tags and m_menuIndex are all indexes into the current list.
	 */
	private List<DeviceInfo> m_devicesList = null;
	/**
	 * Selected channels, each a DevCart holding a device and a 1-based channel number. Entries are
	 * matched by getDjLsh plus channel number, and the child click listener caps the list at four.
	 */
	private List<DevCart> m_devCartsList = null;
	private View m_menuView = null;
	private ListAdapter menuAdapter;
	/**
	 * Group position of the device whose menu is open; every menu action reads m_devicesList at
	 * this index.
	 */
	private int m_menuIndex = 0;
	private ListView m_menuListView = null;
	private List<Map<String, Object>> m_menuArrayList = null;
	//推送相关
	private PushDBManager pdb;
	private LoginDBManager ldb;
	/**
	 * dialog is rebuilt each time the menu opens and is shown during a push toggle. dialog2 is
	 * shown while push is unregistered before a delete.
	 */
	private Dialog dialog;
	private Dialog dialog2;
	/**
	 * Push flag of the menu's device as returned by pdb.getPush. 0 means push is on, so the menu
	 * offers to close it; any other value offers to open it. handler reads this field when the
	 * server reply arrives.
	 */
	private int isOpen;
	private Profile profile;
	/**
	 * m_rootView must be inflated before initDevicesListLayout, which looks up every child view
	 * inside it. Registering with Common lets the other home layouts reach this instance.
	 */
	public DevicesListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		m_rootView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_deviceslist, null);
		this.addView(m_rootView);
		initDevicesListLayout();
		Common.getInstance().setDevicesListLayout(this);
	}
	
	/**
	 * 重新加载ListView.
	 */
	public void reloadDevicesListView(){
		// Only redraws from the current m_devicesList; it does not reread the database.
		m_expandableListViewAdapter.notifyDataSetChanged();
	}

	public void initDevicesListLayout(){
		m_zlvss = Zlvss.getInstance();
		pdb = PushDBManager.getInstance(m_context);
		ldb = LoginDBManager.getInstance(m_context);
		m_onBottomClickListener = new OnBottomClickListener();
		m_devCartsList = new ArrayList<DevCart>();
		
		profile = Profile.getInstance(m_context);
		m_menuView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_deviceslist_menu, null);
		
		m_pullToRefreshExpandableListView = (PullToRefreshExpandableListView)m_rootView.findViewById(R.id.home_devslist_refreshview);
		m_menuListView = (ListView)m_menuView.findViewById(R.id.home_devslist_menu_listview);
		m_addFavorView = m_rootView.findViewById(R.id.home_devslist_bottomlayout01);
		m_addDevView = m_rootView.findViewById(R.id.home_devslist_bottomlayout02);
		m_playView = m_rootView.findViewById(R.id.home_devslist_bottomlayout03);
		m_addFavorView.setOnClickListener(m_onBottomClickListener);
		m_addDevView.setOnClickListener(m_onBottomClickListener);
		m_playView.setOnClickListener(m_onBottomClickListener);
		m_pullToRefreshExpandableListView.setOnRefreshListener(new OnPullableRefreshListener());
		// Runs before getDeviceInfoList so that the first list read already reflects this state
		// update.
		DeviceInfoDBManager.updateDeviceState(-1, 0);
		m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
		initDevicesListView();
		// Fires OnPullableRefreshListener.onRefresh, which starts the first device probe.
		m_pullToRefreshExpandableListView.pullToRefreshManually();
	}
	
	public void initDevicesListView(){
		m_expandableListViewAdapter = new ExpandableListViewAdapter();
		m_pullToRefreshExpandableListView.setAdapter(m_expandableListViewAdapter);
		m_pullToRefreshExpandableListView.setOnChildClickListener(new OnClickDevicesChildListListener());
		m_pullToRefreshExpandableListView.setGroupIndicator(null);
	}
	
	
	/**
	 * Builds seven rows whose order must match the position switch in OnClickMenuListListener: 0
	 * modify, 1 delete, 2 favor, 3 push, 4 multiview, 5 remote, 6 setting. Reordering one without
	 * the other makes taps run the wrong action.
	 */
	public void initMenuListView(int index){
		m_menuArrayList = new ArrayList<Map<String, Object>>();
		DeviceInfo devInfo = m_devicesList.get(index);
        String uuid = devInfo.getUuid();
        isOpen = pdb.getPush(uuid);
        boolean isPushOpen;
        // isOpen 0 means push is on, so the dialog is built with the text for closing it.
        if(isOpen == 0){
        	isPushOpen = true;
        }else{
        	isPushOpen = false;
        }
	 	dialog=createDialog(isPushOpen);
		
		HashMap<String,Object> optionMap01 = new HashMap<String,Object>();
		optionMap01.put(OPTION_NAME, m_context.getResources().getString(R.string.home_options_modify));
		optionMap01.put(OPTION_PIC, R.drawable.home_option_modify);
		
		HashMap<String,Object> optionMap02 = new HashMap<String,Object>();
		optionMap02.put(OPTION_NAME, m_context.getResources().getString(R.string.home_options_delete));
		optionMap02.put(OPTION_PIC, R.drawable.home_option_delete);
		
		HashMap<String,Object> optionMap03 = new HashMap<String,Object>();
		optionMap03.put(OPTION_NAME, m_context.getResources().getString(R.string.home_options_favor));
		optionMap03.put(OPTION_PIC, R.drawable.home_option_favor);
		
		HashMap<String,Object> optionMap04 = new HashMap<String,Object>();
		// The push row's label flips with the current state: when push is on it offers to close,
		// otherwise to open.
		if(isOpen == 0){
			optionMap04.put(OPTION_NAME, m_context.getResources().getString(R.string.menu_push_close));
		}else{
			optionMap04.put(OPTION_NAME, m_context.getResources().getString(R.string.menu_push_open));
		}
		optionMap04.put(OPTION_PIC, R.drawable.home_option_push);
		
		HashMap<String,Object> optionMap05 = new HashMap<String,Object>();
		optionMap05.put(OPTION_NAME, m_context.getResources().getString(R.string.home_options_multiview));
		optionMap05.put(OPTION_PIC, R.drawable.home_option_multiview);
		
		HashMap<String,Object> optionMap06 = new HashMap<String,Object>();
		optionMap06.put(OPTION_NAME, m_context.getResources().getString(R.string.home_options_remote));
		optionMap06.put(OPTION_PIC, R.drawable.home_option_remote);
		
		
		HashMap<String,Object> optionMap07 = new HashMap<String,Object>();
		optionMap07.put(OPTION_NAME, m_context.getResources().getString(R.string.home_options_setting));
		optionMap07.put(OPTION_PIC, R.drawable.home_option_setting);
		
		m_menuArrayList.add(optionMap01);
		m_menuArrayList.add(optionMap02);
		m_menuArrayList.add(optionMap03);
		m_menuArrayList.add(optionMap04);
		m_menuArrayList.add(optionMap05);
		m_menuArrayList.add(optionMap06);
		m_menuArrayList.add(optionMap07);

		menuAdapter = new SimpleAdapter(m_context, 
				m_menuArrayList,
				R.layout.layout_home_deviceslist_menu_cell, 
				new String[] {OPTION_PIC, OPTION_NAME},
				new int[] {R.id.home_devslist_menu_cell_img,R.id.home_devslist_menu_cell_txtlabel});
		
		m_menuListView.setAdapter(menuAdapter);
		m_menuListView.setOnItemClickListener(new OnClickMenuListListener());
	}
	
	
	public void pullToRefreshListView(){
		m_pullToRefreshExpandableListView.pullToRefreshManually();
	}
	
	/**
	 * 侦测设备状态.
	 */
	private void requestDevicesState(){
		// Runs on a worker thread started by onRefresh. It blocks until every DeviceThread has
		// counted down, so it must never run on the UI thread.
		m_isRefreshing = true;
		// When the P2P server reports offline, a reconnect is tried. A return of 0 posts to
		// toastHandle, because a toast must be shown from the UI thread.
		if(m_zlvss.return_p2pserver_status() == P2PSERVER_STATUS_OFFLINE){ //p2p 服务器 重 连
			if(m_zlvss.p2pserver_reconnect() == 0){
				toastHandle.sendEmptyMessage(0);
			}
		}
		m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
		
		if(m_devicesList.size() > 0){
			// The count equals the number of devices, and each DeviceThread counts down once.
			// ChannelThreads started by those threads are not counted, so this wait does not cover
			// them.
			CountDownLatch latch = new CountDownLatch(m_devicesList.size()); //CountDownLatch 实现多线程
			for(int i = 0 ; i < m_devicesList.size(); i++){
				DeviceInfo devInfo = m_devicesList.get(i);
				DeviceThread thread = new DeviceThread(latch,devInfo);
				thread.start();
			}
			try {
				// If the wait is interrupted it ends early, and the list is still refreshed below.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Moves the reload onto the UI thread through refreshHandler. The flag is cleared only
		// after that message is posted.
		refreshHandler.sendEmptyMessageDelayed(0, 0);
		m_isRefreshing = false;
	}	
	
	/** 设备线程 */
	private class DeviceThread extends Thread{
		CountDownLatch latch = null;
		DeviceInfo devInfo = null;
		/**
		 * Each thread works on one DeviceInfo from m_devicesList and changes its online flag and
		 * channel count in place before writing them back.
		 */
		DeviceThread(CountDownLatch latch,DeviceInfo devInfo){
			this.latch = latch;
			this.devInfo = devInfo;
		}
		@Override
		public void run() {
			// A devID of 0 or less means the library has no device for this info yet, so one is
			// created and logged in. Otherwise the existing session is checked.
			int devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(devInfo); 
			if(devID <= 0){
				devID = m_zlvss.devmanager_createDevice_deviceInfo(devInfo);
				Log.d(VSSMOBILE,devInfo.getDevname() + " 开始登录, devID = " + devID);
				int login_state = m_zlvss.devmanager_loginToDevice_devID(devID);
				Log.d(VSSMOBILE,devInfo.getDevname() + " 登录结束 = " + login_state + ", devID = " + devID);
				// A login_state above 0 counts as success, and it is also used as the channel
				// count when the stored count is 0 or less. For example, nChnNum "0" with a login
				// result of 4 stores "4", and four channel threads start for channels 1 to 4.
				if(login_state > 0){
					Log.d(VSSMOBILE,devInfo.getDevname() + " 登录成功");
					devInfo.setOnline("1");
					if(Integer.valueOf(devInfo.getnChnNum()) <= 0){
						devInfo.setnChnNum(String.valueOf(login_state));
					}
					// Only when the sub connection succeeds are channel threads started. On
					// failure the sub connection is undone, the device is marked offline and
					// logged out.
					int submain_state = m_zlvss.devmanager_connectSubToDevice_devID(devID);
					if(submain_state > 0){
						for(int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++){
							ChannelThread thread = new ChannelThread(devID,devInfo,i + 1);
							thread.start();
						}
					}else{
						m_zlvss.devmanager_disconnectSubFromDevice_devID(devID);
						devInfo.setOnline("0");
						m_zlvss.devmanager_logoutFromDevice_devID(devID);
					}
				}else{
					devInfo.setOnline("0");
					m_zlvss.devmanager_logoutFromDevice_devID(devID);
				}
				// Persists the online flag and channel count; refreshHandler later rereads them to
				// redraw the list.
				DeviceInfoDBManager.updateItem(devInfo);
				Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " 状态测试完毕");
			}else{
				// For an already created device: state 1 triggers a live test. A passing test
				// stores state 1, and a failing one logs out and stores state 0 under the device's
				// getDjLsh.
				int login_state = m_zlvss.devmanager_isConnectMainToDevice(devID);
				if(login_state == 1){
					if(m_zlvss.devmanager_test_mainIsConnected(devID)){
						DeviceInfoDBManager.updateDeviceState(Integer.valueOf(devInfo.getDjLsh()), 1);
					}else{
						Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " 意外断线");
						m_zlvss.devmanager_logoutFromDevice_devID(devID);
						DeviceInfoDBManager.updateDeviceState(Integer.valueOf(devInfo.getDjLsh()), 0);
					}
				}
				
				// Queried again instead of reusing login_state, so this branch sees any change
				// made by the logout above. State 2 leads to the same re-login sequence as a new
				// device.
				if(m_zlvss.devmanager_isConnectMainToDevice(devID) == 2){
					Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " , 重新登录, devID = " + devID);
					login_state = m_zlvss.devmanager_loginToDevice_devID(devID);
					Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " , 重新登录结束 = " + login_state + ", devID = " + devID);
					if(login_state > 0){
						Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " , 重新登录成功");
						devInfo.setOnline("1");
						if(Integer.valueOf(devInfo.getnChnNum()) <= 0){
							devInfo.setnChnNum(String.valueOf(login_state));
						}
						int submain_state = m_zlvss.devmanager_connectSubToDevice_devID(devID);
						if(submain_state > 0){
							for(int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++){
								ChannelThread thread = new ChannelThread(devID,devInfo,i + 1);
								thread.start();
							}
						}else{
							m_zlvss.devmanager_disconnectSubFromDevice_devID(devID);
							devInfo.setOnline("0");
							m_zlvss.devmanager_logoutFromDevice_devID(devID);
						}
					}else{
						devInfo.setOnline("0");
						m_zlvss.devmanager_logoutFromDevice_devID(devID);
					}
					DeviceInfoDBManager.updateItem(devInfo);
					Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " 状态测试完毕");
				}
			}
			// Must run once per thread; requestDevicesState waits for the latch count to reach
			// zero.
			latch.countDown();
		}
	}
	
	/**
	 * Connects the video stream of one 1-based channel on a device that is already logged in and
	 * has a sub connection.
	 */
	private class ChannelThread extends Thread{
		private int devID = 0;
		private DeviceInfo devInfo = null;
		private int chnNum = 0;
		ChannelThread(int devID,DeviceInfo devInfo,int chnNum){
			this.devID = devID;
			this.devInfo = devInfo;
			this.chnNum = chnNum;
		}
		@Override
		public void run() {
			// Only a nonzero state leads to a connect attempt. A connect result of 0 or less is
			// followed by a disconnect of that channel.
			int state = m_zlvss.devmanager_isConnectVideoToDevice(devID, chnNum);
			if(state != 0){			
				int chn_state = m_zlvss.devmanager_connectVideoToDevice_devID(devID, chnNum);
				if(chn_state > 0){
					Log.d(VSSMOBILE,"设备 " + devInfo.getDevname() + " 通道 " + chnNum + " 通道连接成功");
				}else{
					m_zlvss.devmanager_disconnectVideoFromDevice_devID(devID, chnNum);
				}				
			}
		}
	}
	
	
	/** 添加到收藏夹 */
	private void addToFavorite(List<DevCart> devCartsList){
		// Favorite group 1 is reread for each cart, and any device id and channel pair already in
		// it is skipped. This keeps duplicates out both from earlier calls and within one call.
		// The toast shows even if nothing was added.
		for(DevCart devCart : devCartsList){
			int dev_id = Integer.valueOf(devCart.getDeviceInfo().getDjLsh());
			int chnNum = devCart.getChannelNum();
			boolean isExist = false;
			List<FavorChnListInfo> list = FavoriteDBManager.getChnListFromFavoriteGroup(1);
			for(FavorChnListInfo favorChnListInfo : list){
				if(favorChnListInfo.getDev_id() == dev_id && favorChnListInfo.getSelectChnNum() == chnNum){
					isExist = true;
				}
			}
			if(!isExist){
				FavoriteDBManager.addChnToFavoriteGroup(1, dev_id, chnNum);
			}
		}
		Toast.makeText(m_context, R.string.alertMsg30, Toast.LENGTH_SHORT).show();
	}
	
	@SuppressLint("InflateParams")
	private Dialog createDialog(boolean isOpenPush){
		View view = LayoutInflater.from(m_context).inflate(R.layout.remind_dialog, null);
		TextView textView = (TextView) view.findViewById(R.id.text_remind_dialog);
		LinearLayout layout=(LinearLayout) view.findViewById(R.id.dialog_layout);
		
		if(isOpenPush){
			textView.setText(getResources().getString(R.string.dialog_push_close));
		}else{
			textView.setText(getResources().getString(R.string.dialog_push_open));
		}
		Dialog dialog = new Dialog(m_context, R.style.loading_dialog);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return dialog;
	}
	
	@SuppressLint("InflateParams")
	private class ExpandableListViewAdapter extends BaseExpandableListAdapter{

		@Override
		public int getGroupCount() {
			return m_devicesList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The channel count is parsed from the device's nChnNum string; a non-numeric value
			// makes Integer.parseInt throw.
			String channelNum=m_devicesList.get(groupPosition).getnChnNum();
			return Integer.parseInt(channelNum);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return m_devicesList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child is just its position. Ids equal positions, and hasStableIds below reports
			// them as stable.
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
			
			// A new cell is inflated on every call; convertView is not reused.
			View contentView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_deviceslist_cell, null);
			DeviceInfo deviceInfo = m_devicesList.get(groupPosition);

			// A device counts as selected when any of its channels is in m_devCartsList, matched
			// by getDjLsh.
			boolean isSelected = false;
			for(int i= 0; i< m_devCartsList.size(); i++){
				DevCart _devCart = m_devCartsList.get(i);
				if(_devCart.getDeviceInfo().getDjLsh().equals(deviceInfo.getDjLsh())){
					isSelected = true;
				}
			}
			ImageView imgDevImage = (ImageView) contentView.findViewById(R.id.home_devslist_cell_img);
			// Online is the string "1". A single-channel device gets the ipc icon and any other
			// count gets the dvr icon, and the selected variants appear only when online. Example:
			// online, 4 channels, one channel selected gives home_dvr_online_selected.
			if(deviceInfo.getOnline().equals("1")){
				if(Integer.parseInt(deviceInfo.getnChnNum()) == 1){
					if(isSelected){
						imgDevImage.setImageResource(R.drawable.home_ipc_online_selected);
					}
					else{
						imgDevImage.setImageResource(R.drawable.home_ipc_online);
					}
				}else{
					if(isSelected){
						imgDevImage.setImageResource(R.drawable.home_dvr_online_selected);
					}
					else{
						imgDevImage.setImageResource(R.drawable.home_dvr_online);
					}
				}
			}else{
				if(Integer.parseInt(deviceInfo.getnChnNum())==1){
					imgDevImage.setImageResource(R.drawable.home_ipc_offline);
				}else{
					imgDevImage.setImageResource(R.drawable.home_dvr_offline);
				}
			}
			
			
			TextView tvDevName = (TextView) contentView.findViewById(R.id.home_devslist_cell_txtlabel);
			TextView tvDetailName = (TextView) contentView.findViewById(R.id.home_devslist_cell_detaillabel);
			tvDevName.setText(deviceInfo.getDevname());
			// The detail line depends on getIsP2P: "0" shows the IP address, "1" the uuid, "2" the
			// domain. Any other value leaves the text from the layout.
			if(deviceInfo.getIsP2P().equals(ZL_DEVICE_TYPE_LAN)){
				tvDetailName.setText(deviceInfo.getIpaddr());
			}else if(deviceInfo.getIsP2P().equals(ZL_DEVICE_TYPE_P2P)){
				tvDetailName.setText(deviceInfo.getUuid());
			}else if(deviceInfo.getIsP2P().equals(ZL_DEVICE_TYPE_DO)){
				tvDetailName.setText(deviceInfo.getDomain());
			}
			
			
			View btnMore = contentView.findViewById(R.id.home_devslist_cell_morelayout);
			// The tag carries the group position, which OnGroupMoreClickListener parses into
			// m_menuIndex.
			btnMore.setTag(groupPosition);
			btnMore.setOnClickListener(new OnGroupMoreClickListener());
			
			return contentView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Child positions are 0-based and channel numbers are 1-based, so child 0 is channel
			// 1.
			DevCart devCart = new DevCart();
			devCart.setDeviceInfo(m_devicesList.get(groupPosition));
			devCart.setChannelNum(childPosition + 1);
			View contentView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_deviceslist_channels_cell, null);
			TextView tvChName = (TextView) contentView.findViewById(R.id.home_devslist_channel_cell_txtlabel);
			tvChName.setText(m_context.getString(R.string.home_chn)+" "+(childPosition+1));
			
			// The thumbnail path is keyed by device id and channel, and the image is set only when
			// that file exists.
			String path=ThumbnailsManager.getThumbnailpath(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()), devCart.getChannelNum());
			File mfile=new File(path);
			if (mfile.exists()){
				Bitmap bmp=BitmapFactory.decodeFile(path);
				ImageView leftView=(ImageView)contentView.findViewById(R.id.home_devslist_channel_cell_img);
			    leftView.setImageBitmap(bmp);
			}
			
			DevCart _devCart = null;
			boolean isSelected = false;
			// A channel is checked when a cart has the same getDjLsh and the same channel number.
			for(int i= 0; i< m_devCartsList.size(); i++){
				_devCart = m_devCartsList.get(i);
				if((_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()))&&(devCart.getChannelNum() == _devCart.getChannelNum())){
					isSelected = true;
				}
			}
		
		
			if(isSelected){
				ImageView selectImage = (ImageView) contentView.findViewById(R.id.home_devslist_channel_cell_select_img);
				selectImage.setImageResource(R.drawable.home_channel_checked);
			}
			else{
				ImageView selectImage = (ImageView) contentView.findViewById(R.id.home_devslist_channel_cell_select_img);
				selectImage.setImageResource(R.drawable.home_channel_unchecked);
			}
			return contentView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	
	public class OnPullableRefreshListener implements PullToRefreshExpandableListView.OnRefreshListener{
		
		@Override
		public void onRefresh() {
			
			// An empty token starts a background login with the saved account 1. A reply with
			// state 0 stores the new token, and a JSON error is dropped. This login is not awaited
			// by the probe below.
			if(Constants.token.equals("")){
				String[] account = ldb.getAccount(1);
				if(account != null){
					new Thread(){

						@Override
						public void run() {
							String result = HttpCenter.login(account[0], account[1]);
							try {
								JSONObject jsonObject = new JSONObject(result);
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
			
			
			// The probe runs on its own thread because requestDevicesState blocks on native calls
			// and on the latch.
			new Thread(){
				@Override
				public void run() {
					requestDevicesState();
				}
			}.start();
		}
		
	}
	
	/**  
	 * 设备集合的第一层 --- more按钮点击 
	 *  
	 */
	class OnGroupMoreClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The group position comes from the tag set in getGroupView, and the menu rows are
			// rebuilt for that device.
			m_menuIndex = Integer.parseInt(v.getTag().toString());
			initMenuListView(m_menuIndex);
			// Adding m_menuView as a child of this FrameLayout draws it over the list. A tap on
			// the menu view's own background removes it again.
			addView(m_menuView);
			m_menuView.setOnClickListener(new OnMenuClickListener());
		}
		
	}
	
	/**
	 * 设备界面底部按钮 --- 添加到收藏夹 --- 添加设备 --- 多画面播放
	 */
	class OnBottomClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.home_devslist_bottomlayout01:
				// Favorites need at least one selected channel; afterwards the favorites layout is
				// reloaded to show them.
				if(m_devCartsList.size() > 0){
					addToFavorite(m_devCartsList);
					Common.getInstance().getFavoriteLayout().reloadFavorListView();
				}else{
					Toast.makeText(m_context, R.string.home_select_chn, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.home_devslist_bottomlayout02://添加设备
				Intent intent = new Intent();
				intent.setClass(m_context, AddDeviceActivity.class);
				m_context.startActivity(intent);
				break;
			case R.id.home_devslist_bottomlayout03: //多画面播放
				// The selection is passed to RealPlayerActivity as a Serializable extra. One
				// history row per cart is stored, all with the same timestamp, and the history
				// layout is reloaded.
				if(m_devCartsList.size() > 0){
					Intent _intent = new Intent();
					_intent.setClass(m_context, RealPlayerActivity.class);
					_intent.putExtra("RealPlayer_devices", (Serializable)m_devCartsList);
					m_context.startActivity(_intent);
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");     
					Date curDate = new Date(System.currentTimeMillis());
					String time = formatter.format(curDate);
					for(DevCart devCart: m_devCartsList){
						HistoryInfo historyInfo=new HistoryInfo();
						historyInfo.setDevID(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
						historyInfo.setChnNum(devCart.getChannelNum());
						historyInfo.setTime(time);
						HistoryInfoDBManager.addHistoryInfo(historyInfo);
					}
					Common.getInstance().getHistoryLayout().reloadHistoryLayout();
				}else{
					Toast.makeText(m_context, R.string.home_select_chn, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
	}
	
	/**  
	 * 菜单条目点击
	 */
	class OnClickMenuListListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions follow the row order built in initMenuListView.
			switch(position){
			case 0://修改设备
				Intent intent = new Intent();
				intent.setClass(m_context, ModifyDeviceActivity.class);
				intent.putExtra("ModifyDeviceInfo", m_devicesList.get(m_menuIndex));
				m_context.startActivity(intent);
				break;
			case 1://删除设备
				// While a refresh is running, only the alertMsg44 notice is shown.
				if(m_isRefreshing){
					AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
					alert.setTitle(R.string.alertTitle);
					alert.setMessage(R.string.alertMsg44);
					alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alert.show();
				}else{
				
					AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
					alert.setTitle(R.string.alertTitle);
					alert.setMessage(R.string.alertMsg3);
					alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final DeviceInfo devInfo = m_devicesList.get(m_menuIndex);
							final String devicesn = devInfo.getUuid();
							// When push is on (0), the device is first unregistered on the server
							// with dialog2 shown, and the delete finishes in handler2 only when
							// that call succeeds. Otherwise it is deleted at once.
							int isOpen = pdb.getPush(devicesn);
							if (isOpen==0){
								dialog2 = createDialog(true);
								dialog2.show();
								
								final List<String> devicesnlist=new ArrayList<String>();
								devicesnlist.add(devicesn);
								String pushtoken = profile.getRegistrationId();
								final RegisterDevice device = new RegisterDevice();
								device.setToken(Constants.token);
								device.setPushtoken(pushtoken);
								device.setPushtype(1);
								new Thread(){
									@Override
									public void run() {
										int state = HttpCenter.registerOrNotDevice(device, devicesnlist,"mobiledevice.unregisterEx");
										Message msg = new Message();
										msg.what = state;
										msg.obj = devInfo;
										handler2.sendMessage(msg);
									}
								}.start();
							}else{
								// Clears the global Constants.devicesn when it names the device
								// being deleted.
								if(devicesn.equals(Constants.devicesn)){
									Constants.devicesn = "";
								}
								DeviceInfoDBManager.deleteItem(Integer.valueOf(devInfo.getDjLsh()));
								// Keeps only carts whose device row, read back through getItem,
								// has a positive getDjLsh, so no stale selection survives the
								// delete.
								List<DevCart> devCartsList = new ArrayList<DevCart>();
								for(DevCart devCart: m_devCartsList){
									DeviceInfo _devInfo=DeviceInfoDBManager.getItem(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
									if(Integer.valueOf(_devInfo.getDjLsh())>0){
										devCartsList.add(devCart);
									}
								}
								m_devCartsList = devCartsList;
								
								// The list is reloaded and the history and favorites layouts are
								// refreshed, since they may show the deleted device.
								m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
								m_expandableListViewAdapter.notifyDataSetChanged();
								Common.getInstance().getHistoryLayout().reloadHistoryLayout();
								Common.getInstance().getFavoriteLayout().reloadFavorListView();
							}
						}
					});
					alert.setNegativeButton(R.string.alertCancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
				
				}
				break;
			case 2://添加到收藏夹
				DeviceInfo devInfo = m_devicesList.get(m_menuIndex);
				List<DevCart> list = new ArrayList<DevCart>();
				// Adds every channel of the device, from 1 to its channel count.
				for(int i = 0; i < Integer.valueOf(devInfo.getnChnNum()); i++){
					DevCart devCart = new DevCart();
					devCart.setDeviceInfo(devInfo);
					devCart.setChannelNum(i+1);
					list.add(devCart);
				}
				addToFavorite(list);
				Common.getInstance().getFavoriteLayout().reloadFavorListView();
				break;
			case 3://推送
				// Push needs a login token, a P2P uuid and a push registration id. The first two
				// cases return before removeView below, so the menu stays open; an empty
				// registration id breaks out and the menu closes.
				if(Constants.token.equals("")){
					Toast.makeText(m_context, getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
					return;
				}else{
					String pushtoken = profile.getRegistrationId();
					final DeviceInfo devInfo1 = m_devicesList.get(m_menuIndex);
					final String uuid = devInfo1.getUuid();
					if (uuid.equals("")){
						Toast.makeText(m_context, getResources().getString(R.string.toast_select_p2p), Toast.LENGTH_SHORT).show();
						return;
					}
					if(pushtoken.equals("")){
						Toast.makeText(m_context, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
						break;
					}else{
						final List<String> devicesn=new ArrayList<String>();
						devicesn.add(uuid);
						final RegisterDevice device = new RegisterDevice();
						device.setToken(Constants.token);
						device.setPushtoken(pushtoken);
						device.setPushtype(1);
						// dialog was built with matching text when this menu opened.
						dialog.show();
						// isOpen 1 registers the device for push. Any other value, including 0,
						// unregisters it; handler shows the result.
						if(isOpen==1){
							new Thread(){
								@Override
								public void run() {
									int state = HttpCenter.registerOrNotDevice(device, devicesn,"mobiledevice.registerEx");
									System.out.println(state);
									Message msg = new Message();
									msg.what = state;
									msg.obj = uuid;
									handler.sendMessage(msg);
								}
							}.start();
						}else{
							new Thread(){
								@Override
								public void run() {
									int state = HttpCenter.registerOrNotDevice(device, devicesn,"mobiledevice.unregisterEx");
									System.out.println(state);
									Message msg = new Message();
									msg.what = state;
									msg.obj = uuid;
									handler.sendMessage(msg);
								}
							}.start();	
						}
					}
				}
				break;
			case 4://多画面
				Intent intent2 = new Intent();
				intent2.setClass(m_context, ZeroPlayerActivity.class);
				intent2.putExtra("ZeroDeviceInfo", m_devicesList.get(m_menuIndex));
				m_context.startActivity(intent2);
				break;
			case 5://摇控器
				Intent intent3 = new Intent();
				intent3.setClass(m_context, RemotePlayerActivity.class);
				intent3.putExtra("RemoteDeviceInfo", m_devicesList.get(m_menuIndex));
				m_context.startActivity(intent3);
				break;
			case 6://设置
				// Settings open only for a device whose online flag is "1".
				if(!m_devicesList.get(m_menuIndex).getOnline().equals("1")){
					Toast.makeText(m_context, R.string.toast_not_online, Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent4 = new Intent();
				intent4.setClass(m_context, MyDeviceSettingActivity.class);
				intent4.putExtra("SettingDeviceInfo", m_devicesList.get(m_menuIndex));
				m_context.startActivity(intent4);
				break;
			}
			// Reached after each case that ends in break, closing the menu.
			removeView(m_menuView);
		}
		
	}
	
	/**
	 * 响应菜单点击事件，并取消菜单显示效果
	 */
	class OnMenuClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Closes the menu when its own background is tapped.
			removeView(m_menuView);
		}
	}
	
	/**
	 * 设备列表通道条目点击：选中或取消选中通道（最多4个）。
	 */
	class OnClickDevicesChildListListener implements ExpandableListView.OnChildClickListener{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) { 
			// Builds a candidate cart for the tapped channel, using the same 1-based numbering as
			// getChildView.
			DevCart devCart = new DevCart();
			devCart.setDeviceInfo(m_devicesList.get(groupPosition));
			devCart.setChannelNum(childPosition + 1);
			
			boolean isSelected = false;
			int select_index = -1;
			for(int i= 0; i< m_devCartsList.size(); i++){
				DevCart _devCart = m_devCartsList.get(i);
				if((_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()))&&(devCart.getChannelNum() == _devCart.getChannelNum())){
					isSelected = true;
					select_index = i;
				}
			}
			// A tap on a selected channel removes it, even at the cap. Example: with four
			// selected, a fifth unselected channel shows alertMsg23 and is not added.
			if(isSelected){
				m_devCartsList.remove(select_index);
			}
			else{
				if(m_devCartsList.size() >= 4){
					Toast.makeText(m_context, R.string.alertMsg23, Toast.LENGTH_SHORT).show();
				}
				else{
					m_devCartsList.add(devCart);
				}
			}
			// Redraws so the group and channel icons reflect the new selection. Returning true
			// marks the click as handled.
			m_expandableListViewAdapter.notifyDataSetChanged();
			return true;
		}
	}
	
	/**
	 * UI更新句柄。
	 */
	private Handler toastHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Posted from the worker thread when the P2P reconnect returns 0.
			Toast.makeText(m_context, R.string.network_failToServer, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Created along with this view, so handleMessage runs on that thread rather than on the probe
	 * thread.
	 */
	private Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Rereads the list because the device threads wrote new states to the database rather
			// than to this list.
			m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
			m_expandableListViewAdapter.notifyDataSetChanged();
			m_pullToRefreshExpandableListView.onRefreshComplete();
			Common.getInstance().getHistoryLayout().reloadHistoryLayout();
			Common.getInstance().getFavoriteLayout().reloadFavorListView();
		}
	};
	
	/**
	 * A result code of 0 is success. The stored flag is then switched: after opening, 0 (on) is
	 * saved, and after closing, 1. The choice reads isOpen as set when the menu was last opened.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			if (msg.what==0){
				String devicesn = (String)msg.obj;     
				if(isOpen==1){
					Toast.makeText(m_context,getResources().getString(R.string.push_open_success), Toast.LENGTH_SHORT).show();
					pdb.updatePush(devicesn, 0);
				}else{
					Toast.makeText(m_context,getResources().getString(R.string.push_close_success), Toast.LENGTH_SHORT).show();
					pdb.updatePush(devicesn, 1);
				}
			}else{
				if(isOpen==1){
					Toast.makeText(m_context,getResources().getString(R.string.push_open_fail), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(m_context,getResources().getString(R.string.push_close_fail), Toast.LENGTH_SHORT).show();
				}
			}	
		}
	};
	
	/**
	 * The device row and its push row are removed only when unregistering succeeds. On failure the
	 * device stays and only a toast is shown.
	 */
	private Handler handler2 = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			dialog2.dismiss();
			if (msg.what==0){
				Toast.makeText(m_context,getResources().getString(R.string.push_close_success), Toast.LENGTH_SHORT).show();
				DeviceInfo devInfo =(DeviceInfo) msg.obj;
				if(devInfo.getUuid().equals(Constants.devicesn)){
					Constants.devicesn = "";
				}   

				DeviceInfoDBManager.deleteItem(Integer.valueOf(devInfo.getDjLsh()));
				pdb.deleteDevice(devInfo.getUuid());
				
				// Same pruning as the direct delete path: selections of devices that no longer
				// read back with a positive getDjLsh are dropped.
				List<DevCart> devCartsList = new ArrayList<DevCart>();
				for(DevCart devCart: m_devCartsList){
					DeviceInfo _devInfo=DeviceInfoDBManager.getItem(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
					if(Integer.valueOf(_devInfo.getDjLsh())>0){
						devCartsList.add(devCart);
					}
				}
				m_devCartsList = devCartsList;
				
				m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
				m_expandableListViewAdapter.notifyDataSetChanged();
				Common.getInstance().getHistoryLayout().reloadHistoryLayout();
				Common.getInstance().getFavoriteLayout().reloadFavorListView();
			}else{
				Toast.makeText(m_context,getResources().getString(R.string.push_close_fail), Toast.LENGTH_SHORT).show();
			}		
		}
	};
	
	

}
