/*
 * Stores pictures as PNG files in a private application directory, one file per picture id, so
 * they need not be fetched again. getPicture and setPicture each build a short-lived instance,
 * turn the id into a file name and then load or save. Errors are printed rather than thrown, so
 * callers only ever see a bitmap or null.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ItemStepImagePictureCache {
    private Context context;
    private String fileName= "cachedimage.png";
    private String directoryName = "PicturesCache";

    public static Bitmap getPicture(Context c, String id) {
        ItemStepImagePictureCache cache = new ItemStepImagePictureCache(c);
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so the id "a/b c" is read from the file "cacheda_b_c".
        cache.setFileName(id.replaceAll("[^\\w.-]", "_"));
        return cache.load();
    }

    public static void setPicture(Context c, String id, Bitmap bitmap) {
        ItemStepImagePictureCache cache = new ItemStepImagePictureCache(c);
        cache.setFileName(id.replaceAll("[^\\w.-]", "_"));
        cache.save(bitmap);
    }

    private ItemStepImagePictureCache(Context context) {
        this.context = context;
    }

    private ItemStepImagePictureCache setFileName(String fileName) {
        // The "cached" prefix is added here, so the default file name is used only when no id is
        // set.
        this.fileName = "cached" + fileName;
        return this;
    }

    private ItemStepImagePictureCache setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    private void save(Bitmap bitmap) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(createFileObject());
            // PNG is lossless, so the quality argument of 100 does not change the stored pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File createFileObject(){
        // getDir creates the directory when it is missing, with access limited to this
        // application.
        File directory = context.getDir(directoryName, Context.MODE_PRIVATE);
        return new File(directory, fileName);
    }

    private Bitmap load() {
        Bitmap bitmap = null;
        FileInputStream fis = null;

        try {
            File file = createFileObject();

            // A missing file is an ordinary cache miss and returns null without printing anything.
            if (!file.exists())
                return null;

            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
