package com.galritro.doznut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image file helper.
 */
public class ClsImageUtil {
    private Context imageCon;

    public ClsImageUtil(Context ctx) {
        imageCon = ctx;
    }

    /**
     * Copies the file into folder (ending with "/") under a new name and returns the copy's path.
     * The name never equals the source's, since the source may already lie in that folder.
     * On failure the original path is returned.
     */
    public String copyImg(String path, String folder) {
        File src = new File(path);
        File dst = new File(folder + "dn_" + System.currentTimeMillis() + "_" + src.getName());

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dst.getAbsolutePath();
    }

    /**
     * Decodes the image downsampled by powers of two while both sides stay at least size px.
     */
    public Bitmap getThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while ((options.outWidth / (sampleSize * 2)) >= size && (options.outHeight / (sampleSize * 2)) >= size) {
            sampleSize = sampleSize * 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
