package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * The two thumbnail loads share one chain with a square resize by resize size; the two image loads
 * take no placeholder and request Priority.HIGH.
 */
public class GlideImageEngine implements ImageEngine {


    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
        // The return value is dropped, so the chain below continues from builder itself.
        builder.load(uri);
        builder.placeholder(placeholder).override(resize, resize).centerCrop().into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
        builder.load(uri);
        builder.placeholder(placeholder).override(resize, resize).centerCrop().into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestBuilder<GifDrawable> builder = Glide.with(context).asGif();
        builder.load(uri);
        builder.override(resizeX, resizeY).priority(Priority.HIGH).into(imageView);
    }

    /**
     * Unlike loadGifImage above, the Uri goes straight into the chain and fitCenter() replaces asGif().
     */
    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        Glide.with(context).load(uri).override(resizeX, resizeY).priority(Priority.HIGH).fitCenter().into(imageView);
    }
}
