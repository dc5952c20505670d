/*
 * Lets the user pick a stored device, one of its channels, a day and a start/end time, then
 * searches that device for recorded video files in the range, lists them, and opens a player for a
 * tapped file. The search runs on a background thread that asks Zlvss to search, then waits for
 * the listener callback devManager_didReceivedVideoFileResult to replace m_list and raise
 * m_isRevFile. searchHandler then closes the progress dialog and shows either the results or an
 * alert. Both spinners put a prompt row at position 0, so a stored selection index is the position
 * minus one, with -1 meaning nothing is chosen.
 */
package com.valbevan.vssmobile.playback;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valbevan.vssmobile.common.FLAlertView;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.DirInfo;
import com.valbevan.vssmobile.libzlvss.DevManagerListener;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssmobile.playview.BackPlayerActivity;
import com.valbevan.vssviewer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlaybackFragment extends Fragment implements DevManagerListener{
    /**
     * Shared Zlvss instance, assigned in onActivityCreated.
     */
    private Zlvss m_zlvss = null;
    /**
     * Kept only so SpinnerAdapter can pass it to getLayoutInflater.
     */
    private Bundle m_bundle = null;
    /**
     * Spinner positions minus one index into this list, both for the device spinner rows and for
     * the device handed to the search and the player.
     */
    List<DeviceInfo> m_devicesList = null;

    private View m_rootView = null;

    private TextView m_dayView = null;
    private TextView m_startTimeView = null;
    private TextView m_endTimeView = null;

    private Spinner m_deviceSpinner = null;
    /**
     * Index into m_devicesList of the chosen device, or -1 while the prompt row is selected.
     */
    private int m_selectedIndex = -1;

    private Spinner m_channelsSpinner = null;
    /**
     * Zero-based channel index; the channel number sent to the device is this plus one.
     */
    private int m_selectedChannelIndex = -1;

    SpinnerAdapter m_spinnerAdapter = null;

    private TextView m_searchView = null;

    private ListView m_listView = null;
    private  ListViewAdapter m_listViewAdapter = null;
    /**
     * Shown directly by ListViewAdapter; cleared on every new search or selection change, and
     * replaced whole by the result callback.
     */
    private List<DirInfo> m_list = null;

    ProgressDialog m_dialog = null;

    /**
     * m_month is 1-based, while DatePickerDialog works with 0-based months, so conversions happen
     * in both directions.
     */
    private int m_year = 0;
    private int m_month = 0;
    private int m_day = 0;

    /**
     * The default range covers the whole chosen day, 00:00:00 to 23:59:59.
     */
    private int m_start_hour = 0;
    private int m_start_minute = 0;
    private int m_start_second = 0;

    private int m_end_hour = 23;
    private int m_end_minute = 59;
    private  int m_end_second = 59;

    /**
     * m_search_state keeps the return value of the search call; a negative value makes
     * searchHandler show a failure alert.
     */
    private int m_login_state = 0;
    private int m_search_state = 0;
    /**
     * Written by the result callback and polled by the search thread, so volatile makes the write
     * visible to the poller.
     */
    private volatile boolean m_isRevFile = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_bundle = savedInstanceState;

        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this fragment for the search-result callback; m_zlvss is already set because
        // onActivityCreated runs before onStart.
        m_zlvss.setDevManagerListener(this);
        // Reloaded on each start so the spinners reflect the device list as it now stands.
        m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        m_zlvss = Zlvss.getInstance();

        OnSearchClickListener onSearchClickListener = new OnSearchClickListener();

        m_devicesList = DeviceInfoDBManager.getDeviceInfoList();
        m_list = new ArrayList<DirInfo>();

        Calendar calendar = Calendar.getInstance();
        m_year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based; stored 1-based, so March becomes 3.
        m_month = calendar.get(Calendar.MONTH) + 1;
        m_day = calendar.get(Calendar.DAY_OF_MONTH);

        m_rootView = getView();
        m_dayView = (TextView) m_rootView.findViewById(R.id.playback_search_day_text);
        m_startTimeView = (TextView) m_rootView.findViewById(R.id.playback_search_starttime_text);
        m_endTimeView = (TextView) m_rootView.findViewById(R.id.playback_search_endtime_text);
        m_deviceSpinner = (Spinner) m_rootView.findViewById(R.id.playback_search_device_spinner);
        m_channelsSpinner = (Spinner) m_rootView.findViewById(R.id.playback_search_channel_spinner);
        m_searchView = (TextView)m_rootView.findViewById(R.id.playback_search_btn_text);
        m_listView = (ListView)m_rootView.findViewById(R.id.playback_search_listview);

        m_dayView.setOnClickListener(onSearchClickListener);
        m_startTimeView.setOnClickListener(onSearchClickListener);
        m_endTimeView.setOnClickListener(onSearchClickListener);
        m_searchView.setOnClickListener(onSearchClickListener);

        m_deviceSpinner.setAdapter(new SpinnerAdapter(0));
        m_deviceSpinner.setOnItemSelectedListener(new OnSpinnerSelectListener(0));
        m_spinnerAdapter = new SpinnerAdapter(1);
        m_channelsSpinner.setAdapter(m_spinnerAdapter);
        m_channelsSpinner.setOnItemSelectedListener(new OnSpinnerSelectListener(1));

        // Shows the date with two-digit month and day, so month 3 prints as 03.
        m_dayView.setText(String.format("%d-%02d-%02d", m_year, m_month, m_day));

        initPlayBackListView();

    }

    private void initPlayBackListView() {
        m_listViewAdapter = new ListViewAdapter();
        m_listView.setAdapter(m_listViewAdapter);
        m_listView.setOnItemClickListener(new OnClickListItemListener());
        m_listViewAdapter.notifyDataSetChanged();
    }

    public void btnSearchClick() {
        // Position 0 is the prompt row in both spinners, so a real device and a real channel must
        // be chosen before searching.
        if ((m_deviceSpinner.getSelectedItemPosition() == 0) || (m_channelsSpinner.getSelectedItemPosition() == 0)) {
            //提示先选择设备和通道
            FLAlertView.showAlertDialog(getActivity(), R.string.alertMsg2);
            return;
        }

        // Clears the flag and the old results first so the wait loop below only ends on a result
        // from this search.
        m_isRevFile = false;
        m_list.clear();
        m_listViewAdapter.notifyDataSetChanged();

        // m_selectedIndex is at least 0 here because the device spinner is not on its prompt row.
        final DeviceInfo devInfo = m_devicesList.get(m_selectedIndex);
        // Spinner row 1 gives index 0, which becomes channel 1.
        final int channelNum = m_selectedChannelIndex + 1;

        // This dialog is dismissed in searchHandler once the wait below finishes.
        m_dialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.HUDTitle), getActivity().getResources().getString(R.string.HUDMsg2));
        new Thread() {
            public void run() {
                int devID = m_zlvss.devmanager_get_devID_fromDeviceInfo(devInfo);
                m_login_state = 1;

                if (m_login_state > 0) {
                    // The same day is passed for start and end, so the search never spans more
                    // than the chosen day.
                    m_search_state = m_zlvss.playback_searchVideoFile_devID(devID, channelNum, m_year, m_month, m_day, m_start_hour, m_start_minute, m_start_second, m_year, m_month, m_day, m_end_hour, m_end_minute, m_end_second);

                    // Waits up to 50 × 100 ms, about five seconds, for the result callback,
                    // leaving early once m_isRevFile is set.
                    int count = 0;
                    while (count < 50) {
                        if (m_isRevFile) {
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        count++;
                    }
                    // Sent whether or not results arrived, so the progress dialog is dismissed
                    // after a timeout too.
                    searchHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the fragment, where the dialog and list can be touched.
     */
    private Handler searchHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            m_dialog.dismiss();
            // A negative search return takes precedence; otherwise a timeout with no callback
            // shows the no-file alert; only a received result refreshes the list.
            if (m_search_state < 0) {
                FLAlertView.showAlertDialog(getActivity(), R.string.alertMsg9);
            } else if (!m_isRevFile){
                FLAlertView.showAlertDialog(getActivity(), R.string.alertMsg25);
            } else {
                m_listViewAdapter.notifyDataSetChanged();
            }
        }

    };

    @Override
    public void devManager_didReceivedVideoData(int devID, int channel, byte[] imageData, int strlen, int width, int height, int time, int type, int arg, long flow) {

    }

    @Override
    public void devManager_didReceivedAudioData(int devID, int channel, byte[] audioData, int size, int type) {

    }

    @Override
    public void devManager_didReceivedAlarmInfo(int devID, int channel, byte[] msg, int size) {

    }

    @Override
    public void devManager_didReceivedVideoFileData(int devID, byte[] imageData, int strlen, int width, int height, double time) {

    }

    @Override
    public void devManager_didReceivedAudioFileData(int devID, byte[] audioData, int size, int type) {

    }

    @Override
    public void devManager_didReceivedVideoFileResult(int devID, ArrayList<DirInfo> dirInfos) {
        // Replaces the list object outright; both adapter methods read m_list afresh, so the
        // handler's notify shows the new entries.
        m_list = dirInfos;
        // Set after m_list is assigned, so the polling thread that sees the flag also sees the new
        // list.
        m_isRevFile = true;
    }

    @Override
    public void devManager_didReceivedRecordData(int statue, int result, byte[] data, int size, int frameRate, int TotalSize, int flag) {

    }

    @Override
    public void devManager_didReceivedVoiceTalkData(int devID, byte[] audioData, int size, int type) {

    }

    @Override
    public void devManager_didReceivedVideoDownData(int devID, byte[] imageData, int strlen, int width, int height, int time, double percent) {

    }

    /**
     * One listener for the day, start time, end time and search views, dispatched by view id.
     */
    private class OnSearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playback_search_day_text:
                {
                    MyDatePickerDialog myDatePickerDialog = new MyDatePickerDialog();
                    // The picker takes a 0-based month, hence m_month - 1.
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), myDatePickerDialog, m_year, m_month - 1, m_day);
                    dialog.show();
                }
                break;
                case R.id.playback_search_starttime_text:
                {
                    MyTimePickerDialog myTimePickerDialog = new MyTimePickerDialog(0);
                    // Start and end pickers open in 24-hour mode at the currently stored time.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), myTimePickerDialog, m_start_hour, m_start_minute, true);
                    timePickerDialog.show();
                }
                break;
                case R.id.playback_search_endtime_text:
                {
                    MyTimePickerDialog myTimePickerDialog = new MyTimePickerDialog(1);
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), myTimePickerDialog, m_end_hour, m_end_minute, true);
                    timePickerDialog.show();
                }
                break;
                case R.id.playback_search_btn_text:
                {
                    btnSearchClick();
                }
                break;
            }
        }
    }

    private class MyDatePickerDialog implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is 0-based; adding one keeps the stored month and the label 1-based.
            String strDay = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
            m_year = year;
            m_month = monthOfYear + 1;
            m_day = dayOfMonth;
            m_dayView.setText(strDay);
        }
    }

    /**
     * mIndex 0 edits the start time; any other value edits the end time.
     */
    private class MyTimePickerDialog implements TimePickerDialog.OnTimeSetListener {
        private int mIndex = 0;

        MyTimePickerDialog(int index) {
            mIndex = index;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mIndex == 0) {
                // The picker has no seconds, so they are set to 0: choosing 14:05 gives 14:05:00,
                // and an end time of 23:30 gives 23:30:00.
                String strTime = String.format("%02d:%02d:%02d", hourOfDay, minute, 0);
                m_start_hour = hourOfDay;
                m_start_minute = minute;
                m_start_second = 0;
                m_startTimeView.setText(strTime);
            } else {
                String strTime = String.format("%02d:%02d:%02d", hourOfDay, minute, 0);
                m_end_hour = hourOfDay;
                m_end_minute = minute;
                m_end_second = 0;
                m_endTimeView.setText(strTime);
            }
        }
    }

    /**
     * mIndex 0 handles the device spinner; any other value handles the channel spinner.
     */
    private class OnSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
        private int mIndex = 0;

        OnSpinnerSelectListener(int index) {
            mIndex = index;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mIndex == 0) {
                if (position == 0) {
                    m_selectedIndex = -1;
                } else {
                    // Removes the prompt row offset: position 3 selects device index 2.
                    m_selectedIndex = position - 1;
                }
                // The channel spinner's row count depends on the chosen device, so it must be
                // refreshed.
                m_spinnerAdapter.notifyDataSetChanged();
            } else {
                if (position == 0) {
                    m_selectedChannelIndex = -1;
                } else {
                    m_selectedChannelIndex = position - 1;
                }
            }
            // Any change of device or channel drops the shown results, so the list never holds
            // files for a different selection.
            m_list.clear();
            m_listViewAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * With mIndex 0 it lists the stored devices, otherwise the channels of the selected device;
     * both lists start with a prompt row.
     */
    private class SpinnerAdapter extends BaseAdapter {

        private int mIndex = 0;

        SpinnerAdapter(int index) {
            mIndex = index;
        }

        @Override
        public int getCount() {
            if (mIndex == 0) {
                // One row per device plus the prompt: two devices give three rows.
                return m_devicesList.size() + 1;
            } else {
                if (m_selectedIndex == -1) {
                    return 1;
                } else {
                    // The channel count is stored as text and parsed: "4" yields five rows. A
                    // non-numeric value makes parseInt throw NumberFormatException.
                    return Integer.parseInt(m_devicesList.get(m_selectedIndex).getnChnNum()) + 1;
                }
            }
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
            // Inflates a fresh cell on every call rather than reusing convertView.
            View v = getLayoutInflater(m_bundle).inflate(R.layout.layout_spinner_cell, null);
            if (v == null) {
                return v;
            }
            TextView textView = (TextView) v.findViewById(R.id.spinner_cell_text);
            if (mIndex == 0) {
                if (position == 0) {
                    textView.setText(R.string.playback_search_device);
                } else {
                    textView.setText(m_devicesList.get(position-1).getDevname());
                }
            } else {
                if (position == 0) {
                    textView.setText(R.string.playback_search_channel);
                } else {
                    // A row's label is its position, so row 2 shows "2", matching the channel
                    // number later sent (index 1 plus one).
                    textView.setText("" + position);
                }
            }
            return v;
        }
    }

    /**
     * Shows each file in m_list as its start and end timestamps.
     */
    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_list.size();
        }

        @Override
        public Object getItem(int position) {
            return m_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new cell for every row without reusing convertView.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_playback_list_cell, null);
            DirInfo info = m_list.get(position);
            // Formats one line as start timestamp, a dash, then end timestamp, with two-digit
            // month, day, hour, minute and second.
            String string = String.format("%d-%02d-%02d %02d:%02d:%02d - %d-%02d-%02d %02d:%02d:%02d", info.getDirStartTime_year(),info.getDirStartTime_month(), info. getDirStartTime_day(), info.getDirStartTime_hour(), info.getDirStartTime_minute(), info.getDirStartTime_second(), info.getDirEndTime_year(), info.getDirEndTime_month(), info.getDirEndTime_day(), info.getDirEndTime_hour(), info.getDirEndTime_minute(), info.getDirEndTime_second());
            TextView textView = (TextView) v.findViewById(R.id.playback_list_cell_text);
            textView.setText(string);
            return v;
        }
    }

    /**
     * Opens BackPlayerActivity for the tapped file with the current device and channel.
     */
    class OnClickListItemListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DevCart devCart = new DevCart();
            // Uses the current spinner choices; since changing them clears the list, any visible
            // file belongs to this device and channel.
            devCart.setDeviceInfo(m_devicesList.get(m_selectedIndex));
            devCart.setChannelNum(m_selectedChannelIndex + 1);

            DirInfo info = m_list.get(position);

            Bundle bundle = new Bundle();
            bundle.putSerializable("DevCart", devCart);
            bundle.putSerializable("DirInfo", info);
            // FileIndex is the tapped row's position in the result list.
            bundle.putInt("FileIndex", position);

            Intent intent = new Intent();
            intent.setClass(getActivity(), BackPlayerActivity.class);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }
}
