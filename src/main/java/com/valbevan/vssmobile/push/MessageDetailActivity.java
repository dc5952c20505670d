/*
 * Shows one stored message from the local message database, using the same layout and view ids as
 * EventDetailActivity. Message fields come in as Intent extras; the picture comes from the
 * thumbnail cache or is downloaded and cached, and the payload adds a channel list or a disk
 * number by alarm type. Delete removes the row locally and sets isDelete. Every way out (back
 * arrow, hide button, system back) returns RESULT_CANCELED with a "position" extra that carries
 * the list position when the message was deleted and -1 otherwise, so the caller can drop that
 * row.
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
import com.valbevan.vssmobile.db.MessageDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.s3.S3;
import com.valbevan.vssviewer.R;

import java.io.File;

public class MessageDetailActivity extends Activity {
	private String msg = "";
	private String time;
	private String pic_local = "";
	private String pic_internet = "";
	private String alarmdata;
	private String alarmtype;
	private String devicesn;
	private LinearLayout share;
	private LinearLayout hide;
	private LinearLayout delete;
	private RelativeLayout layout;
	/**
	 * Set only by the delete button; it decides whether leaving reports position or -1.
	 */
	private boolean isDelete = false;
	private ImageView iv;
	/**
	 * Row id in the message database, used by deleteMsg.
	 */
	private int _id;
	/**
	 * A nonzero value means the message has a picture to show.
	 */
	private int num;
	/**
	 * The message's position in the caller's list, passed back only after a delete.
	 */
	private int position;
	private TextView tv_msg;
	private TextView tv_time;
	private ListView lv;
	private UINavigationBar navigation;
	private MessageDBManager mdb;
	private LinearLayout layout_diskNo;
	private TextView tv_diskNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eventdetail);
		mdb = MessageDBManager.getInstance(this);
		lv = (ListView) findViewById(R.id.lv_activity_eventdetail);
		tv_time = (TextView) findViewById(R.id.time_activity_eventdetail);
		layout_diskNo = (LinearLayout) findViewById(R.id.layout_diskNo_activity_eventdetail);
		tv_diskNo = (TextView) findViewById(R.id.diskNo_activity_eventdetail);
		navigation = (UINavigationBar) findViewById(R.id.navigation_activity_eventdetail);
		layout = (RelativeLayout) findViewById(R.id.layout_activity_eventdetail);
		tv_msg = (TextView) findViewById(R.id.msg_activity_eventdetail);
		iv = (ImageView) findViewById(R.id.iv_activity_eventdetail);
		share = (LinearLayout) findViewById(R.id.share_activity_eventdetail);
		hide = (LinearLayout) findViewById(R.id.hide_activity_eventdetail);
		delete = (LinearLayout) findViewById(R.id.delete_activity_eventdetail);

		share.setOnClickListener(onClick);
		hide.setOnClickListener(onClick);
		delete.setOnClickListener(onClick);
		// The back arrow builds the same result as the hide button and onBackPressed, so the
		// caller sees one format on every exit.
		navigation.getBtn_left().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (isDelete) {
					intent.putExtra("position", position);
				} else {
					intent.putExtra("position", -1);
				}
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		Intent intent = getIntent();
		msg = intent.getStringExtra("msg");
		time = intent.getStringExtra("time");
		// The id arrives as a string extra and is parsed, so it must hold digits.
		_id = Integer.valueOf(intent.getStringExtra("_id"));
		pic_local = intent.getStringExtra("pic_local");
		pic_internet = intent.getStringExtra("pic_internet");
		position = intent.getIntExtra("position", -1);
		num = intent.getIntExtra("num", 0);
		alarmdata = intent.getStringExtra("alarmdata");
		alarmtype = intent.getStringExtra("alarmtype");
		devicesn = intent.getStringExtra("devicesn");
		tv_time.setText(time);
		tv_msg.setText(msg);
		if (num != 0) {
			String path = ThumbnailsManager.getThumbnailpath(pic_local);
			File f = new File(path);
			if (f.exists()) {
				Bitmap b = BitmapFactory.decodeFile(path);
				iv.setImageBitmap(b);
				iv.setVisibility(View.VISIBLE);
			} else {
				// Downloads from pic_internet off the UI thread and caches the result under
				// pic_local; a failure leaves the image hidden.
				new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bitmap = null;
						try {
							bitmap = S3.getDataForObject(pic_internet);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						if (result != null) {
							iv.setImageBitmap(result);
							ThumbnailsManager.saveThumbnails(result, pic_local);
							iv.setVisibility(View.VISIBLE);
						}
					}

				}.execute();
			}

		}

		if (alarmtype.equals("260")) {
			DeviceInfo deviceinfo = DeviceInfoDBManager.getItemByUUID(
					devicesn, this);
			// This local num hides the field of the same name, and the stored count is parsed
			// directly, without the default of 4 that EventDetailActivity uses for an empty value.
			int num = Integer.valueOf(deviceinfo.getnChnNum());
			int[] markVideoChannel = new int[num];
			try {
				JSONObject json = new JSONObject(alarmdata);
				// Here channelMask is read from the top level of alarmdata, not from a nested
				// "data" object.
				int channelMask = json.getInt("channelMask");
				// one bit per channel in the mask
				for (int i = 0; i < num; i++) {
					// Bit i marks channel i; for example, mask 6 with 4 channels gives 0,1,1,0.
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
				// Shows diskNo plus one, so a stored 0 appears as "1".
				int diskNo = json.getInt("diskNo") + 1;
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
				Intent intent = new Intent();
				if (isDelete) {
					intent.putExtra("position", position);
				} else {
					intent.putExtra("position", -1);
				}
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			case R.id.delete_activity_eventdetail:
				// The row is deleted at once on the UI thread; the screen stays open with its
				// content hidden until the user leaves and the position is reported.
				mdb.deleteMsg(_id);
				isDelete = true;
				layout.setVisibility(View.GONE);
				Toast.makeText(
						MessageDetailActivity.this,
						getResources().getString(R.string.toast_delete_success),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if (isDelete) {
			intent.putExtra("position", position);
		} else {
			intent.putExtra("position", -1);
		}
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}
}
