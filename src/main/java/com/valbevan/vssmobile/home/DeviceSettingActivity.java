/*
 * Builds a device settings screen from a DeviceInfo that the launching Intent carries under the
 * "SettingDeviceInfo" key, then fills a ListView with a fixed set of twelve rows. Each row is
 * inflated by position: section headers, two channel pickers, one stream picker and several on/off
 * pickers, each backed by one of the inner spinner adapters. The channel adapter reads m_devInfo
 * each time it is asked for its count, so the field is assigned in onCreate before any adapter is
 * attached. Both navigation bar buttons share one listener type, which tells them apart by their
 * view tag.
 */
package com.valbevan.vssmobile.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssviewer.R;

public class DeviceSettingActivity extends Activity {
    
    private UINavigationBar m_navigationBar = null;
    private ListView m_listView = null;
    /**
     * Set once in onCreate from the Intent extras; SpinnerAdapter reads its channel count from
     * here.
     */
    private DeviceInfo m_devInfo = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_devicesetting);
        
        // The Intent must carry extras holding a DeviceInfo under this key: getExtras() returns
        // null when there are no extras, and the cast throws if the value has another type.
        this.m_devInfo = (DeviceInfo)getIntent().getExtras().get("SettingDeviceInfo");
        this.m_navigationBar = (UINavigationBar)findViewById(R.id.navigation_devicesetting);
        this.m_listView = (ListView)findViewById(R.id.home_setting_listview);
        
        // Each button gets its own listener instance, but the class is stateless, so the outcome
        // depends only on the clicked view's tag.
        this.m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
        this.m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());
        
        // Attaching the adapter makes the ListView call getView for the visible rows, which in
        // turn builds the spinner adapters and reads m_devInfo.
        this.m_listView.setAdapter(new ListAdapter());
    }
    
    /**
     * Serves a fixed list of twelve rows whose content is chosen only by position: 0, 4 and 6 are
     * section headers, 1 and 7 channel pickers, 2 the stream picker, 3 audio, 5 push, and 8 to 11
     * alarm switches. getItem and getItemId return constants, so rows can be told apart only by
     * their position.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every position from 0 to 11 reassigns contentView, so a recycled convertView is
            // never returned; a fresh inflate per call keeps a row from reusing a view built from
            // another row's layout.
            View contentView = convertView;
            
            switch (position) {
            case 0:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_section_cell, null);
                
                TextView sec1_text = (TextView)contentView.findViewById(R.id.deviceset_section_text);
                sec1_text.setText(R.string.deviceset_section1);
                break;
                
            case 1:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_channel_cell, null);
                Spinner channel_spinner = (Spinner)contentView.findViewById(R.id.deviceset_channels_spinner);
                channel_spinner.setAdapter(new SpinnerAdapter());
                break;
                
            case 2:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_stream_cell, null);
                Spinner stream_spinner = (Spinner)contentView.findViewById(R.id.deviceset_stream_spinner);
                stream_spinner.setAdapter(new StreamSpinnerAdapter());
                break;
                
            case 3:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_audio_cell, null);
                Spinner audio_spinner = (Spinner)contentView.findViewById(R.id.deviceset_audio_spinner);
                audio_spinner.setAdapter(new SwitchSpinnerAdapter());
                break;
                
            case 4:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_section_cell, null);
                
                TextView sec2_text = (TextView)contentView.findViewById(R.id.deviceset_section_text);
                sec2_text.setText(R.string.deviceset_section2);
                break;
                
            case 5:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_push_cell, null);
                Spinner push_spinner = (Spinner)contentView.findViewById(R.id.deviceset_push_spinner);
                push_spinner.setAdapter(new SwitchSpinnerAdapter());
                break;
                
            case 6:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_section_cell, null);
                
                TextView sec3_text = (TextView)contentView.findViewById(R.id.deviceset_section_text);
                sec3_text.setText(R.string.deviceset_section3);
                break;
                
            case 7:
                // Reuses the same channel cell layout and spinner id as row 1 with its own
                // SpinnerAdapter, so both channel pickers offer the same range of channels.
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_channel_cell, null);
                Spinner alarmchannel_spinner = (Spinner)contentView.findViewById(R.id.deviceset_channels_spinner);
                alarmchannel_spinner.setAdapter(new SpinnerAdapter());
                break;
                
            case 8:
                // Rows 8 to 11 share the alarm cell layout and differ only in the label string
                // they set; each gets a separate on/off adapter.
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_alarm_cell, null);
                TextView al1_text = (TextView)contentView.findViewById(R.id.deviceset_alarm_text);
                al1_text.setText(R.string.deviceset_alarm1);
                Spinner al1_spinner = (Spinner)contentView.findViewById(R.id.deviceset_alarm_spinner);
                al1_spinner.setAdapter(new SwitchSpinnerAdapter());
                break;
                
            case 9:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_alarm_cell, null);
                TextView al2_text = (TextView)contentView.findViewById(R.id.deviceset_alarm_text);
                al2_text.setText(R.string.deviceset_alarm2);
                Spinner al2_spinner = (Spinner)contentView.findViewById(R.id.deviceset_alarm_spinner);
                al2_spinner.setAdapter(new SwitchSpinnerAdapter());
                break;
                
            case 10:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_alarm_cell, null);
                TextView al3_text = (TextView)contentView.findViewById(R.id.deviceset_alarm_text);
                al3_text.setText(R.string.deviceset_alarm3);
                Spinner al3_spinner = (Spinner)contentView.findViewById(R.id.deviceset_alarm_spinner);
                al3_spinner.setAdapter(new SwitchSpinnerAdapter());
                break;
                
            case 11:
                contentView = LayoutInflater.from(DeviceSettingActivity.this).inflate(R.layout.layout_deviceset_alarm_cell, null);
                TextView al4_text = (TextView)contentView.findViewById(R.id.deviceset_alarm_text);
                al4_text.setText(R.string.deviceset_alarm4);
                Spinner al4_spinner = (Spinner)contentView.findViewById(R.id.deviceset_alarm_spinner);
                al4_spinner.setAdapter(new SwitchSpinnerAdapter());
                break;
            }
            
            return contentView;
        }
    }
    
    private class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The navigation buttons are told apart by their tag; tag 1 closes the screen
            switch (Integer.parseInt(v.getTag().toString())) {
            case 1:
                DeviceSettingActivity.this.finish();
                break;
            }
        }
    }
    
    /**
     * Offers one entry per device channel, labelled from 1 upward. For example, a channel number
     * string of "4" gives a count of 4 and the labels "1", "2", "3" and "4".
     */
    private class SpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is parsed from a string each time the spinner asks, so a non-numeric value
            // throws NumberFormatException at display time, not in onCreate.
            return Integer.parseInt(DeviceSettingActivity.this.m_devInfo.getnChnNum());
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // A new cell is inflated on every call, ignoring convertView, so dropdown rows are not
            // recycled.
            View contentView = LayoutInflater.from
                (DeviceSettingActivity.this).inflate(R.layout.layout_spinner_cell, null);
            
            if (null != contentView) {
                TextView textView = (TextView)contentView.findViewById(R.id.spinner_cell_text);
                // Position is 0-based, so adding 1 makes the first channel read "1"; concatenating
                // with "" turns the number into text.
                textView.setText((position + 1) + "");
            }
            return contentView;
        }
    }
    
    /**
     * Always offers two entries: position 0 shows the main stream label and every other position
     * the sub stream label.
     */
    private class StreamSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View contentView = LayoutInflater.from
                (DeviceSettingActivity.this).inflate(R.layout.layout_spinner_cell, null);
            
            if (null != contentView) {
                TextView textView = (TextView)contentView.findViewById(R.id.spinner_cell_text);
                
                // Any position other than 0 gets the sub stream label, which with a count of 2
                // means only position 1.
                if (position == 0) {
                    textView.setText(R.string.deviceset_mainstream);
                }
                else {
                    textView.setText(R.string.deviceset_substream);
                }
            }
            return contentView;
        }
    }
    
    /**
     * Shared two-entry switch used by the audio, push and four alarm rows. Position 0 means on and
     * position 1 means off; since getItem returns 0 for both, the selected position is the only
     * way to tell the choice.
     */
    private class SwitchSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View contentView = LayoutInflater.from
                (DeviceSettingActivity.this).inflate(R.layout.layout_spinner_cell, null);
            
            if (null != contentView) {
                TextView textView = (TextView)contentView.findViewById(R.id.spinner_cell_text);
                
                // The order fixes the meaning: a selection index of 0 is on, so changing this
                // branch would flip every switch row built from this adapter.
                if (position == 0) {
                    textView.setText(R.string.deviceset_on);
                }
                else {
                    textView.setText(R.string.deviceset_off);
                }
            }
            return contentView;
        }
    }
    
}
