/*
 * Shows the viewing history as a selectable list of device channels, newest first, and lets the
 * user pick up to four entries to add to favorite group 1 or to open together in
 * RealPlayerActivity. The constructor inflates the layout, wires the views, loads history from
 * HistoryInfoDBManager and registers the instance with the Common singleton so other screens can
 * reach it. The selection lives in m_devCartsList, where a channel is keyed by its device's DjLsh
 * string and its channel number. The adapter and both listeners read that list and the
 * m_historyList snapshot, and reloadHistoryLayout rebuilds both before redrawing.
 */
package com.valbevan.vssmobile.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.db.FavoriteDBManager;
import com.valbevan.vssmobile.db.HistoryInfoDBManager;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.FavorChnListInfo;
import com.valbevan.vssmobile.entity.HistoryInfo;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.playview.RealPlayerActivity;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryLayout extends FrameLayout {
	private final String ZL_DEVICE_TYPE_LAN = "0";		   // 局域网设备
	private final String ZL_DEVICE_TYPE_P2P = "1";		   // P2P设备
	private final String ZL_DEVICE_TYPE_DO = "2";		   // 动态域名设备
	
	private Context m_context = null;
	private OnBottomClickListener m_clickListener = null;
	private View m_rootView = null;
	private View m_addFavorView = null;
	private View m_playView = null;
	private ListView m_historyListView = null;
	private ListViewAdapter m_listViewAdapter = null;
	/**
	 * Snapshot of history rows in descending time order. getView and onItemClick index into it by
	 * position, so it is replaced only together with a notifyDataSetChanged call.
	 */
	private List<HistoryInfo> m_historyList = null;
	/**
	 * Currently selected channels, at most four (the cap is applied in onItemClick), matched by
	 * device DjLsh plus channel number.
	 */
	private List<DevCart>     m_devCartsList = null;
	
	// 构造方法
	@SuppressLint("InflateParams")
	public HistoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		m_rootView = LayoutInflater.from(context).inflate(R.layout.layout_home_historylist, null);
		addView(m_rootView);
		
		// initHistoryLayout has to run first, because reloadHistoryLayout reads m_devCartsList and
		// calls notifyDataSetChanged on the adapter that init creates.
		initHistoryLayout();
		reloadHistoryLayout();
		// Registration happens after loading, so anything reaching this view through Common, such
		// as the home pager, gets a fully set-up instance.
		Common.getInstance().setHistoryLayout(this);
	}
	
	// 初始化界面控件
	public void initHistoryLayout() {
		m_clickListener = new OnBottomClickListener();
		m_devCartsList = new ArrayList<DevCart>();
		m_addFavorView = m_rootView.findViewById(R.id.home_historylist_bottomlayout01);
		m_playView = m_rootView.findViewById(R.id.home_historylist_bottomlayout03);
		m_historyListView = (ListView) m_rootView.findViewById(R.id.home_historylist_listview);
		
		m_addFavorView.setOnClickListener(m_clickListener);
		m_playView.setOnClickListener(m_clickListener);
		m_historyList = HistoryInfoDBManager.getHistoryListByTimeDesc();
		initHistoryList();
	}
	
	// 重新加载控件内容
	public void reloadHistoryLayout() {
		// A fresh read used only for pruning. Rows are deleted from the database while this
		// separate list is walked, so the loop itself is not disturbed.
		List<HistoryInfo> list = HistoryInfoDBManager.getHistoryListByTimeDesc();
		
		// 避免点击标签后操作 在检测此设备是否已经删除 
		for(int i=0; i<list.size(); i++) {
			HistoryInfo historyInfo = list.get(i);
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(historyInfo.getDevID());
			// A DjLsh of 0 returned by DeviceInfoDBManager.getItem is treated as a device that no
			// longer exists, so its history rows are removed.
			if (Integer.valueOf(devInfo.getDjLsh()) == 0) {
				HistoryInfoDBManager.deleteItem(historyInfo);
			}
		}
		
		// 取消选择标签 设备已经删除
		List<DevCart> devCartsList = new ArrayList<DevCart>();
		for (DevCart devCart : m_devCartsList) {
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
			if (Integer.valueOf(devInfo.getDjLsh()) != 0) {
				devCartsList.add(devCart);
			}
		}
		m_devCartsList = devCartsList;
		// Reread after pruning so the rows shown match the database.
		m_historyList = HistoryInfoDBManager.getHistoryListByTimeDesc();
		m_listViewAdapter.notifyDataSetChanged();	
	}
	
	/********************************************** 列表适配器 **********************************************/ 
	private void initHistoryList() {
		m_listViewAdapter = new ListViewAdapter();
		m_historyListView.setAdapter(m_listViewAdapter);
		m_historyListView.setOnItemClickListener(new OnClickHistoryListListener());
		m_listViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rows are built from m_historyList, and each row's check mark comes from comparing it against
	 * m_devCartsList.
	 */
	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_historyList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_historyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contentView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_historylist_cell, null);
			int devID = m_historyList.get(position).getDevID();
			int chnNum = m_historyList.get(position).getChnNum();
			String time = m_historyList.get(position).getTime();
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(devID);
			// Built only to compare against the selection and to look up the thumbnail; it is not
			// stored.
			DevCart devCart = new DevCart();
			devCart.setDeviceInfo(devInfo);
			devCart.setChannelNum(chnNum);
			boolean isSelected = false;
			for (int i=0; i<m_devCartsList.size(); i++) {
				DevCart _devCart = m_devCartsList.get(i);
				if (_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()) && devCart.getChannelNum() == _devCart.getChannelNum()) {
					isSelected = true;
				}
			}
			
			// 标签示意图标
			ImageView leftImgView = (ImageView) contentView.findViewById(R.id.home_historylist_cell_img);
			leftImgView.setImageResource(R.drawable.home_dev_pic);
			// The placeholder image is set first and is replaced only when a saved thumbnail file
			// exists for this device and channel.
			String path = ThumbnailsManager.getThumbnailpath(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()),devCart.getChannelNum());
			File mfile = new File(path);
			if (mfile.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(path);
				leftImgView.setImageBitmap(bmp);
			}
			
			// 文本控件
			TextView devTextView = (TextView) contentView.findViewById(R.id.home_historylist_cell_txtlabel);
			TextView detailTextView = (TextView) contentView.findViewById(R.id.home_historylist_cell_detaillabel);
			TextView chnTextView = (TextView) contentView.findViewById(R.id.home_historylist_cell_chnlabel);
			TextView timeTextView = (TextView) contentView.findViewById(R.id.home_historylist_cell_timelabel);
			
			// 填充内容
			devTextView.setText(devInfo.getDevname());
			// The detail line depends on the device type string: IP address for LAN, UUID for P2P,
			// domain for dynamic-domain. Any other value leaves the layout's default text.
			if (devInfo.getIsP2P().equals(ZL_DEVICE_TYPE_LAN)) {
				detailTextView.setText(devInfo.getIpaddr());
			} else if (devInfo.getIsP2P().equals(ZL_DEVICE_TYPE_P2P)) {
				detailTextView.setText(devInfo.getUuid());
			} else if (devInfo.getIsP2P().equals(ZL_DEVICE_TYPE_DO)) {
				detailTextView.setText(devInfo.getDomain());
			}
			chnTextView.setText(m_context.getString(R.string.home_chn) + " " + chnNum);
			// The play handler stores times as "yyyy-MM-dd HH:mm:ss", so taking index 11 onward
			// keeps only "HH:mm:ss".
			timeTextView.setText(time.substring(11));
			
			// 标志是否被选中
			ImageView selectImgView = (ImageView) contentView.findViewById(R.id.home_historylist_cell_select_img);
			if (isSelected) {
				selectImgView.setImageResource(R.drawable.home_channel_checked);
			} else {
				selectImgView.setImageResource(R.drawable.home_channel_unchecked);
			}
			return contentView;
		}
	}
	
	/********************************************** 相关监听器 **********************************************/
	// 底部按钮
	class OnBottomClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Add-to-favorites needs at least one selected channel, then refreshes the
				// favorites page through Common.
				case R.id.home_historylist_bottomlayout01:
					if (m_devCartsList.size() > 0) {
						addToFavorite(m_devCartsList);
						Common.getInstance().getFavoriteLayout().reloadFavorListView();
					} else {
						Toast.makeText(m_context, R.string.home_select_chn, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.home_historylist_bottomlayout03:
					if (m_devCartsList.size() > 0) {
						Intent intent = new Intent();
						intent.setClass(m_context, RealPlayerActivity.class);
						// The selection list itself travels as the Serializable extra, so
						// RealPlayerActivity receives the same DevCart entries, at most four.
						intent.putExtra("RealPlayer_devices", (Serializable) m_devCartsList);
						m_context.startActivity(intent);
						
						// 向历史观看信息库中添加新的记录
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
						Date curDate = new Date(System.currentTimeMillis());
						// One timestamp is shared by every channel started in this batch, so they
						// sort together in the history.
						String time = formatter.format(curDate);
						for(DevCart devCart: m_devCartsList){
							HistoryInfo historyInfo = new HistoryInfo();
							historyInfo.setDevID(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
							historyInfo.setChnNum(devCart.getChannelNum());
							historyInfo.setTime(time);
							HistoryInfoDBManager.addHistoryInfo(historyInfo);
						}
						// Reloading prunes deleted devices and shows the new rows. The current
						// selection is kept.
						Common.getInstance().getHistoryLayout().reloadHistoryLayout();
					} else {
						Toast.makeText(m_context, R.string.home_select_chn, Toast.LENGTH_SHORT).show();
					}
					break;				
				default:
					break;
			}
		}
	}
	
	class OnClickHistoryListListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int devID = m_historyList.get(position).getDevID();
			int chnNum = m_historyList.get(position).getChnNum();
			DevCart devCart = new DevCart();
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(devID);
			devCart.setDeviceInfo(devInfo);
			devCart.setChannelNum(chnNum);
			
			// 判断通道是否被选中
			boolean isSelected = false;
			// Index of the matching entry. The selection never holds duplicates, because a tap on
			// a match removes it instead of adding it.
			int select_index = -1;
			for (int i=0; i<m_devCartsList.size(); i++) {
				DevCart _devCart = m_devCartsList.get(i);
				if (_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()) && devCart.getChannelNum() == _devCart.getChannelNum()) {
					isSelected = true;
					select_index = i;
				}
			}
			
			// 选中与未选中
			if (isSelected) {
				m_devCartsList.remove(select_index);
			} else {
				// Tapping toggles a row: a selected channel is removed, and a new one is added
				// only while fewer than four are selected. For example, with four already chosen,
				// a fifth tap only shows a toast.
				if (m_devCartsList.size() >= 4) {
					Toast.makeText(m_context, R.string.alertMsg23, Toast.LENGTH_SHORT).show();
				} else {
					m_devCartsList.add(devCart);
				}
			}
			m_listViewAdapter.notifyDataSetChanged();
		}
	}

	/********************************************** 其他方法 **********************************************/
	// 添加所选设备通道到收藏夹中
	private void addToFavorite(List<DevCart> devCartsList) {
		for (DevCart devCart : devCartsList) {
			int dev_id = Integer.valueOf(devCart.getDeviceInfo().getDjLsh());
			int chnNum = devCart.getChannelNum();
			boolean isExist = false;
			// Favorites are reread for each channel, so the duplicate check sees the database as
			// it currently is. Matching uses device id and channel number within group 1.
			List<FavorChnListInfo> list = FavoriteDBManager.getChnListFromFavoriteGroup(1);
			for (FavorChnListInfo favorChnListInfo : list) {
				if (favorChnListInfo.getDev_id() == dev_id && favorChnListInfo.getSelectChnNum() == chnNum) {
					isExist = true;
				}
			}
			if (!isExist) {
				FavoriteDBManager.addChnToFavoriteGroup(1, dev_id, chnNum);
			}
		}
		// Shown once after the loop, whether or not any channel was new.
		Toast.makeText(m_context, R.string.alertMsg30, Toast.LENGTH_SHORT).show();
	}
}
