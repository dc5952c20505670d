/*
 * Lists the videos from MediaManager.getVideosList and opens one in PlayVideoActivity on tap. A
 * long press deletes one video, and the right navigation button deletes them all, each after a
 * confirmation dialog. The adapter keeps its own list snapshot and is reloaded and notified after
 * each delete. The click handlers fetch a fresh list and index it by row position, so they assume
 * getVideosList keeps the same order between calls. The Vitamio library check runs only while the
 * shared Constants.isLoaded flag is false.
 */
package com.valbevan.vssmobile.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssviewer.R;

import io.vov.vitamio.LibsChecker;

import java.util.List;

public class LocalVideosActivity extends Activity {
	private UINavigationBar m_navigationBar = null;
	
	ListView m_list = null;
	ListViewAdapter m_listAdapter = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_localvideos);
        
        m_navigationBar = (UINavigationBar)findViewById(R.id.navigation_localvideos);
        m_list = (ListView)findViewById(R.id.localvideos_listview);
        
        m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
        m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());
        
        m_listAdapter = new ListViewAdapter(this);
        m_list.setAdapter(m_listAdapter);
        
        m_list.setOnItemClickListener(new OnListItemClickListener());
        m_list.setOnItemLongClickListener(new OnListItemLongClickListener());
        
        // The flag is set as soon as the check call returns, so later openings of this screen skip
        // the check.
        if(!Constants.isLoaded) {
        	LibsChecker.checkVitamioLibs(this);
        	Constants.isLoaded = true;
        }
        
    }

    class ListViewAdapter extends BaseAdapter {
    	List<String> list = null;
    	Context context = null;
		
    	public ListViewAdapter(Context context) {
    		this.context = context;
    		reloadVideosList();
		}
    	
    	public void reloadVideosList() {
    		list = MediaManager.getVideosList();
    	}
    	
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every call.
			View contentView = LayoutInflater.from(context).inflate(R.layout.cell_singleline_textview, null);
			TextView textView = (TextView)contentView.findViewById(R.id.cell_singleline_textview);
			String string = list.get(position);
			// Shows only the last 18 characters of the path; for a 40-character path, that is
			// characters 22 through 39.
			textView.setText(string.substring(string.length()-18, string.length()));
			return contentView;
		}
    	
    }
    
    private class NavigationClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// Tags follow the same scheme as the album screen: 1 closes the screen and 2 deletes
    		// all videos.
    		switch (Integer.parseInt(v.getTag().toString())) {
	    		case 1:
	    			finish();
	    			break;
	    		case 2:
	    			// Captured when the dialog opens, so confirming deletes exactly the videos
	    			// listed at that moment, not any added later.
	    			final List<String> list = MediaManager.getVideosList();
	    			AlertDialog.Builder alert = new AlertDialog.Builder(LocalVideosActivity.this);
					alert.setTitle(R.string.alertTitle);
					alert.setMessage(R.string.alertMsg46);
					alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for( String path : list) {
								MediaManager.deleteVideo(path);
							}
							m_listAdapter.reloadVideosList();
							m_listAdapter.notifyDataSetChanged();
						}
					});
					
					alert.setNegativeButton(R.string.alertCancel,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
					alert.show();
	    			break;
    		}
    	}
    }
    
    class OnListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A fresh list is indexed by the tapped row position.
			List<String> list = MediaManager.getVideosList();
			String path = list.get(position);
			
			Intent intent = new Intent(LocalVideosActivity.this, PlayVideoActivity.class);
			// The player reads the file path from the extra named "Path".
			intent.putExtra("Path", path);
			startActivity(intent);
		}
    }
    
    class OnListItemLongClickListener implements AdapterView.OnItemLongClickListener {
    	@Override
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    		final List<String> list = MediaManager.getVideosList();
			// The path is captured before the dialog opens, so confirming deletes that row's video
			// even if the list changes in between.
			final String path = list.get(position);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(LocalVideosActivity.this);
			alert.setTitle(R.string.alertTitle);
			alert.setMessage(R.string.alertMsg45);
			alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MediaManager.deleteVideo(path);
					m_listAdapter.reloadVideosList();
					m_listAdapter.notifyDataSetChanged();
				}
			});
			
			alert.setNegativeButton(R.string.alertCancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			alert.show();
			
    		// Returning true consumes the long press, so the item-click listener does not also
    		// start playback.
    		return true;
    	}
    }
}
