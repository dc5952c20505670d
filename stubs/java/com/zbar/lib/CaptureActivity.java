// Stand-in for ZBar's QR scanner (a camera screen): a plain activity. The host hands back
// RESULT_OK with the decoded text in the extra "result", as the camera would.
package com.zbar.lib;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
