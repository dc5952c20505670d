/*
 * Shows a list of alarm events, each a map of string fields, as rows with a message, an optional
 * thumbnail and share, hide and delete buttons. getView turns the numeric alarm type into a
 * localised message. It loads the event's last media image from a local thumbnail cache, or
 * downloads it from S3 in an AsyncTask and caches it. Delete runs DynamoDBManager.deleteItem in
 * the background, then removes the matching map from the list and refreshes the adapter on the UI
 * thread. The list is changed in place, so the caller's list shrinks too.
 */
package com.valbevan.vssmobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.s3.DynamoDBManager;
import com.valbevan.vssmobile.s3.S3;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each map holds the keys read here: devicesn, alarmtime, alarmtype, medianum, mediakey and
	 * mediaext.
	 */
	private List<Map<String, String>> listMap;
	
	public EventAdapter(Context context, List<Map<String, String>> listMap) {
		this.context = context;
		this.listMap = listMap;
	}

	@Override
	public int getCount() {
		return listMap.size();
	}

	@Override
	public Object getItem(int position) {
		return listMap.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, String> data = listMap.get(position);
		// A new row is inflated on every call, and the passed convertView is replaced rather than
		// reused.
		convertView = LayoutInflater.from(context).inflate(R.layout.message_item_layout, null);
		
		TextView textView = (TextView)convertView.findViewById(R.id.msgtext_message_item_layout);
		Button btnShare = (Button)convertView.findViewById(R.id.share_message_item_layout);
		Button btnHide = (Button)convertView.findViewById(R.id.hide_message_item_layout);
		Button btnDelete = (Button)convertView.findViewById(R.id.delete_message_item_layout);
		
		// shared tag identifying the event this row's buttons act on
		Map<String,String> tag = new HashMap<String, String>();
		// Device serial and alarm time together pick out the event to delete. The position is
		// stored as well.
		tag.put("devicesn", data.get("devicesn"));
		tag.put("alarmtime", data.get("alarmtime"));
		tag.put("position", String.valueOf(position));
		
		btnShare.setTag(tag);
		btnHide.setTag(tag);
		btnDelete.setTag(tag);
		
		btnShare.setOnClickListener(onClick);
		btnHide.setOnClickListener(onClick);
		btnDelete.setOnClickListener(onClick);
		
		// Integer.valueOf parses decimal, so type 0x0101 arrives as the string "257". A missing or
		// non-numeric value throws NumberFormatException. Types not listed below keep the text
		// from the layout.
		int alarmtype = Integer.valueOf(data.get("alarmtype"));
		
		switch (alarmtype) {
		case 0:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0000));
			break;

		case 1:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0001));
			break;
			
		case 0x0101:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0101));
			break;
			
		case 0x0102:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0102));
			break;
			
		case 0x0103:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0103));
			break;
			
		case 0x0104:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0104));
			break;
			
		case 0x0105:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0105));
			break;
			
		case 0x0106:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0106));
			break;
			
		case 0x0107:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0107));
			break;
			
		case 0x0201:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0201));
			break;
			
		case 0x0301:
			textView.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0301));
			break;
			

		default:
			break;
		}
		
		final ImageView iv = (ImageView)convertView.findViewById(R.id.iv_message_item_layout);
		
		// medianum counts the media items. Zero leaves the image view as the layout set it.
		int num = Integer.valueOf(data.get("medianum"));
		if (num != 0) {
			// The last item's key is mediakey, then an underscore, then medianum minus 1. For
			// example, mediakey "a:b" with medianum 3 gives "a:b_2", which is downloaded as
			// "a:b_2" plus mediaext and cached as "a_b_2.png".
			final String pic = data.get("mediakey")+"_"+(num-1);
			final String pic_internet = pic + data.get("mediaext");
			final String pic_local = pic.replace(":", "_") + ".png";
			String path = ThumbnailsManager.getThumbnailpath(pic_local);
			File file = new File(path);
			if (file.exists()) {
				// On a cache hit the file is decoded synchronously on the UI thread.
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				iv.setImageBitmap(bitmap);
				iv.setVisibility(View.VISIBLE);
			} else {
				// not cached locally: download the thumbnail and cache it
				new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bitmap = null;
						// This runs on a worker thread. Any exception is printed and yields null.
						try {
							bitmap = S3.getDataForObject(pic_internet);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return bitmap;
					}
					
					@Override
					protected void onPostExecute(Bitmap result) {
						// onPostExecute runs on the UI thread, so the view can be updated here.
						// The image is saved under the local name so that the next getView finds
						// it in the cache. A null result leaves the row unchanged.
						if (result != null) {
							iv.setImageBitmap(result);
							iv.setVisibility(View.VISIBLE);
							ThumbnailsManager.saveThumbnails(result, pic_local);
						}
					}
				}.execute();
			}
			
		}
		
		
		return convertView;
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every button in a row carries the map set in getView.
			Map<String,String> tag =(Map<String, String>) v.getTag();
			switch (v.getId()) {
			case R.id.delete_message_item_layout:
				final String devicesn = tag.get("devicesn");
				final String alarmtime = tag.get("alarmtime");
				// Deletion is remote first. The local row is dropped only after doInBackground
				// returns.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						DynamoDBManager.deleteItem(alarmtime, devicesn);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// After the toast, the loop removes the first map whose devicesn and
						// alarmtime both match, matching by those fields rather than by the stored
						// position. notifyDataSetChanged then redraws the list from the shortened
						// data.
						Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
						for (int i = 0; i < listMap.size(); i++) {
							if (devicesn.equals(listMap.get(i).get("devicesn")) && alarmtime.equals(listMap.get(i).get("alarmtime"))) {
								listMap.remove(i);
								break;
							}
						}
						notifyDataSetChanged();
					}
					
				}.execute();
				
				
				break;

			default:
				break;
			}
			
		}
	};


}
