/*
 * Shows a two-row menu for the local media library: row 0 opens the photo album screen and row 1
 * opens the video list screen. The navigation bar's left button closes the page. Row positions
 * come from the order in which items are added to the list, so the adds and the switch cases must
 * stay in the same order.
 */
package com.valbevan.vssmobile.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.media.LocalAlbumActivity;
import com.valbevan.vssmobile.media.LocalVideosActivity;
import com.valbevan.vssviewer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地媒体库页面
 */
public class MediaActivity extends Activity {

    private UINavigationBar navigation = null;
    private ListView m_listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_media);
        navigation = (UINavigationBar) findViewById(R.id.navigation_media_activity);
        // Unlike the tag-based listeners in the other screens, this one finishes on any click of
        // the left button.
        navigation.getBtn_left().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        m_listView = (ListView)findViewById(R.id.media_listview);
        // The row order here (album first, video second) fixes the positions that the click switch
        // below relies on.
        List<String> data = new ArrayList<String>();
        data.add(getResources().getString(R.string.media_album));
        data.add(getResources().getString(R.string.media_video));
        // The ArrayAdapter shows each string as a single text line using the platform's built-in
        // item layout.
        m_listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, data));

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the album and position 1 opens the video list; any other
                // position does nothing.
                switch (position){
                    case 0:
                    {
                        Intent intent = new Intent();
                        intent.setClass(MediaActivity.this, LocalAlbumActivity.class);
                        MediaActivity.this.startActivity(intent);
                    }
                        break;
                    case 1:
                    {
                        Intent intent = new Intent();
                        intent.setClass(MediaActivity.this, LocalVideosActivity.class);
                        MediaActivity.this.startActivity(intent);
                    }
                        break;
                }
            }});
    }
}
