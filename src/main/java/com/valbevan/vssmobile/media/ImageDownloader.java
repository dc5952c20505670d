package com.valbevan.vssmobile.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valbevan.vssmobile.s3.S3;

// Alarm pictures: from the thumbnails folder when kept there, else from S3 and then kept
public class ImageDownloader {

	public void imageDownload(final String url, final ImageView imageView, final String localName, final OnImageDownload callback) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (ThumbnailsManager.isBitmapExists(localName)) {
					return BitmapFactory.decodeFile(ThumbnailsManager.getThumbnailpath(localName));
				}
				try {
					Bitmap bitmap = S3.getDataForObject(url);
					if (bitmap != null) {
						ThumbnailsManager.saveThumbnails(bitmap, localName);
					}
					return bitmap;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				callback.onDownloadSucc(bitmap, url, imageView);
			}
		}.execute();
	}
}
