/*
 * Copies a raw resource into a new MediaStore entry in the shared Downloads folder, and checks
 * whether paths exist on disk. copyFileFromRawToOthers creates the entry and hands its Uri to
 * copySandFileToExternalUri, which streams the bytes and closes both streams.
 */
package com.miverix.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static final void copyFileFromRawToOthers(final Context context, int id, final String targetPath) {
        InputStream in = context.getResources().openRawResource(id);

        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            String fileName = targetPath;
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // RELATIVE_PATH exists from API level 29, and targetPath is used only as the display
            // name, not as a location.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            copySandFileToExternalUri(context,in,uri);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean copySandFileToExternalUri(final Context context, InputStream in, Uri ext) {
        //内存拷贝
        ContentResolver contentResolver = context.getContentResolver();
        OutputStream fos = null;
        try {
            fos = contentResolver.openOutputStream(ext);
            byte[] buffer = new byte[1024];
            int byteCount=0;
            while((byteCount=in.read(buffer))!=-1) {
                fos.write(buffer, 0, byteCount);
                fos.flush();
            }
        } catch (Exception e) {
            Log.e("11","e = " + e.toString());
            // Any exception during opening or copying returns false; the finally block still
            // closes both streams.
            return false;
        } finally {
            try {
                if(fos!=null) {
                    fos.close();
                }
                if (in!=null) {
                    // The input stream is closed here as well, so the caller cannot read from it
                    // afterwards.
                    in.close();
                }

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return true;
    }

    public static boolean fileIsExist(String path) {
        return new File(path).exists();
    }

}
