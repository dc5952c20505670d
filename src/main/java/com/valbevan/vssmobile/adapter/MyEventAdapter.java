/*
 * Lists alarm events, given as Event objects, with the same row layout, caption and alarm-type
 * text as the message list, and loads thumbnails through one shared ImageDownloader. Each row's
 * delete, hide and share buttons share one listener and carry a tag map with the device serial,
 * alarm time, position and local thumbnail name. A delete calls DynamoDBManager.deleteItem on a
 * background thread, then on the UI thread shows a toast, removes the matching event, redraws, and
 * deletes the cached thumbnail file. When a download finishes, the callback looks up the target
 * image in the ListView by its url tag.
 */
package com.valbevan.vssmobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.entity.Event;
import com.valbevan.vssmobile.media.ImageDownloader;
import com.valbevan.vssmobile.media.OnImageDownload;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.s3.DynamoDBManager;
import com.valbevan.vssmobile.utils.TimeUtil;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyEventAdapter extends BaseAdapter {

	private Context context;
	private List<Event> listEvent;
	/**
	 * One downloader serves every row of this adapter.
	 */
	private ImageDownloader imageLoader;
	/**
	 * Must be the ListView that shows this adapter, since the download callback searches it for
	 * the row image.
	 */
	private ListView lv;

	/**
	 * Shared by the three buttons of every row; only the delete button's id has an action here.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The map is the one getView builds and sets on each button.
			Map<String, String> tag = (Map<String, String>) v.getTag();
			switch (v.getId()) {
			case R.id.delete_message_item_layout:
				final String devicesn = tag.get("devicesn");
				final String alarmtime = tag.get("alarmtime");
					final String pic_local = tag.get("pic_local");
					// The remote delete runs in the background; the list and the file change in
					// onPostExecute, on the UI thread, after deleteItem returns.
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... params) {
							DynamoDBManager.deleteItem(alarmtime,devicesn);
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							Toast.makeText(context, "删除成功",
									Toast.LENGTH_SHORT).show();
							// Matching on device serial and alarm time rather than the tagged
							// position finds the event even if rows moved since this one was
							// drawn; only the first match is removed.
							for(int i=0;i<listEvent.size();i++){
								if(devicesn.equals(listEvent.get(i).getDevicesn())&&alarmtime.equals(listEvent.get(i).getAlarmtime())){
									listEvent.remove(i);
									break;
								}
							}
							notifyDataSetChanged();
							// Removing the cached thumbnail keeps its file from outliving the
							// deleted event.
							String path = ThumbnailsManager.getThumbnailpath(pic_local);
							File file = new File(path);
							if(file.exists()){
								file.delete();
							}
						}
					}.execute();
				break;

			default:
				break;
			}
		}
	};

	public MyEventAdapter(Context context, List<Event> listEvent, ListView lv) {
		this.context = context;
		this.listEvent = listEvent;
		this.lv = lv;
		imageLoader = new ImageDownloader();
	}

	@Override
	public int getCount() {
		return listEvent.size();
	}

	@Override
	public Object getItem(int position) {
		return listEvent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		Event event = listEvent.get(position);
		
		View view = LayoutInflater.from(context).inflate(
				R.layout.message_item_layout, null);
		// The holder is created per call and never stored on the view; it only groups the lookups.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.textView = (TextView) view
				.findViewById(R.id.msgtext_message_item_layout);
		viewHolder.delete = (LinearLayout) view
				.findViewById(R.id.delete_message_item_layout);
		viewHolder.hide = (LinearLayout) view
				.findViewById(R.id.hide_message_item_layout);
		viewHolder.share = (LinearLayout) view
				.findViewById(R.id.share_message_item_layout);
		viewHolder.iv = (ImageView) view
				.findViewById(R.id.iv_message_item_layout);
		viewHolder.tv_time = (TextView) view
				.findViewById(R.id.time_message_item_layout);

		String alarm_time = event.getAlarmtime();
		int chn = Integer.valueOf(event.getChannel());
		// Zero-based channel shown one-based, so "0" displays as channel 1.
		int chnno = chn + 1;
		String curZoneTime = TimeUtil.transTime(alarm_time);
		viewHolder.tv_time.setText(curZoneTime + " "+ context.getResources().getString(R.string.message_item_from) + " "
                 + event.getDevicesn() + " " + context.getResources().getString(R.string.home_chn) + " " + chnno);
		
		String alarm_type = event.getAlarmtype();
		// Parsed as decimal, so "769" selects the 0x0301 case; a type with no case leaves the text
		// as the layout set it.
		int at = Integer.valueOf(alarm_type);

		switch (at) {
		case 0x0000:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0000));
			break;
		case 0x0001:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0001));
			break;
		case 0x0101:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0101));
			break;
		case 0x0102:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0102));
			break;
		case 0x0103:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0103));
			break;
		case 0x0104:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0104));
			break;
		case 0x0105:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0105));
			break;
		case 0x0106:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0106));
			break;
		case 0x0107:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0107));
			break;
		case 0x0201:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0201));
			break;
		case 0x0300:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0300));
			break;
		case 0x0301:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0301));
			break;
		case 0x0302:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0302));
			break;
		case 0x0303:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0303));
			break;
		case 0x0304:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0304));
			break;
		case 0x0305:
			viewHolder.textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0305));
			break;
		}

		int num = Integer.valueOf(event.getMedianum());

		// The name is built before the count is checked, so num 0 gives a "_-1" suffix, but no
		// download then uses it.
		String pic = event.getMediakey() + "_" + (num - 1);

		final String url = pic + event.getMediaext();
		
		// Same cache naming as the message list: colons become underscores and ".png" is added.
		final String pic_local = pic.replace(":", "_")+".png";
		// The url tag is what the download callback searches the ListView for.
		viewHolder.iv.setTag(url);
		
		//删除数据
		Map<String, String> tag = new HashMap<String, String>();
		tag.put("devicesn", event.getDevicesn());
		tag.put("alarmtime", event.getAlarmtime());
		// Stored for the row, though the delete listener matches by serial and time instead.
		tag.put("position", String.valueOf(position));
		tag.put("pic_local", pic_local);
		viewHolder.delete.setTag(tag);
		viewHolder.hide.setTag(tag);
		viewHolder.share.setTag(tag);

		viewHolder.delete.setOnClickListener(onClick);
		viewHolder.hide.setOnClickListener(onClick);
		viewHolder.share.setOnClickListener(onClick);
		
			if (num != 0) {
				System.out.println("num!=0==>" + position);
				// The downloader gets the url, the image view and the cache name, and reports back
				// through onDownloadSucc.
				imageLoader.imageDownload(url, viewHolder.iv,pic_local,new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url,
							ImageView imageView) {
						// look the view up by its url tag, it may have been recycled meanwhile
						ImageView iv = (ImageView) lv.findViewWithTag(c_url);
						// iv is null when no visible view carries this url tag any more, and then
						// the bitmap is dropped.
						if (bitmap != null && iv != null) {
							iv.setImageBitmap(bitmap);
							// Clearing the tag means a later callback for the same url will not
							// find this view again.
							iv.setTag("");
							iv.setVisibility(View.VISIBLE);
						}
					}
				});
					}

			return view;
				}
	
	private class ViewHolder {
		TextView textView;
		LinearLayout delete;
		LinearLayout hide;
		LinearLayout share;
		ImageView iv;
		TextView tv_time;
	}

}
