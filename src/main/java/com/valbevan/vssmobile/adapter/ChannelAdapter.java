/*
 * Adapts an int array, with one entry per channel, to list rows that show a channel label and an
 * open or closed video status. Each getView inflates a new row rather than reusing convertView.
 */
package com.valbevan.vssmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valbevan.vssviewer.R;

public class ChannelAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * This is a per-channel flag: 1 selects the open-video string, and any other value selects the
	 * closed-video string.
	 */
	private int[] channelVideo;

	public ChannelAdapter(Context context, int[] channelVideo) {
		this.context = context;
		this.channelVideo = channelVideo;
	}

	@Override
	public int getCount() {
		return channelVideo.length;
	}

	@Override
	public Object getItem(int position) {
		return channelVideo[position];
	}

	@Override
	public long getItemId(int position) {
		// The ids are the row positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_channelvideo, null);
		TextView tv_channel = (TextView)view.findViewById(R.id.channel_item_channelvideo);
		TextView tv_status = (TextView)view.findViewById(R.id.open_close_item_channelvideo);
		
		// Channels are numbered from 1, so position 0 shows the home_chn string followed by 1.
		tv_channel.setText(context.getResources().getString(R.string.home_chn) + (position+1));
		if (channelVideo[position] == 1) {
			tv_status.setText(context.getResources().getString(R.string.alarmPush_alarm_openVideo));
		} else {
			tv_status.setText(context.getResources().getString(R.string.alarmPush_alarm_closeVideo));
		}
		return view;
	}
	
	

}
