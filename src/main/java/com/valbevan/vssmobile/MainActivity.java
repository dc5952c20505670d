/*
 * Hosts a four-tab screen built from fragments declared in the layout. It also adds a draggable
 * floating button, drawn over other windows, that opens a panel listing push messages stored
 * through MessageDBManager. onCreate starts the message service, creates the database, builds the
 * floating button, loads the stored messages and requests a GCM registration id when none is
 * saved. The boolean isAdded is shared by every path that attaches or detaches btnMessage from the
 * static WindowManager, and each of those paths checks it and then flips it. The message list is
 * reloaded from the database on resume, on a broadcast, on a tap of the floating button and when
 * the detail screen returns; onStop detaches the button.
 */
package com.valbevan.vssmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valbevan.vssmobile.adapter.MessageAdapter;
import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.db.DBManager;
import com.valbevan.vssmobile.db.MessageDBManager;
import com.valbevan.vssmobile.event.EventFragment;
import com.valbevan.vssmobile.home.HomeFragment;
import com.valbevan.vssmobile.media.MediaManager;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.more.MoreFragment;
import com.valbevan.vssmobile.playback.PlaybackFragment;
import com.valbevan.vssmobile.push.MessageDetailActivity;
import com.valbevan.vssmobile.push.MessageReceivingService;
import com.valbevan.vssmobile.s3.AmazonClientManager;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssviewer.R;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements OnClickListener{
	
	/**
	 * TAG also serves as the broadcast action that MessageReceiver treats as "new message
	 * arrived".
	 */
	public static String TAG = "MainActivity";
	/**
	 * Set to false in onCreate and onResume and to true in onStop; it is static, so it can be read
	 * without a reference to this activity.
	 */
	public static boolean inBackGround = true; 
	/**
	 * Static and replaced by a fresh instance each time onCreate runs.
	 */
	public static AmazonClientManager clientManager = null;
	private GoogleCloudMessaging gcm;
	private Profile profile;
	
	private MessageReceiver messageReceiver;
	private MessageDBManager mdb;
	
	private ListView lvMsg;
	private Button btnMessage;
	private MessageAdapter msgAdapter;
	private List<Map<String, String>> msgList;
	
	private HomeFragment m_homeFragment = null;
	private PlaybackFragment m_playbackFragment = null;
	private MoreFragment m_moreFragment = null;
	private EventFragment m_eventFragment = null;
	private Fragment[] mFragments;
	private UINavigationBar uiNavigationBar;
	
	/**
	 * True while btnMessage is attached to wm; it guards each addView and removeView so the view
	 * is never added twice or removed while detached.
	 */
	private boolean isAdded = false;
	private LinearLayout msgLayout = null;
	private LinearLayout m_tabLayout01 = null;
	private LinearLayout m_tabLayout02 = null;
	private LinearLayout m_tabLayout03 = null;
	private LinearLayout m_tabLayout04 = null;
	FragmentManager m_fragmentManager = null;
	private FragmentTransaction fragmentTransaction;
	
	/**
	 * wm and params are set only by createFloatView, so that method must run before any addView,
	 * updateViewLayout or removeView on btnMessage.
	 */
	private static WindowManager wm;
	private static WindowManager.LayoutParams params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gcm = GoogleCloudMessaging.getInstance(this.getBaseContext());
		clientManager = new AmazonClientManager();
		profile = Profile.getInstance(this);
		
		// Starts MessageReceivingService each time the activity is created.
		startService(new Intent(this, MessageReceivingService.class));
		
		mdb = MessageDBManager.getInstance(this);
		//get device screen resolution
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen metrics are stored in the Common singleton so other code can read them without an
		// Activity.
		Common.getInstance().setDisplayMetrics(dm);
		//Initialize MediaManagers
		new MediaManager(this);
		new ThumbnailsManager(this);
		//Initialize and open DBManager to create database
		DBManager dbManager = new DBManager(this);
		// Opening and then closing right away only makes sure the database exists before anything
		// queries it.
		dbManager.openDatabase();
		dbManager.closeDatabase();
		
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// Must run before the addView below, because it creates btnMessage, wm and params.
		createFloatView();
		
		msgLayout = (LinearLayout) findViewById(R.id.layout_msg_activity_main);
		uiNavigationBar = (UINavigationBar) findViewById(R.id.navigation_activity_main);
		uiNavigationBar.getBtn_left().setOnClickListener(navigationListener);
		uiNavigationBar.getBtn_right().setOnClickListener(navigationListener);
		// UI
		m_fragmentManager = getSupportFragmentManager();
		// The four fragments come from the layout, not from code; their indexes 0 to 3 follow the
		// tab order used by setFragmentIndicator.
		mFragments = new Fragment[4];
				
		mFragments[0] = m_fragmentManager.findFragmentById(R.id.home_fragment);
		mFragments[1] = m_fragmentManager.findFragmentById(R.id.playback_fragment);
		mFragments[2] = m_fragmentManager.findFragmentById(R.id.event_fragment);
		mFragments[3] = m_fragmentManager.findFragmentById(R.id.more_fragment);
		
		
		lvMsg = (ListView) findViewById(R.id.lv_msg_activity_main);
		msgList = mdb.queryMsg();
		// The floating button is shown only when at least one message is stored.
		if (msgList.size() != 0 && !isAdded) {
			wm.addView(btnMessage, params);
			isAdded = true;
		}
		msgAdapter = new MessageAdapter(msgList, this);
		lvMsg.setAdapter(msgAdapter);
		lvMsg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Message text and time are read from the row's views, while the other extras come
				// from the map at the same position in msgList.
				TextView tv = (TextView) view.findViewById(R.id.msgtext_message_item_layout);
				TextView tv_time = (TextView) view.findViewById(R.id.time_message_item_layout);
				String time = tv_time.getText().toString();
				String msg = tv.getText().toString();
				
				Intent intent = new Intent(MainActivity.this, MessageDetailActivity.class);
				intent.putExtra("msg", msg);
				intent.putExtra("time", time);
				
				Map<String, String> data = msgList.get(position);
				String _id = data.get("_id");
				intent.putExtra("_id", _id);
				// mediakey must split on "_" into at least three parts: part 0 is passed as the
				// device serial and part 2 as the alarm type.
				String[] mediakey = data.get("mediakey").split("_");
				intent.putExtra("alarmtype", mediakey[2]);
				intent.putExtra("alarmdata", data.get("data"));
				intent.putExtra("devicesn", mediakey[0]);
				// num must parse as an integer. The picture name is mediakey + "_" + (num - 1);
				// for mediakey "a_b_c" and num 3 it is "a_b_c_2", the local file is "a_b_c_2.png"
				// (colons become underscores) and the remote name appends the "extend" value.
				int num = Integer.valueOf(data.get("num"));
				intent.putExtra("num", num);
				String pic = data.get("mediakey") + "_" + (num - 1);
				String pic_local = pic.replace(":", "_") + ".png";
				String pic_internet = pic + data.get("extend");
				intent.putExtra("pic_local", pic_local);
				intent.putExtra("pic_internet", pic_internet);
				// The position lets onActivityResult know that a row was opened.
				intent.putExtra("position", position);
				
				startActivityForResult(intent, 0);
			}
		});
		
		
		// get UI component
		m_tabLayout01 = (LinearLayout) findViewById(R.id.main_tab_layout01);
		m_tabLayout02 = (LinearLayout) findViewById(R.id.main_tab_layout02);
		m_tabLayout03 = (LinearLayout) findViewById(R.id.main_tab_layout03);
		m_tabLayout04 = (LinearLayout) findViewById(R.id.main_tab_layout04);
		// set listener
		m_tabLayout01.setOnClickListener(this);
		m_tabLayout02.setOnClickListener(this);
		m_tabLayout03.setOnClickListener(this);
		m_tabLayout04.setOnClickListener(this);
		
		//default display home page
		setFragmentIndicator(0);
		
		inBackGround = false;
		
		// Registers only when no id is stored, so a failed attempt is retried on the next
		// onCreate.
		if(profile.getRegistrationId().equals("")) {
			register();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		inBackGround = false;
		// Reloads from the database so messages that arrived while the activity was stopped
		// appear.
		msgList = mdb.queryMsg();
		lvMsg.setAdapter(new MessageAdapter(msgList, getApplicationContext()));
		if (msgList.size() != 0 && !isAdded) {
			wm.addView(btnMessage, params);
			isAdded = true;
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
        // A new receiver is registered on each onStart and unregistered in onStop, so only a
        // started activity reacts to the two actions.
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.TAG);
        filter.addAction("has no message");
        registerReceiver(messageReceiver, filter);
    }
	
	@Override
	protected void onStop() {
		unregisterReceiver(messageReceiver);
		super.onStop();
		inBackGround = true;
		// Detaches the floating button when the activity stops; onResume attaches it again if
		// messages exist.
		if(isAdded) {
			wm.removeView(btnMessage);
			isAdded = false;
		}
	}
	
	// ---------------------------------------------------------------------
	// Click Return to exit activity
	// ---------------------------------------------------------------------
	long exitTime = 0;
	/**
	 * Back must be pressed twice within 2000 ms to exit. Because exitTime starts at 0, the first
	 * press always shows the toast and records the time. With a press at 10000 ms, a second at
	 * 11500 ms (difference 1500) finishes and ends the process, while one at 12500 ms (difference
	 * 2500) shows the toast again. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this,
						getResources().getString(R.string.home_exit),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	/**
	 * Buttons are told apart by their view tag, which must parse as an integer. Tag 1 hides the
	 * message panel. Tag 2 deletes every stored message, empties the list and detaches the
	 * floating button.
	 */
	private OnClickListener navigationListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int btnTag = Integer.valueOf(v.getTag().toString());
			switch (btnTag) {
			case 1:
				msgLayout.setVisibility(View.GONE);
				break;
			case 2:
				mdb.deleteAll();
				msgList.clear();
				MessageAdapter adapter = new MessageAdapter(msgList, getApplicationContext());
				lvMsg.setAdapter(adapter);
				
				if (isAdded) {
					wm.removeView(btnMessage);
					isAdded = false;
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_tab_layout01:
			setFragmentIndicator(0);
			break;
		case R.id.main_tab_layout02:
			setFragmentIndicator(1);
			break;
		case R.id.main_tab_layout03:
			// The event list is reinitialised before the tab is shown, but only once
			// Constants.isInit is true.
			if(Constants.isInit)  EventFragment.instance.initLv();
			setFragmentIndicator(2);
			break;
		case R.id.main_tab_layout04:
			setFragmentIndicator(3);
			break;
		}
	}
	
	/**
	 * Resets all tab styles, hides all four fragments and then shows the chosen one in a single
	 * transaction. For an index outside 0 to 3 the transaction is never committed, so fragment
	 * visibility is unchanged while every tab is left in its default style.
	 */
	private void setFragmentIndicator(int index){
		resetBtn();
		fragmentTransaction = m_fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]);
		switch (index) {
		case 0:
			((ImageButton) m_tabLayout01.findViewById(R.id.main_tab_btn01)).setImageResource(R.drawable.main_home_selected);
			((TextView) m_tabLayout01.findViewById(R.id.main_tab_tv01)).setTextColor(Color.rgb(84, 150, 231));
			fragmentTransaction.show(mFragments[0]).commit();
			break;
		case 1:
			((ImageButton) m_tabLayout02.findViewById(R.id.main_tab_btn02)).setImageResource(R.drawable.main_playback_selected);
			((TextView) m_tabLayout02.findViewById(R.id.main_tab_tv02)).setTextColor(Color.rgb(84, 150, 231));
			fragmentTransaction.show(mFragments[1]).commit();
			break;
		case 2:
			((ImageButton) m_tabLayout03.findViewById(R.id.main_tab_btn03)).setImageResource(R.drawable.main_event_selected);
			((TextView) m_tabLayout03.findViewById(R.id.main_tab_tv03)).setTextColor(Color.rgb(84, 150, 231));
			fragmentTransaction.show(mFragments[2]).commit();
			break;
		case 3:
			((ImageButton) m_tabLayout04.findViewById(R.id.main_tab_btn04)).setImageResource(R.drawable.main_more_selected);
			((TextView) m_tabLayout04.findViewById(R.id.main_tab_tv04)).setTextColor(Color.rgb(84, 150, 231));
			fragmentTransaction.show(mFragments[3]).commit();
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------------
	// Main display module
	// ---------------------------------------------------------------------
	private void setTabSelection(int index) {
		resetBtn();
		FragmentTransaction transaction = m_fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case 0:
			((ImageButton) m_tabLayout01.findViewById(R.id.main_tab_btn01))
					.setImageResource(R.drawable.main_home_selected);
			((TextView) m_tabLayout01.findViewById(R.id.main_tab_tv01))
					.setTextColor(Color.rgb(84, 150, 231));
			if (m_homeFragment == null) {
				m_homeFragment = new HomeFragment();
				transaction.add(R.id.main_content, m_homeFragment);
			} else {
				transaction.show(m_homeFragment);
			}
			break;
		case 1:
			((ImageButton) m_tabLayout02.findViewById(R.id.main_tab_btn02))
					.setImageResource(R.drawable.main_playback_selected);
			((TextView) m_tabLayout02.findViewById(R.id.main_tab_tv02))
					.setTextColor(Color.rgb(84, 150, 231));
			if (m_playbackFragment == null) {
				m_playbackFragment = new PlaybackFragment();
				transaction.add(R.id.main_content, m_playbackFragment);
			} else {
				transaction.show(m_playbackFragment);
			}
			break;
		case 2:
			((ImageButton) m_tabLayout03.findViewById(R.id.main_tab_btn03))
					.setImageResource(R.drawable.main_event_selected);
			((TextView) m_tabLayout03.findViewById(R.id.main_tab_tv03))
					.setTextColor(Color.rgb(84, 150, 231));
			if (m_eventFragment == null) {
				m_eventFragment = new EventFragment();
				transaction.add(R.id.main_content, m_eventFragment);
			} else {
				transaction.show(m_eventFragment);
			}
			break;
		case 3:
			((ImageButton) m_tabLayout04.findViewById(R.id.main_tab_btn04))
					.setImageResource(R.drawable.main_more_selected);
			((TextView) m_tabLayout04.findViewById(R.id.main_tab_tv04))
					.setTextColor(Color.rgb(84, 150, 231));
			if (m_moreFragment == null) {
				m_moreFragment = new MoreFragment();
				transaction.add(R.id.main_content, m_moreFragment);
			} else {
				transaction.show(m_moreFragment);
			}
			break;
		}
		transaction.commit();
	}

	/**
	 * Puts every tab back to its default icon and white text; the selected tab then gets its
	 * selected icon and the colour rgb(84, 150, 231).
	 */
	private void resetBtn() {
		((ImageButton) m_tabLayout01.findViewById(R.id.main_tab_btn01))
				.setImageResource(R.drawable.main_home_default);
		((TextView) m_tabLayout01.findViewById(R.id.main_tab_tv01))
				.setTextColor(Color.rgb(255, 255, 255));

		((ImageButton) m_tabLayout02.findViewById(R.id.main_tab_btn02))
				.setImageResource(R.drawable.main_playback_default);
		((TextView) m_tabLayout02.findViewById(R.id.main_tab_tv02))
				.setTextColor(Color.rgb(255, 255, 255));

		((ImageButton) m_tabLayout03.findViewById(R.id.main_tab_btn03))
				.setImageResource(R.drawable.main_event_default);
		((TextView) m_tabLayout03.findViewById(R.id.main_tab_tv03))
				.setTextColor(Color.rgb(255, 255, 255));

		((ImageButton) m_tabLayout04.findViewById(R.id.main_tab_btn04))
				.setImageResource(R.drawable.main_more_default);
		((TextView) m_tabLayout04.findViewById(R.id.main_tab_tv04))
				.setTextColor(Color.rgb(255, 255, 255));
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (m_homeFragment != null) {
			transaction.hide(m_homeFragment);
		}
		if (m_playbackFragment != null) {
			transaction.hide(m_playbackFragment);
		}
		if (m_eventFragment != null) {
			transaction.hide(m_eventFragment);
		}
		if (m_moreFragment != null) {
			transaction.hide(m_moreFragment);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED is handled, and the request code is ignored. A position of 0 or
		// more reloads the list.
		if (resultCode == RESULT_CANCELED) {
			int position = data.getIntExtra("position", -1);
			if (position >= 0) {
				msgList = mdb.queryMsg();
				MessageAdapter adapter = new MessageAdapter(msgList, getApplicationContext());
				lvMsg.setAdapter(adapter);
			}
			// Checks the database again rather than msgList, so the button is detached whenever no
			// messages remain, even if no position came back.
			if(mdb.queryMsg().size() == 0 && isAdded) {
				wm.removeView(btnMessage);
				isAdded = false;
			}
		}
	}
	
	private void createFloatView() {
		btnMessage = new Button(getApplicationContext());
		btnMessage.setBackgroundResource(R.drawable.alarmpush_icon);
		btnMessage.setText(R.string.message_button);
		
		wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		
		// TYPE_SYSTEM_ALERT draws the button above other applications, which needs the
		// SYSTEM_ALERT_WINDOW permission.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		// Not focusable and not touch-modal, so key events and touches outside the button reach
		// the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// The size is in pixels, so the button looks smaller on denser screens.
		params.width = 90;
		params.height = 90;
		params.gravity = Gravity.LEFT;
		params.x = 0;
		params.y = 0;
		
		btnMessage.setOnTouchListener(new OnTouchListener() {
			// Records the finger's raw position and the window's position at ACTION_DOWN; moves
			// are measured from these.
			int lastX, lastY;
			int paramX, paramY;
			double x1, x2, y1, y2; 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
					x1 = event.getRawX();
					y1 = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					x2 = event.getRawX();
					y2 = event.getRawY();
					// a short movement counts as a tap that toggles the message list
					double dif = Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
					// The tap threshold is 15 pixels. Going from (100, 200) to (109, 212) gives
					// sqrt(81 + 144) = 15, which counts as a drag; ending at (108, 212) gives
					// about 14.4, which toggles the panel.
					if (dif < 15) {
						if (msgLayout.getVisibility() == View.VISIBLE)
							msgLayout.setVisibility(View.GONE);
						else {
							msgList = mdb.queryMsg();
							System.out.println(msgList.size());
							MessageAdapter adapter = new MessageAdapter(msgList, getApplicationContext());
							lvMsg.setAdapter(adapter);
							msgLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The offset is taken from the down position and applied to the window
					// position saved at down, so rounding does not build up over many move events.
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					params.x = paramX + dx;
					params.y = paramY + dy;
					wm.updateViewLayout(btnMessage, params);
					break;
				default:
					break;
				}
				// Every event is consumed, so taps are detected here rather than by a click
				// listener.
				return true;
			}
		});
	}
	
	private void register() {
		// gcm.register does network work, so it runs on a background thread. On success the id is
		// saved and flushed. On IOException it is only logged, the stored id stays empty and
		// onCreate will try again.
		new AsyncTask<Object, Object, Object>() {
	        @Override
	        protected Object doInBackground(Object... params) {
	            String registrationId;
	            try {
	            	registrationId = gcm.register(getString(R.string.project_number));
	            	Log.i("registrationId", "registration succeeded");
	            	profile.setRegistrationId(registrationId);
		            profile.flush();
	            } catch (IOException e) {
	                Log.i("Registration Error", e.getMessage());
	            }
	            return true;
	        }
	    }.execute(null, null, null);
	}
	
	/**
	 * The TAG action attaches the floating button if it is detached and reloads the list. The "has
	 * no message" action detaches the button and leaves the list as it is.
	 */
	private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MainActivity.TAG)) {
            	if (!isAdded) {
    				wm.addView(btnMessage, params);
    				isAdded = true;
    			}
            	msgList = mdb.queryMsg();
    			MessageAdapter adapter = new MessageAdapter(msgList, getApplicationContext());
    			lvMsg.setAdapter(adapter);
            } else if (action.equals("has no message")) {
            	if (isAdded) {
            		wm.removeView(btnMessage);
            		isAdded = false;
            	}
            }
        }
	}
	
}
