/*
 * Fragment that lists the stored push messages: it reads every row that MessageDBManager.queryMsg
 * returns and passes the list to a MessageAdapter for display.
 */
package com.valbevan.vssmobile.push;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valbevan.vssmobile.adapter.MessageAdapter;
import com.valbevan.vssmobile.db.MessageDBManager;
import com.valbevan.vssviewer.R;

import java.util.List;
import java.util.Map;

public class MessageFragment extends Fragment {
	private ListView lvMsg;
	private List<Map<String, String>> msgList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, null);
		lvMsg = (ListView) view.findViewById(R.id.lv_msg_fragment_message);
		MessageDBManager dbm = MessageDBManager.getInstance(getActivity());
		// The query runs once each time the view is created, so rows added or deleted later appear
		// only when the view is built again.
		msgList = dbm.queryMsg();
		MessageAdapter adapter = new MessageAdapter(msgList, getActivity());
		lvMsg.setAdapter(adapter);
		return view;
	}
}
