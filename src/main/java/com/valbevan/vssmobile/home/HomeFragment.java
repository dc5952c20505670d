/*
 * Hosts the home screen: three header tabs over a ViewPager whose pages are the device list, the
 * history and the favorites layouts, plus a cursor image that slides under the active tab.
 * onActivityCreated starts network detection, then positions the cursor, wires the tabs and
 * finally builds the pager. The cursor must be set up first, because the page-change listener
 * copies offset and bmpW when it is created. Tab clicks and page creation reload all three layouts
 * through Common.
 */
package com.valbevan.vssmobile.home;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssviewer.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment{
	private ViewPager m_pager;// 页卡内容
	private TextView m_homeTabTv01;
	private TextView m_homeTabTv02;
	private TextView m_homeTabTv03;
	private ImageView cursor;// 动画图片
	/**
	 * Left margin that centres the cursor image inside the first third of the screen width.
	 */
	private int offset = 0;// 页卡偏移量
	private int bmpW;// 动画图片宽度
	private int currIndex = 0;// 当前页卡编号
	private Bundle m_bundle = null;
	
	private List<View> m_viewsList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Kept for InitViewPager, which runs later from onActivityCreated.
		m_bundle = savedInstanceState;
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs on its own thread and reports by toast, so it does not hold up the view setup
		// below.
		testNetwork();
		// Order matters: InitImageView sets offset and bmpW before InitViewPager creates
		// MyOnPageChangeListener, whose fields are computed from those values at construction.
		InitImageView();
		InitTextView();
		InitViewPager(m_bundle);
	}
	
	private void InitTextView() {
		m_homeTabTv01 = (TextView)getView().findViewById(R.id.home_tab_tv01);
		m_homeTabTv02 = (TextView)getView().findViewById(R.id.home_tab_tv02);
		m_homeTabTv03 = (TextView)getView().findViewById(R.id.home_tab_tv03);

		m_homeTabTv01.setOnClickListener(new MyOnClickListener(0));
		m_homeTabTv02.setOnClickListener(new MyOnClickListener(1));
		m_homeTabTv03.setOnClickListener(new MyOnClickListener(2));
	}
	
	private void InitViewPager(Bundle bundle) {
		m_pager = (ViewPager)getView().findViewById(R.id.home_viewpager);
		m_viewsList = new ArrayList<View>();
		getLayoutInflater(bundle);
		
		// HistoryLayout registers itself with Common in its constructor, and instantiateItem
		// reloads the pages through Common. The layouts are therefore created before the adapter
		// is set.
		m_viewsList.add(new DevicesListLayout(getActivity(), null));
		m_viewsList.add(new HistoryLayout(getActivity(), null));
		m_viewsList.add(new FavoriteLayout(getActivity(), null));
		
		m_pager.setAdapter(new MyPagerAdapter(m_viewsList));
		m_pager.setCurrentItem(0);
		m_pager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	private void InitImageView() {
		cursor = (ImageView)getView().findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a).getWidth();// 获取图片宽度
		
		DisplayMetrics dm = Common.getInstance().getDisplayMetrics();
		int screenW = dm.widthPixels;// 获取分辨率宽度

		// Example: a 1080-pixel screen and a 60-pixel image give (360 - 60) / 2 = 150, which
		// centres the image in the 360-pixel first tab.
		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}
	
	/**
	 * Serves a fixed list of three prebuilt views. Pages are added to and removed from the pager
	 * directly rather than recreated.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Every page creation refreshes all three layouts via Common, not only the one being
			// added.
			Common.getInstance().getDevicesListLayout().reloadDevicesListView();
			Common.getInstance().getHistoryLayout().reloadHistoryLayout();
			Common.getInstance().getFavoriteLayout().reloadFavorListView();
			
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance between tab positions. With offset 150 and width 60, one = 360 (a third of a
		 * 1080 screen) and two = 720.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// The animation runs from the previous tab's x position to the new one, chosen from
			// currIndex.
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}
			// currIndex is updated before the animation starts, so the next selection animates
			// from this tab.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}
	
	// 头部标签点击监听
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {	
			// Besides switching pages, a tab tap refreshes all three layouts, so pages that
			// already exist pick up database changes.
			m_pager.setCurrentItem(index);
			Common.getInstance().getDevicesListLayout().reloadDevicesListView();
			Common.getInstance().getHistoryLayout().reloadHistoryLayout();
			Common.getInstance().getFavoriteLayout().reloadFavorListView();
		}
	}
	
	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the fragment
	 * and shows the toasts there. Message codes 1, 2 and 3 mean no network, Wi-Fi and mobile.
	 */
	Handler showNetStateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					Toast.makeText(getActivity(), R.string.network_no, Toast.LENGTH_SHORT).show();
					break;
				case 2:	
					Toast.makeText(getActivity(), R.string.network_wifi, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getActivity(), R.string.network_4G, Toast.LENGTH_SHORT).show();
					break;		
			}
		}
	};
	
	public void testNetwork() {
		new Thread() {
			public void run() {
				ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = manager.getActiveNetworkInfo();
				if (networkinfo == null || !networkinfo.isAvailable()) {
					// 当前无可用网络
					showNetStateHandler.sendEmptyMessage(1);
				} else {
					// wifi环境
					NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
					if (wifi == NetworkInfo.State.CONNECTED) {
						showNetStateHandler.sendEmptyMessage(2);
					} else {
						// 移动网络环境
						NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
						if (mobile == NetworkInfo.State.CONNECTED) {
							showNetStateHandler.sendEmptyMessage(3);
						}
					}
				}
			}
		}.start();
	}
}
