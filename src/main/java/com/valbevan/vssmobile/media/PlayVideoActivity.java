/*
 * Plays a local video file whose path arrives as the "Path" extra of the launching intent, under a
 * navigation bar with standard media controls. Playback only starts when that file exists;
 * otherwise the screen shows just the bar, whose left button closes the activity.
 */
package com.valbevan.vssmobile.media;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssviewer.R;

import java.io.File;

/**
 * 本地视频播放页面
 */
public class PlayVideoActivity extends Activity {

    private UINavigationBar m_navigationBar = null;
    private VideoView m_videoView = null;
    String m_videoPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_playvideo);
        // The launching intent must carry a "Path" string extra; a null path makes the new File
        // call below throw.
        m_videoPath = (String)getIntent().getExtras().get("Path");
        m_navigationBar = (UINavigationBar) this.findViewById(R.id.navigation_playvideo);
        m_videoView = (VideoView)this.findViewById(R.id.playvideo_videoview);
        /// 导航栏返回
        m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
        MediaController media = new MediaController(this);
        File file = new File(m_videoPath);
        // A missing file is silently skipped, leaving the video view empty and without a
        // controller.
        if(file.exists())
        {
            m_videoView.setVideoPath(file.getAbsolutePath());
            // The view and controller are wired both ways: the view shows the controller on touch,
            // and the controller drives play, pause and seek through the view.
            m_videoView.setMediaController(media);
            media.setMediaPlayer(m_videoView);
            // Focus lets the video view receive key events while it plays.
            m_videoView.requestFocus();
            m_videoView.start();
        }
    }

    /**
     * Reads the clicked view's tag as an integer, so a non-numeric tag throws
     * NumberFormatException. Only tag 1 is handled; it closes the activity.
     */
    private class NavigationClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = Integer.parseInt(v.getTag().toString());
            switch(id){
                case 1:
                    // 返回
                    finish();
                    break;
            }
        }
    }
}
