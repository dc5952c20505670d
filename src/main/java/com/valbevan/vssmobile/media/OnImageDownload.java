/*
 * Callback that hands a downloaded bitmap, its URL and target ImageView back.
 */
package com.valbevan.vssmobile.media;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
	void onDownloadSucc(Bitmap bitmap, String c_url, ImageView imageView);
}
