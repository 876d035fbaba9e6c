package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Stand-in for the media picker library's image-engine interface (no registry here serves it):
 * the four loads that GlideImageEngine implements, thumbnails and full images, still and animated.
 */
public interface ImageEngine {
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    /**
     * Matisse's own interface also declares boolean supportAnimatedGif(); this stub leaves it out.
     */
    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
