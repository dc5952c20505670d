/*
 * Edits push-notification settings: a push on/off switch, a quiet-hours switch, and begin and end
 * times chosen with time pickers. When a login token exists, onCreate starts a background thread
 * that downloads the saved config into jsonString and then posts message 1, or 0 if the response
 * was empty. The handler then fills the views on the main thread. The right navigation button
 * reads the views into a PushConfig, converts the times with TimeUtil.transUTCHour and uploads on
 * another thread. That thread reports back through message 2 (success) or 3 (failure), which
 * closes the upload dialog.
 */
package com.valbevan.vssmobile.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.SwitchButton;
import com.valbevan.vssmobile.entity.PushConfig;
import com.valbevan.vssmobile.http.HttpCenter;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.JSONHelper;
import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssmobile.utils.TimeUtil;
import com.valbevan.vssviewer.R;

public class PushSetupActivity extends Activity {

	private UINavigationBar navigation;
	private LinearLayout layout_begin, layout_end;
	/**
	 * dialogDown is built once in onCreate, while dialogUp is rebuilt for each upload; handler
	 * cases 2 and 3 dismiss it, so they are only posted after an upload has started.
	 */
	private Dialog dialogDown,dialogUp;
	/**
	 * Written by the download thread before it posts message 1 and read only in handler case 1, so
	 * the handler sees the finished response.
	 */
	private String jsonString = "";
	private String pushtoken = "";
	private boolean isPushopen,isTimeopen;
	private SwitchButton pushSwitch, timeSwitch;
	private TextView textBegin, textEnd;
	private Profile profile;

	/**
	 * Created while the activity is constructed on the main thread, so this no-argument Handler
	 * runs handleMessage there and may touch views that the worker threads must not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialogDown.dismiss();
				Toast.makeText(PushSetupActivity.this,
						getResources().getString(R.string.push_download_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dialogDown.dismiss();
				PushConfig config = JSONHelper.parseDownLoadConfig(jsonString);
				// A null config means the response could not be parsed; the views keep whatever
				// they showed before.
				if (config == null) {
					Toast.makeText(PushSetupActivity.this,
							getResources().getString(R.string.push_download_fail),
						Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PushSetupActivity.this,
							getResources().getString(R.string.push_download_success),
						Toast.LENGTH_SHORT).show();
					textBegin.setText(config.getBsleeptime());
					textEnd.setText(config.getEsleeptime());
					pushSwitch.setChecked(config.getPushenable());
					timeSwitch.setChecked(config.getSleepenable());
					// Visibility is synced directly here instead of relying on the switch's change
					// listener.
					if(timeSwitch.isChecked()){
						layout_begin.setVisibility(View.VISIBLE);
						layout_end.setVisibility(View.VISIBLE);
					}else{
						layout_begin.setVisibility(View.GONE);
						layout_end.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				dialogUp.dismiss();
				Toast.makeText(PushSetupActivity.this,
						getResources().getString(R.string.push_upload_success),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				dialogUp.dismiss();
				Toast.makeText(PushSetupActivity.this,
						getResources().getString(R.string.push_upload_fail),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pushsetup);

		navigation = (UINavigationBar) findViewById(R.id.navigation_activity_pushsetup);
		navigation.getBtn_left().setOnClickListener(navigationClick);
		navigation.getBtn_right().setOnClickListener(navigationClick);

		profile = Profile.getInstance(this);

		layout_begin = (LinearLayout) findViewById(R.id.layout_begin_time);
		layout_end = (LinearLayout) findViewById(R.id.layout_end_time);
		dialogDown = createDialog(true);

		pushSwitch = (SwitchButton) findViewById(R.id.switchbutton_open_activity_pushsetup);
		timeSwitch = (SwitchButton) findViewById(R.id.switchbutton_time_activity_pushsetup);
		textBegin = (TextView) findViewById(R.id.tvbegin_activity_pushsetup);
		textEnd = (TextView) findViewById(R.id.tvend_activity_pushsetup);

		layout_begin.setOnClickListener(onClick);
		layout_end.setOnClickListener(onClick);

		// Copied into a final local so the anonymous thread below can capture it.
		final String pushtoken = profile.getRegistrationId();
		// With no token nothing is downloaded and the views keep their layout defaults.
		if (!Constants.token.equals("")) {
			dialogDown.show();
			new Thread() {
				public void run() {
					jsonString = HttpCenter.downLoadConfig(pushtoken, Constants.token);
					Log.e("jsonString", jsonString);
					// An empty string is the download's failure signal and maps to message 0.
					if (jsonString.equals("")) {
						handler.sendEmptyMessage(0);
					} else{
							handler.sendEmptyMessage(1);
					}
				};
			}.start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.sync_login_first),
					Toast.LENGTH_SHORT).show();
		}

		// The download thread may already be running here, but its result is handled only after
		// onCreate returns, and handler case 1 also sets the layout visibility itself.
		timeSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							layout_begin.setVisibility(View.VISIBLE);
							layout_end.setVisibility(View.VISIBLE);
						} else {
							layout_begin.setVisibility(View.GONE);
							layout_end.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Builds a loading dialog from remind_dialog; isDown picks the downloading text (true) or the
	 * uploading text (false).
	 */
	private Dialog createDialog(boolean isDown) {
		View view = LayoutInflater.from(this).inflate(R.layout.remind_dialog,
				null);
		TextView textView = (TextView) view.findViewById(R.id.text_remind_dialog);
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.dialog_layout);
		if (isDown) {
			textView.setText(getResources().getString(R.string.config_downloading));
		} else {
			textView.setText(getResources().getString(R.string.config_uploading));
		}
		final Dialog dialog = new Dialog(this, R.style.loading_dialog);
		dialog.setContentView(layout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		
		return dialog;
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_begin_time:
				// The parsed values seed the picker, with index 0 as the hour and index 1 as the
				// minute.
				int[] btime = TimeUtil.parseFromText(textBegin.getText().toString());
				TimePickerDialog time1 = new TimePickerDialog(PushSetupActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// Zero-pads both parts, so 7:05 becomes "07:05:00", matching the
								// HH:mm:ss text the views hold.
								String hourStr = String.valueOf(hourOfDay);
								if (hourOfDay<10) {
									hourStr = "0" + hourStr;
								}
								String minuteStr = String.valueOf(minute);
								if (minute<10) {
									minuteStr = "0" + minuteStr;
								}
								String begintime = hourStr+":"+minuteStr+":00";
								String endtime = textEnd.getText().toString();
								// An end of "00:00:00" is compared as 23:59:59, so a begin time
								// can still be chosen while the end shows midnight; textEnd itself
								// is not changed.
								if(endtime.equals("00:00:00")){
									endtime = "23:59:59";
								}
								// The new begin time is kept only when compareTimeWithS(begin,
								// end) returns true; otherwise the old text stays and a toast
								// explains why.
								boolean isOK = TimeUtil.compareTimeWithS(begintime,endtime);
								if(isOK){
									textBegin.setText(begintime);
								}else{
									Toast.makeText(PushSetupActivity.this, getResources().getString(R.string.start_before_end), Toast.LENGTH_SHORT).show();
								}
							}
						}, btime[0], btime[1], true);
				time1.show();

				break;

			case R.id.layout_end_time:
				int[] etime = TimeUtil.parseFromText(textEnd.getText().toString());
				TimePickerDialog time2 = new TimePickerDialog(PushSetupActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								String hourStr = String.valueOf(hourOfDay);
								if (hourOfDay<10) {
									hourStr = "0" + hourStr;
								}
								String minuteStr = String.valueOf(minute);
								if (minute<10) {
									minuteStr = "0" + minuteStr;
								}
								String endtime = hourStr+":"+minuteStr+":00";
								// Unlike the begin picker, there is no midnight substitution here,
								// so the end is checked against the begin text exactly as shown.
								boolean isOK = TimeUtil.compareTimeWithS(textBegin.getText().toString(),endtime);
								if(isOK){
									textEnd.setText(endtime);
								}else{
									Toast.makeText(PushSetupActivity.this, getResources().getString(R.string.end_after_start), Toast.LENGTH_SHORT).show();
								}
							}
						}, etime[0], etime[1], true);
				time2.show();
				break;

			default:
				break;
			}
		}
	};

	//监听左右键
	private View.OnClickListener navigationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The navigation buttons carry numeric tags: 1 closes the screen and 2 uploads the
			// settings.
			int tag = Integer.valueOf(v.getTag().toString());
			switch (tag) {
			case 1:
				finish();
				break;

			case 2:
				// 判断token是否存在,在进行下面的操作
				if (Constants.token.equals("")) {
					Toast.makeText(PushSetupActivity.this,
							getResources().getString(R.string.sync_login_first),
							Toast.LENGTH_SHORT).show();
				} else {
					dialogUp = createDialog(false);
					dialogUp.show();
					String temp_bsleeptime = textBegin.getText().toString();
					String temp_esleeptime = textEnd.getText().toString();
					// Times are converted with transUTCHour before upload, while the download path
					// shows the received values unconverted.
					final String bsleeptime = TimeUtil.transUTCHour(temp_bsleeptime);
					final String esleeptime = TimeUtil.transUTCHour(temp_esleeptime);
					final boolean pushenable = pushSwitch.isChecked();
					final boolean sleepenable = timeSwitch.isChecked();

					final PushConfig config = new PushConfig();
					config.setBsleeptime(bsleeptime);
					config.setEsleeptime(esleeptime);
					config.setPushenable(pushenable);
					config.setSleepenable(sleepenable);

					// The registration id is read again at upload time rather than reusing the one
					// read in onCreate.
					final String pushtoken = profile.getRegistrationId();
					new Thread() {
						public void run() {
							int state = HttpCenter.upLoadConfig(pushtoken,
									Constants.token, config);
							// An upload state of 0 means success; any other value is reported as a
							// failure.
							if (state == 0) {
								handler.sendEmptyMessage(2);
							} else {
								handler.sendEmptyMessage(3);
							}
						};
					}.start();
				}
				break;
			}
		}
	};



}
