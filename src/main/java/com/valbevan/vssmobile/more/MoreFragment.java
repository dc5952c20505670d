/*
 * A fragment listing four entries (media, sync account, settings, version) that opens a separate
 * activity for whichever entry is tapped. The list is built in onActivityCreated because it needs
 * both the view inflated in onCreateView and the attached host activity from getActivity(). The
 * sync entry opens the login screen or the logout screen depending on whether the shared token is
 * empty.
 */
package com.valbevan.vssmobile.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valbevan.vssmobile.setting.SettingActivity;
import com.valbevan.vssmobile.sync.LoginActivity;
import com.valbevan.vssmobile.sync.LogoutActivity;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssviewer.R;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends Fragment {

	private Bundle m_bundle = null;

	ListView m_listView = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		m_bundle = savedInstanceState;
		// The attachToRoot argument is false because the fragment manager adds the returned view
		// to the container itself.
		return inflater.inflate(R.layout.fragment_more, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() returns the layout inflated in onCreateView, which exists by this point in the
		// lifecycle.
		m_listView = (ListView) getView().findViewById(R.id.more_listview);
		// The four entries are added in the order media, sync, settings, version, which must match
		// switch cases 0 to 3.
		List<String> data = new ArrayList<String>();
		data.add(this.getActivity().getResources().getString(R.string.tab_media));
		data.add(this.getActivity().getResources().getString(R.string.sync_title));
		data.add(this.getActivity().getResources().getString(R.string.tab_setting));
        data.add(this.getActivity().getResources().getString(R.string.tab_version));

		m_listView.setAdapter(new ArrayAdapter(this.getActivity(), android.R.layout.simple_expandable_list_item_1, data));

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
					{
						Intent intent = new Intent();
						intent.setClass(getActivity(), MediaActivity.class);
						MoreFragment.this.startActivity(intent);
					}
					break;
					case 1:
					{
						Intent intent = new Intent();
						// An empty Constants.token leads to LoginActivity. Any other value leads
						// to LogoutActivity with an integer extra "tag" set to 2.
						if(Constants.token.equals("")) {
							intent.setClass(getActivity(), LoginActivity.class);
						}else{
							intent.setClass(getActivity(), LogoutActivity.class);
							intent.putExtra("tag", 2);
						}
						startActivity(intent);
					}
					break;
					case 2:
					{
						Intent intent = new Intent();
						intent.setClass(getActivity(), SettingActivity.class);
						MoreFragment.this.startActivity(intent);
					}
					break;
                    // The version entry at position 3 opens VersionActivity.
                    case 3: {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), VersionActivity.class);
                        startActivity(intent);
                    }
                    break;
				}
			}
		});
	}

}
