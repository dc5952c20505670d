/*
 * Shows the P2P server IP address reported by the Zlvss singleton, prefixed by a localized label.
 * The navigation bar's left button closes the screen.
 */
package com.valbevan.vssmobile.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.libzlvss.Zlvss;
import com.valbevan.vssviewer.R;

public class VersionActivity extends Activity{
    private UINavigationBar m_navigationBar = null;
    private TextView        tv_p2pip;
    private Zlvss zlvss = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_version);

        zlvss = Zlvss.getInstance();

        m_navigationBar  = (UINavigationBar)this.findViewById(R.id.navigation_version);
        tv_p2pip = (TextView) this.findViewById(R.id.tv_p2padd_version_activity);
        // The address is read only once, in onCreate, so the text does not update if the address
        // changes while the screen is open.
        String p2pip = zlvss.getP2PServerIPAddr();
        // The label and the address are joined by a single space.
        tv_p2pip.setText(getResources().getString(R.string.p2p_server_ip)+" "+p2pip);

        m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
    }

    private class NavigationClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // As in PlayVideoActivity, the tag must parse as an integer; only tag 1 is handled,
            // and it finishes the activity.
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
