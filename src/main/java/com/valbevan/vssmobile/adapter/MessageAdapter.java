/*
 * Shows locally stored alarm messages, each a map of string fields, as list rows with a time,
 * device and channel caption, a text picked by alarm type, and an optional thumbnail. getView
 * splits the "mediakey" field to build the caption and the picture names. A thumbnail is read from
 * the local thumbnail cache if the file exists; otherwise it is fetched in the background through
 * S3.getDataForObject and then saved to the cache. The delete listener works on the same list the
 * adapter displays: it deletes the database row, drops the entry, broadcasts "has no message" once
 * the list is empty, and redraws.
 */
package com.valbevan.vssmobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevan.vssmobile.db.MessageDBManager;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.s3.S3;
import com.valbevan.vssmobile.utils.TimeUtil;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {

    /**
     * The caller's list object itself, so removals made by the delete listener also change it;
     * each map needs "_id", "mediakey" and "num", plus "extend" when num is non-zero.
     */
    private List<Map<String,String>> msg;
    private Context context;
    /**
     * One listener serves every row's delete button; the row index comes from the tag getView puts
     * on the button.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer position set in getView; converting it to a string and
            // parsing it back recovers the index.
            int position = Integer.valueOf(v.getTag().toString());
            switch (v.getId()) {
                case R.id.delete_message_item_layout:
                    // "_id" is the database key, so the stored message is removed first and the
                    // in-memory entry second.
                    int id = Integer.valueOf(msg.get(position).get("_id"));
                    MessageDBManager mdb = MessageDBManager.getInstance(context);
                    mdb.deleteMsg(id);
                    // remove(int) removes by index and shifts every later row down by one.
                    msg.remove(position);
                    // Deleting the last message sends a broadcast with the action "has no message"
                    // so receivers elsewhere can react to the empty list.
                    if(msg.size() == 0){
                        Intent intent = new Intent();
                        intent.setAction("has no message");
                        context.sendBroadcast(intent);
                    }
                    // Redrawing reruns getView, so every remaining delete button gets its new
                    // position as its tag.
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    public MessageAdapter(List<Map<String,String>> msg,Context context) {
        this.msg = msg;
        this.context = context;
    }

    @Override
    public int getCount() {
        return msg.size();
    }

    @Override
    public Object getItem(int position) {
        return msg.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String,String> map = msg.get(position);
        // Each call inflates a fresh row, so no image or text carries over from an earlier row.
        View view = LayoutInflater.from(context).inflate(
                R.layout.message_item_layout, null);

        TextView text = (TextView) view
                .findViewById(R.id.msgtext_message_item_layout);
        TextView text_time = (TextView) view
                .findViewById(R.id.time_message_item_layout);
        final ImageView iv = (ImageView) view
                .findViewById(R.id.iv_message_item_layout);
        LinearLayout delete = (LinearLayout) view
                .findViewById(R.id.delete_message_item_layout);
        // Lets the shared listener know which entry this button deletes.
        delete.setTag(position);
        delete.setOnClickListener(onClick);

        // mediakey: device_channel_alarmtype_time
        String mediakey = map.get("mediakey");
        String[] content = mediakey.split("_");
        int chn = Integer.valueOf(content[1]);
        // The channel is stored zero-based and shown one-based: a key part of "2" displays as
        // channel 3.
        int chnno = chn + 1;

        String curZoneTime = TimeUtil.transTime(content[3]);//转换UTC时间
        text_time.setText(curZoneTime + " "+ context.getResources().getString(R.string.message_item_from) + " "
                + content[0] + " " + context.getResources().getString(R.string.home_chn) + " " + chnno);
        // The type is parsed as decimal, so the key must hold the decimal value of a case label,
        // e.g. "257" matches 0x0101; a type with no case leaves the text as the layout set it.
        int at = Integer.valueOf(content[2]);
        switch (at) {
            case 0x0000:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0000));
                break;
            case 0x0001:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0001));
                break;
            case 0x0101:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0101));
                break;
            case 0x0102:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0102));
                break;
            case 0x0103:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0103));
                break;
            case 0x0104:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0104));
                break;
            case 0x0105:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0105));
                break;
            case 0x0106:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0106));
                break;
            case 0x0107:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0107));
                break;
            case 0x0201:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0201));
                break;
            case 0x0300:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0300));
                break;
            case 0x0301:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0301));
                break;
            case 0x0302:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0302));
                break;
            case 0x0303:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0303));
                break;
            case 0x0304:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0304));
                break;
            case 0x0305:
                text.setText(context.getResources().getString(R.string.alarmPush_alarm_0x0305));
                break;
        }

        int num = Integer.valueOf(map.get("num"));
        // A count of zero means no picture, and the image view keeps its layout state.
        if (num != 0) {
            // The last media item has index num - 1: key K with num 3 gives "K_2".
            String pic = map.get("mediakey") + "_" + (num - 1);
            final String url = pic + map.get("extend");
            // Colons become underscores for the cache file name, e.g. "a:b_2" becomes "a_b_2.png".
            final String pic_local = pic.replace(":", "_") +".png";
            String path = ThumbnailsManager.getThumbnailpath(pic_local);
            File file = new File(path);
            // A cache hit is decoded right here on the calling thread.
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
            }else{
                // The fetch runs off the UI thread; iv, url and pic_local are final so the task
                // can still use them after getView returns.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        try {
                            bitmap = S3.getDataForObject(url);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // Only a fetched picture is shown and cached, so a later getView for this
                        // row finds the file and needs no fetch.
                        if (result != null) {
                            iv.setImageBitmap(result);
                            iv.setVisibility(View.VISIBLE);
                            ThumbnailsManager.saveThumbnails(result,pic_local);
                        }
                    }
                }.execute();
            }
        }
        return view;
    }
}
