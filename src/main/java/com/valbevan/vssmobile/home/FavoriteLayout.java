/*
 * Shows the channels saved in favorite group 1 as an expandable list, with one group per device
 * and one child per favorited channel. The user can pick up to four channels and either delete
 * them from favorites or play them. The constructor inflates the layout, wires the views and loads
 * the data, then registers itself with the Common singleton so other screens can reach it. All
 * inner classes share two lists: m_devicesList feeds the group rows and m_devCartsList holds the
 * selected device-channel pairs. The child count, the child rows and the child click handler each
 * re-query the favorites database, and each change to either list is followed by
 * notifyDataSetChanged to redraw rows and checked marks.
 */
package com.valbevan.vssmobile.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class FavoriteLayout extends FrameLayout {

	/**
	 * These are compared with DeviceInfo.getIsP2P() in getGroupView to choose what the detail
	 * label shows: the IP address for LAN, the UUID for P2P, or the domain for the domain type.
	 */
	private final String ZL_DEVICE_TYPE_LAN = "0";
	private final String ZL_DEVICE_TYPE_P2P = "1";
	private final String ZL_DEVICE_TYPE_DO = "2";		//域名
	
	private Context m_context = null;
	private OnBottomClickListener m_onBottomClickListener = null;
	
	private View m_rootView = null;
	private View m_deleteFavorView = null;
	private View m_playView = null;
	
	private ExpandableListView m_expandableListView = null;
	private ExpandableListViewAdapter m_expandableListViewAdapter = null;
	
	/**
	 * Holds the devices that own favorited channels, in the order the favorites database returns
	 * their ids; group positions index straight into this list.
	 */
	private List<DeviceInfo> m_devicesList = null;
	/**
	 * Holds the selected device-channel pairs, capped at four by the child click handler. Pairs
	 * are matched by device DjLsh string and channel number, and a tap on a matching pair removes
	 * it rather than adding a copy.
	 */
	private List<DevCart> m_devCartsList = null;

	/**
	 * The order of steps matters: initFavoriteLayout creates the adapter and the selection list
	 * that reloadFavorListView reads, so reloading first would hit null fields.
	 */
	public FavoriteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		
		m_rootView = LayoutInflater.from(context).inflate(R.layout.layout_home_favorlist, null);
		addView(m_rootView);
		
		this.initFavoriteLayout();
		this.reloadFavorListView();
		
		Common.getInstance().setFavoriteLayout(this);
	}

	/**
	 * This must run after m_rootView is inflated, since every view lookup goes through it.
	 * initFavorListView comes last because it needs m_expandableListView.
	 */
	public void initFavoriteLayout() {
		m_onBottomClickListener = new OnBottomClickListener();
		m_devCartsList = new ArrayList<DevCart>();
		
		m_deleteFavorView = m_rootView.findViewById(R.id.home_favorlist_bottomlayout01);
		m_playView = m_rootView.findViewById(R.id.home_favorlist_bottomlayout03);
		m_expandableListView = (ExpandableListView) m_rootView.findViewById(R.id.home_favorlist_listview);
		
		m_deleteFavorView.setOnClickListener(m_onBottomClickListener);
		m_playView.setOnClickListener(m_onBottomClickListener);
		
		m_devicesList = new ArrayList<DeviceInfo>();
		
		this.initFavorListView();
	}
	// 初始化ListView
	public void initFavorListView() {
		m_expandableListViewAdapter = new ExpandableListViewAdapter();
		m_expandableListView.setAdapter(m_expandableListViewAdapter);
		// 选择设备通道
		m_expandableListView.setOnChildClickListener(new OnClickDevicesChildListListener());
		// Passing null hides the built-in expand and collapse arrow on group rows.
		m_expandableListView.setGroupIndicator(null);
	}
	
	/**
	 * Can be called again at any time to resync with the databases; it rebuilds the device list
	 * and drops selections whose device is gone, but keeps the rest of the selection.
	 */
	public void reloadFavorListView() {
		m_devicesList = new ArrayList<DeviceInfo>();
		
		// 检查收藏夹中的设备是否在设备列表中，若不在就把收藏夹中的设备删除
		List<FavorChnListInfo> favorChnListInfosList = FavoriteDBManager.getChnListFromFavoriteGroup(1);
		// A DjLsh that parses to 0 is read as the device being absent. The favorite row is then
		// deleted by the favorite entry's own DjLsh, not by the device id.
		for(int i=0; i<favorChnListInfosList.size(); i++) {
			FavorChnListInfo favorChnListInfo = favorChnListInfosList.get(i);
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(favorChnListInfo.getDev_id());
			if(Integer.valueOf(devInfo.getDjLsh()) == 0) {
				FavoriteDBManager.deleteChnFromFavoriteGroup(favorChnListInfo.getDjLsh());
			}
		}
		
		List<DevCart> devCartsList = new ArrayList<DevCart>();
		// The same existence check is applied to the current selection, so a channel of a removed
		// device cannot reach the player or the delete dialog.
		for(DevCart devCart: m_devCartsList) {
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
			if(Integer.valueOf(devInfo.getDjLsh()) != 0) {
				devCartsList.add(devCart);
			}
		}
		m_devCartsList = devCartsList;
		
		// 在设备列表中找出收藏夹的设备
		m_devicesList = new ArrayList<DeviceInfo>();
		// This is read only after the cleanup above, so deleted favorites are not listed again.
		List<Integer> favorList = FavoriteDBManager.getDevArrayInChnListFromFavoriteGroup(1);
		for(Integer dev_id: favorList) {
			DeviceInfo devInfo = DeviceInfoDBManager.getItem(dev_id);
			m_devicesList.add(devInfo);
		}
		m_expandableListViewAdapter.notifyDataSetChanged();
	}

	private class ExpandableListViewAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return m_devicesList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Uses the same query that getChildView and onChildClick use, so child positions line
			// up between the count, the row and the click.
			List<FavorChnListInfo> list = FavoriteDBManager.getChnListFromFavoriteGroup(1,
					Integer.valueOf(m_devicesList.get(groupPosition).getDjLsh()));
			return list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return m_devicesList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the position itself rather than a channel object; the rows fetch their data
			// directly from the database instead.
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so no state carries over from recycled views.
			View contentView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_deviceslist_cell, null);
			DeviceInfo deviceInfo = m_devicesList.get(groupPosition);
			boolean isSelected = false;
			// The device counts as selected if any one of its channels is in m_devCartsList. For
			// example, with channel 2 of this device picked, the group icon uses the selected
			// variant.
			for (int i = 0; i < m_devCartsList.size(); i++) {
				DevCart _devCart = m_devCartsList.get(i);
				if (_devCart.getDeviceInfo().getDjLsh().equals(deviceInfo.getDjLsh())) {
					isSelected = true;
				}
			}

			ImageView imgDevImage = (ImageView) contentView.findViewById(R.id.home_devslist_cell_img);
			// An online value of "1" with exactly one channel picks the IPC icon, and more
			// channels pick the DVR icon. Offline devices have no selected variant, and parseInt
			// throws if nChnNum is not numeric.
			if (deviceInfo.getOnline().equals("1")) {
				if (Integer.parseInt(deviceInfo.getnChnNum()) == 1) {
					if (isSelected) {
						imgDevImage.setImageResource(R.drawable.home_ipc_online_selected);
					} else {
						imgDevImage.setImageResource(R.drawable.home_ipc_online);
					}
				} else {
					if (isSelected) {
						imgDevImage.setImageResource(R.drawable.home_dvr_online_selected);
					} else {
						imgDevImage.setImageResource(R.drawable.home_dvr_online);
					}
				}
			} else {
				if (Integer.parseInt(deviceInfo.getnChnNum()) == 1) {
					imgDevImage.setImageResource(R.drawable.home_ipc_offline);
				} else {
					imgDevImage.setImageResource(R.drawable.home_dvr_offline);
				}
			}

			TextView tvDevName = (TextView) contentView.findViewById(R.id.home_devslist_cell_txtlabel);
			TextView tvDetailName = (TextView) contentView.findViewById(R.id.home_devslist_cell_detaillabel);
			tvDevName.setText(deviceInfo.getDevname());

			// A type other than the three constants leaves the detail label as the layout inflated
			// it.
			if (deviceInfo.getIsP2P().equals(ZL_DEVICE_TYPE_LAN)) {
				tvDetailName.setText(deviceInfo.getIpaddr());
			} else if (deviceInfo.getIsP2P().equals(ZL_DEVICE_TYPE_P2P)){
				tvDetailName.setText(deviceInfo.getUuid());
			}else if (deviceInfo.getIsP2P().equals(ZL_DEVICE_TYPE_DO)){
				tvDetailName.setText(deviceInfo.getDomain());
			}
			
			contentView.findViewById(R.id.home_devslist_cell_morelayout).setVisibility(View.GONE);
			return contentView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Rebuilds the same device-channel pair that onChildClick builds for this position, so
			// the checked mark matches what a tap would toggle.
			DeviceInfo devInfo = m_devicesList.get(groupPosition);
			List<FavorChnListInfo> list = FavoriteDBManager.getChnListFromFavoriteGroup(1,
					Integer.valueOf(devInfo.getDjLsh()));
			FavorChnListInfo favorChnListInfo = list.get(childPosition);
			
			DevCart devCart = new DevCart();
			devCart.setDeviceInfo(devInfo);
			devCart.setChannelNum(favorChnListInfo.getSelectChnNum());
			
			View contentView = LayoutInflater.from(m_context).inflate(R.layout.layout_home_deviceslist_channels_cell, null);
			TextView tvChName = (TextView) contentView.findViewById(R.id.home_devslist_channel_cell_txtlabel);
			// For example, channel 3 shows as the home_chn string followed by " 3".
			tvChName.setText(m_context.getString(R.string.home_chn) + " " + devCart.getChannelNum());
			//加载预览图
	    	String path=ThumbnailsManager.getThumbnailpath(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()), devCart.getChannelNum());
	    	File mfile=new File(path);
	    	// When no thumbnail file exists, the image view keeps whatever image the layout
	    	// defines.
	    	if(mfile.exists())
	    	{
	    		Bitmap bmp=BitmapFactory.decodeFile(path);
	    		ImageView leftView=(ImageView) contentView.findViewById(R.id.home_devslist_channel_cell_img);
	    		leftView.setImageBitmap(bmp);
	    	}
			
			// A channel is marked selected only when both the device DjLsh and the channel number
			// match one selection entry.
			boolean isSelected = false;
			for (int i = 0; i < m_devCartsList.size(); i++) {
				DevCart _devCart = m_devCartsList.get(i);
				if (_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()) 
					&& devCart.getChannelNum() == _devCart.getChannelNum()) {
					isSelected = true;
				}
			}
			if (isSelected) {
				((ImageView) contentView.findViewById(R.id.home_devslist_channel_cell_select_img)).setImageResource(R.drawable.home_channel_checked);
			} else {
				((ImageView) contentView.findViewById(R.id.home_devslist_channel_cell_select_img)).setImageResource(R.drawable.home_channel_unchecked);
			}
			return contentView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	// 底部按钮点击事件
	class OnBottomClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.home_favorlist_bottomlayout01:
				// With nothing selected, only a toast is shown and the database is left untouched.
				if (m_devCartsList.size() > 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
					alert.setTitle(R.string.alertTitle);
					alert.setMessage(R.string.alertMsg42);
					alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes each pair by device id and channel number, then rebuilds the
							// device list from the database so the groups reflect the favorites
							// that remain.
							for(DevCart devCart: m_devCartsList) {
								int dev_id = Integer.valueOf(devCart.getDeviceInfo().getDjLsh());
								int chn_num = devCart.getChannelNum();
								
								FavoriteDBManager.deleteChnFromFavoriteGroup(dev_id, chn_num);
							}
							
							List<DeviceInfo> devicesList = new ArrayList<DeviceInfo>();
							List<Integer> favorList = FavoriteDBManager.getDevArrayInChnListFromFavoriteGroup(1);
							for(Integer dev_id: favorList) {
								DeviceInfo devInfo = DeviceInfoDBManager.getItem(dev_id);
								devicesList.add(devInfo);
							}
							m_devicesList = devicesList;
							
							// The selection is cleared because its channels were just deleted.
							m_devCartsList = new ArrayList<DevCart>();
							m_expandableListViewAdapter.notifyDataSetChanged();
						}
					});
					alert.setNegativeButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
				} else {
					Toast.makeText(m_context, R.string.home_select_chn, Toast.LENGTH_SHORT).show();
				}
				break;
				
			case R.id.home_favorlist_bottomlayout03:
				if (m_devCartsList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(m_context, RealPlayerActivity.class);
					// All selected pairs travel as one Serializable extra; the cast relies on
					// m_devCartsList always being an ArrayList built in this class.
					intent.putExtra("RealPlayer_devices", (Serializable) m_devCartsList);
					m_context.startActivity(intent);
					
					// 保存历史播放记录
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The time is taken once, so every history entry from one play shares it; for
					// example, four channels give four rows with the same time string.
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					String time = formatter.format(curDate);
					
					for(DevCart devCart: m_devCartsList) {
						HistoryInfo historyInfo = new HistoryInfo();
						historyInfo.setDevID(Integer.valueOf(devCart.getDeviceInfo().getDjLsh()));
						historyInfo.setChnNum(devCart.getChannelNum());
						historyInfo.setTime(time);
						HistoryInfoDBManager.addHistoryInfo(historyInfo);
					}
					
					// Refreshes the history screen so the new entries appear without a manual
					// reload.
					Common.getInstance().getHistoryLayout().reloadHistoryLayout();
				} else {
					Toast.makeText(m_context, R.string.home_select_chn, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	class OnClickDevicesChildListListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Looks up the tapped channel the same way getChildView does, using the group and
			// child positions against freshly queried favorites.
			DeviceInfo devInfo = m_devicesList.get(groupPosition);
			List<FavorChnListInfo> list = FavoriteDBManager.getChnListFromFavoriteGroup(1,
					Integer.valueOf(devInfo.getDjLsh()));
			FavorChnListInfo favorChnListInfo = list.get(childPosition);
			
			DevCart devCart = new DevCart();
			devCart.setDeviceInfo(devInfo);
			devCart.setChannelNum(favorChnListInfo.getSelectChnNum());
			
			boolean isSelected = false;
			int select_index = -1;
			// Scans the whole list and keeps the last matching index; because a match is removed
			// instead of added again, there is at most one.
			for(int i=0; i<m_devCartsList.size(); i++) {
				DevCart _devCart = m_devCartsList.get(i);
				if(_devCart.getDeviceInfo().getDjLsh().equals(devCart.getDeviceInfo().getDjLsh()) 
					&& devCart.getChannelNum() == _devCart.getChannelNum()) {
					isSelected = true;
					select_index = i;
				}
			}
			
			if(isSelected) {
				m_devCartsList.remove(select_index);
			} else {
				// Tapping a selected channel always deselects it, but adding is capped at four:
				// with four pairs picked, a fifth tap only shows a toast.
				if(m_devCartsList.size() >= 4) {
					Toast.makeText(m_context, R.string.alertMsg23, Toast.LENGTH_SHORT).show();
				} else {
					m_devCartsList.add(devCart);
				}
			}
			
			m_expandableListViewAdapter.notifyDataSetChanged();
			// Returning true marks the click as handled by this listener.
			return true;
		}
	}
	
}
