package app.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.c_2;
import com.bumptech.glide.f;
import com.zhihu.matisse.l.a;

/**
 * The two placeholder overloads share one chain with a square resize by resize size; the two-size
 * overloads take no placeholder and request Priority.HIGH.
 */
public class GlideImageEngine implements a {


    @Override
    public void a(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        f builder = c_2.e(context).d();
        // The return value is dropped, so the chain below continues from builder itself.
        builder.a(uri);
        ((f) ((f) ((f) builder.a(placeholder)).a(resize, resize)).b()).a(imageView);
    }

    @Override
    public void b(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        f builder = c_2.e(context).d();
        builder.a(uri);
        ((f) ((f) ((f) builder.a(placeholder)).a(resize, resize)).b()).a(imageView);
    }

    @Override
    public void a(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        f builder = c_2.e(context).f();
        builder.a(uri);
        ((f) ((f) builder.a(resizeX, resizeY)).a(Priority.HIGH)).a(imageView);
    }

    /**
     * Unlike the overload above, the Uri goes straight into the chain and c() replaces f().
     */
    @Override
    public void b(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        ((f) ((f) ((f) c_2.e(context).a(uri).a(resizeX, resizeY)).a(Priority.HIGH)).c()).a(imageView);
    }
}
