/*
 * Shows one alarm event whose text, time, image address and alarm payload all arrive as Intent
 * extras, and lets the user close it or delete the event remotely. onCreate fills the views, loads
 * the picture from the local thumbnail cache or else downloads it in the background and caches it,
 * then parses the payload to show a channel list for type "260" or a disk number for type "259".
 * The shared onClick listener handles the hide and delete buttons; delete works on a background
 * thread and then hides the content layout while the screen stays open.
 */
package com.valbevan.vssmobile.push;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.adapter.ChannelAdapter;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.s3.DynamoDBManager;
import com.valbevan.vssmobile.s3.S3;
import com.valbevan.vssviewer.R;

import java.io.File;

public class EventDetailActivity extends Activity {
	private String msg = "";
	private String time;
	/**
	 * An empty url means the event has no picture, so the image view stays hidden.
	 */
	private String url = "";
	private String pic_local;
	private LinearLayout share;
	private LinearLayout hide;
	private LinearLayout delete;
	private RelativeLayout layout;
	private ImageView iv;
	private ListView lv;
	private TextView tv_msg;
	private TextView tv_time;
	private UINavigationBar navigation;
	/**
	 * devicesn and alarmtime together identify the remote record that delete removes; devicesn
	 * also selects the local device row for the channel count.
	 */
	private String devicesn = "";
	private String alarmtime = "";
	private String alarmdata = "";
	private String alarmtype = "";
	private LinearLayout layout_diskNo;
	private TextView tv_diskNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eventdetail);
		Intent intent = getIntent();
		msg = intent.getStringExtra("msg");
		time = intent.getStringExtra("time");
		url = intent.getStringExtra("url");
		pic_local = intent.getStringExtra("pic_local");
		devicesn = intent.getStringExtra("devicesn");
		alarmtime = intent.getStringExtra("alarmtime");
		alarmdata = intent.getStringExtra("alarmdata");
		alarmtype = intent.getStringExtra("alarmtype");
		navigation = (UINavigationBar) findViewById(R.id.navigation_activity_eventdetail);
		navigation.getBtn_left().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_msg = (TextView) findViewById(R.id.msg_activity_eventdetail);
		tv_time = (TextView) findViewById(R.id.time_activity_eventdetail);
		tv_time.setText(time);
		layout_diskNo = (LinearLayout) findViewById(R.id.layout_diskNo_activity_eventdetail);
		tv_diskNo = (TextView) findViewById(R.id.diskNo_activity_eventdetail);
		lv = (ListView) findViewById(R.id.lv_activity_eventdetail);
		iv = (ImageView) findViewById(R.id.iv_activity_eventdetail);
		layout = (RelativeLayout) findViewById(R.id.layout_activity_eventdetail);
		share = (LinearLayout) findViewById(R.id.share_activity_eventdetail);
		hide = (LinearLayout) findViewById(R.id.hide_activity_eventdetail);
		delete = (LinearLayout) findViewById(R.id.delete_activity_eventdetail);
		// Both buttons use the one listener below, which dispatches on the view id.
		hide.setOnClickListener(onClick);
		delete.setOnClickListener(onClick);
		tv_msg.setText(msg);
		// pic_local names the cache file for this picture, so a picture fetched once is read from
		// disk on later openings.
		if (!url.equals("")) {
			String path = ThumbnailsManager.getThumbnailpath(pic_local);
			File file = new File(path);
			if (file.exists()) {
				Bitmap b = BitmapFactory.decodeFile(path);
				iv.setImageBitmap(b);
				iv.setVisibility(View.VISIBLE);
			} else {
				// The download runs off the UI thread; any exception is printed and gives a null
				// bitmap, which leaves the image hidden and writes nothing to the cache.
				new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bitmap = null;
						try {
							bitmap = S3.getDataForObject(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						if (result != null) {
							iv.setImageBitmap(result);
							iv.setVisibility(View.VISIBLE);
							// Caching after display means the next opening of this event takes the
							// file branch above.
							ThumbnailsManager.saveThumbnails(result, pic_local);
						}
					}

				}.execute();
			}
		}

		if (alarmtype.equals("260")) {
			DeviceInfo deviceinfo = DeviceInfoDBManager.getItemByUUID(
					devicesn, this);
			// An empty stored channel count falls back to 4 channels, which sets the array length
			// and how many mask bits are read.
			int num = Integer.valueOf(deviceinfo.getnChnNum().equals("") ? "4"
					: deviceinfo.getnChnNum());
			int[] markVideoChannel = new int[num];
			try {
				JSONObject json = new JSONObject(alarmdata);
				// In this payload the fields sit under a nested "data" object, while
				// MessageDetailActivity reads them from the top level.
				JSONObject data = json.getJSONObject("data");
				int channelMask = data.getInt("channelMask");
				// one bit per channel in the mask
				for (int i = 0; i < num; i++) {
					// Bit i of the mask marks channel i; for example, mask 5 with 4 channels gives
					// 1,0,1,0, and bits at or above num are ignored.
					markVideoChannel[i] = ((channelMask >> i) & 1) == 1 ? 1
							: 0;
				}
				ChannelAdapter adapter = new ChannelAdapter(this,
						markVideoChannel);
				lv.setAdapter(adapter);
				lv.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (alarmtype.equals("259")) {
			try {
				JSONObject json = new JSONObject(alarmdata);
				JSONObject data = json.getJSONObject("data");
				// The displayed number is diskNo plus one, so a payload value of 0 shows as "1".
				int diskNo = data.getInt("diskNo") + 1;
				tv_diskNo.setText(diskNo + "");
				layout_diskNo.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private OnClickListener onClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hide_activity_eventdetail:
				finish();
				break;
			case R.id.delete_activity_eventdetail:
				// Runs the remote delete in the background; once it returns, the toast appears and
				// the content layout is hidden, leaving the navigation bar usable to go back.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						DynamoDBManager.deleteItem(alarmtime, devicesn);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						Toast.makeText(
								EventDetailActivity.this,
								getResources().getString(
										R.string.toast_delete_success),
								Toast.LENGTH_SHORT).show();
						layout.setVisibility(View.GONE);
					}

				}.execute();
				break;
			}
		}
	};
}
