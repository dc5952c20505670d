/*
 * Fetches an object by key from the configured bucket with the shared S3 client and decodes it to
 * a bitmap.
 */
package com.valbevan.vssmobile.s3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazonaws.services.s3.model.S3Object;
import com.valbevan.vssmobile.MainActivity;

import java.io.InputStream;

// Alarm pictures kept in the cloud's media bucket
public class S3 {

	public static Bitmap getDataForObject(String key) throws Exception {
		S3Object object = MainActivity.clientManager.s3().getObject(PropertyLoader.getInstance().getBucketName(), key);
		InputStream stream = object.getObjectContent();
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			// Closes the stream even when decoding throws.
			stream.close();
		}
	}
}
