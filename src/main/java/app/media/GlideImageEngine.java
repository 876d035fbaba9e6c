package app.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zhihu.matisse.l.a;

/**
 * The two placeholder overloads share one chain with a square resize by resize size; the two-size
 * overloads take no placeholder and request Priority.HIGH.
 */
public class GlideImageEngine implements a {


    @Override
    public void a(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder builder = Glide.with(context).asBitmap();
        // The return value is dropped, so the chain below continues from builder itself.
        builder.load(uri);
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) builder.placeholder(placeholder)).override(resize, resize)).centerCrop()).into(imageView);
    }

    @Override
    public void b(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder builder = Glide.with(context).asBitmap();
        builder.load(uri);
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) builder.placeholder(placeholder)).override(resize, resize)).centerCrop()).into(imageView);
    }

    @Override
    public void a(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestBuilder builder = Glide.with(context).asGif();
        builder.load(uri);
        ((RequestBuilder) ((RequestBuilder) builder.override(resizeX, resizeY)).priority(Priority.HIGH)).into(imageView);
    }

    /**
     * Unlike the overload above, the Uri goes straight into the chain and fitCenter() replaces asGif().
     */
    @Override
    public void b(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(uri).override(resizeX, resizeY)).priority(Priority.HIGH)).fitCenter()).into(imageView);
    }
}
