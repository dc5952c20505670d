/*
 * Stores PNG thumbnails in a "VssPath/thumbnails" folder, on external storage when it is mounted
 * and under the app's data directory otherwise. The constructor must run first: it works out the
 * folder, publishes it in the static fields and in the shared Common singleton, and creates it.
 * Every static helper later reads the path back from Common, so a call made before construction
 * builds paths from whatever Common holds at that time. Thumbnails are named
 * "<devID>_<channel>.png" or by a file name the caller passes.
 */
package com.valbevan.vssmobile.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.valbevan.vssmobile.common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 缩略图管理
 */
public class ThumbnailsManager{

    /**
     * Rewritten by every constructor call, so the most recently constructed instance decides the
     * value.
     */
    public static String THUMBNAILS_PATH = null;                                   /// 缩略图路径
    public static String PACKAGE_NAME = null;
    public ThumbnailsManager(Context context)
    {
        PACKAGE_NAME = context.getPackageName();
        String sdcard = Environment.MEDIA_MOUNTED;
        boolean isSDCardExist = Environment.getExternalStorageState().equals(sdcard);
        String sdpath = "";
        if (isSDCardExist) {
            File sd = Environment.getExternalStorageDirectory();
            sdpath = sd.toString();
        } else {
            // For example, if the data directory is "/data" and the package is "a.b", the base
            // becomes "/data/data/a.b".
            sdpath = Environment.getDataDirectory().getPath() + "/data/" + PACKAGE_NAME;
        }
        THUMBNAILS_PATH = sdpath + "/VssPath" + "/thumbnails";
        Common.getInstance().setThumbnailsPath(THUMBNAILS_PATH);
        File file = new File(THUMBNAILS_PATH);
        if(!file.exists())
        {
            file.mkdirs();
        }
    }

    private static String getThumbnailsPath()
    {
        return Common.getInstance().getThumbnailsPath();
    }

    /**
     * save thumbnails to path
     */
    public static void saveThumbnails(Bitmap bitmap, String strPic)
    {
        String path = getThumbnailsPath();
        File fileBitmap = new File(path, strPic);
        try {
            // An IOException here is only logged, and the write below is attempted anyway.
            fileBitmap.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the file could not be created because its folder is missing, the folders are made
        // here; opening the stream then creates the file.
        if (!fileBitmap.exists()) {
            fileBitmap.getParentFile().mkdirs();
        }
        // PNG is lossless, so the quality value 100 has no effect. Errors are printed but not
        // rethrown, so the caller cannot tell that saving failed.
        try (FileOutputStream fos = new FileOutputStream(fileBitmap)) {
            if(fos != null)
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * save thumbnails
     */
    public static void saveThumbnails(Bitmap bitmap, int nDevID, int nChannel)
    {
        String path = getThumbnailsPath();
        // Device 12, channel 3 gives "12_3.png", the same name that getThumbnailpath(int, int)
        // builds, so saving and lookup stay in step.
        File fileBitmap = new File(path, String.valueOf(nDevID) + "_" + String.valueOf(nChannel) + ".png");
        try {
            fileBitmap.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!fileBitmap.exists()) {
            fileBitmap.getParentFile().mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(fileBitmap)) {
            if(fos != null)
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get string thumbnails path
     */
    public static String getThumbnailpath(int nDevID, int nChannel)
    {
        String path = getThumbnailsPath();
        String strPic = String.format("%d_%d", nDevID, nChannel);
        strPic = path + "/" + strPic + ".png";
        return strPic;
    }

    /**
     * Only prefixes the folder and does not check that the file exists; isBitmapExists does that
     * check.
     */
    public static String getThumbnailpath(String strPic)
    {
        String path = getThumbnailsPath();
        strPic = path + "/" + strPic;
        return strPic;
    }

    public static boolean isBitmapExists(String strPic)
    {
        String path = getThumbnailsPath();
        File fileBitmap = new File(path, strPic);
        return fileBitmap.exists();
    }
}
