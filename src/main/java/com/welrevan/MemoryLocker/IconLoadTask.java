package com.welrevan.MemoryLocker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL and sets it on the view. With useCache, the image is kept
 * in the cache directory and read from there the next time. A failed download leaves the view
 * empty.
 */
class IconLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final Context context;
    private final ImageView imageView;
    private final boolean useCache;

    IconLoadTask(Context context, ImageView imageView, boolean useCache) {
        this.context=context;
        this.imageView=imageView;
        this.useCache=useCache;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        File cached=new File(context.getCacheDir(), Uri.encode(url[0]));
        if(useCache && cached.exists()) return BitmapFactory.decodeFile(cached.getPath());
        try(InputStream in=new URL(url[0]).openStream()) {
            ByteArrayOutputStream image=new ByteArrayOutputStream();
            byte[] buffer=new byte[4096];
            for(int read=in.read(buffer); read!=-1; read=in.read(buffer)) image.write(buffer, 0, read);
            byte[] bytes=image.toByteArray();
            if(useCache) {
                try(FileOutputStream out=new FileOutputStream(cached)) {
                    out.write(bytes);
                }
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch(IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap icon) {
        if(icon!=null) imageView.setImageBitmap(icon);
    }
}
