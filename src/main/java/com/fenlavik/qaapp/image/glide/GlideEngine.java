/*
 * Static helpers that build a Glide request for one display style and start it at once. Each picks
 * a context, fills RequestOptions with a size override, placeholder, transformation and cache
 * strategy, and then hands the request to an ImageView, a caller-supplied target or a preload.
 * Apart from the four helpers that take a Context, they load through IApplication.getInstance(),
 * so those requests follow the application's lifecycle and are not paused or cleared when an
 * Activity stops. The corner and scale helpers pass the pixel work to Transformation classes in
 * this package, and they set any except flags before the request starts because the transform
 * reads those flags while it runs. No state is kept between calls.
 */
package com.fenlavik.qaapp.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IApplication;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class GlideEngine {

    /**
     * Loads the URL as a static bitmap and sizes it to a resize-by-resize square. For example,
     * with a resize of 200, a 1000x600 photo is decoded near 200 pixels and then centre-cropped to
     * fill 200x200.
     */
    public static void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, String imageUrl) {
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                //压缩
                .apply(new RequestOptions().override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    /**
     * asBitmap makes Glide decode only the first frame of a GIF, so the thumbnail is a still image
     * and not an animation.
     */
    public static void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions().override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    /**
     * fitCenter keeps the aspect ratio inside the resizeX by resizeY box. Priority.HIGH moves this
     * request ahead of normal-priority requests that are waiting in Glide's queue.
     */
    public static void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH).fitCenter())
                .into(imageView);
    }

    /**
     * asGif asks for an animated GifDrawable, so the image plays in the view. fitCenter scales the
     * frames to fit inside the override box.
     */
    public static void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(new RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH).fitCenter())
                .into(imageView);
    }

    /**
     * The placeHolder argument is never applied, so nothing shows while loading. centerCrop runs
     * before the corner transform because both are chained in one transform call in that order.
     */
    public static void loadCornerImage(ImageView imageView, String url, int placeHolder, float radius) {
        CornerTransform cornerTransform = new CornerTransform(IApplication.getInstance(), radius);
        // DiskCacheStrategy.NONE stops Glide from writing either the source data or the
        // transformed result to disk. Once the memory cache drops the entry, a later load
        // downloads and transforms the image again.
        RequestOptions options = new RequestOptions()
                .transform(new CenterCrop(), cornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    /**
     * Without the CenterCrop of the overload above, the corner transform receives the decoded
     * bitmap as it is, so the rounding is applied to the image's own proportions.
     */
    public static void loadCornerImage(ImageView imageView, String url, float radius) {
        CornerTransform cornerTransform = new CornerTransform(IApplication.getInstance(), radius);
        RequestOptions options = new RequestOptions()
                .transform(cornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadTopHalfCornerImage(ImageView imageView, String url, float radius, int placeHolder) {
        TopHalfCornerTransform topHalfCornerTransform = new TopHalfCornerTransform(IApplication.getInstance(), radius);
        // Marks bottom-left and bottom-right as excepted. TopHalfCornerTransform repaints those
        // two corners square, so only the top two stay rounded.
        topHalfCornerTransform.setExceptCorner(false, false, true, true);
        RequestOptions options = new RequestOptions().placeholder(placeHolder)
                .transform(topHalfCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadBottomHalfCornerImage(ImageView imageView, String url, float radius) {
        BottomHalfCornerTransform bottomHalfCornerTransform = new BottomHalfCornerTransform(IApplication.getInstance(), radius);
        // Sets the first two except flags and clears the last two, the mirror of the top-half
        // call, so here the bottom corners are the ones left rounded.
        bottomHalfCornerTransform.setExceptCorner(true, true, false, false);
        RequestOptions options = new RequestOptions()
                .transform(bottomHalfCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadTopHalfKeepWidthCornerImage(ImageView imageView, String url, int imageWidth, int imageHeight, float radius, int placeHolder) {
        // The caller's imageWidth and imageHeight go to the transform together with the radius;
        // the view's measured size is not used for them.
        TopHalfKeepWidthCornerTransform topHalfKeepWidthCornerTransform = new TopHalfKeepWidthCornerTransform(IApplication.getInstance(), imageWidth, imageHeight, radius);
        topHalfKeepWidthCornerTransform.setExceptCorner(false, false, true, true);
        RequestOptions options = new RequestOptions().placeholder(placeHolder)
                .transform(topHalfKeepWidthCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadConstrainedTopHalfCornerImage(ImageView imageView, String url, float radius) {
        ConstrainedTopHalfCornerTransform topHalfCornerTransform = new ConstrainedTopHalfCornerTransform(IApplication.getInstance(), radius);
        topHalfCornerTransform.setExceptCorner(false, false, true, true);
        RequestOptions options = new RequestOptions()
                .transform(topHalfCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadConstrainedBottomHalfCornerImage(ImageView imageView, String url, float radius) {
        ConstrainedBottomHalfCornerTransform bottomHalfCornerTransform = new ConstrainedBottomHalfCornerTransform(IApplication.getInstance(), radius);
        bottomHalfCornerTransform.setExceptCorner(true, true, false, false);
        RequestOptions options = new RequestOptions()
                .transform(bottomHalfCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadConstrainedLeftHalfCornerImage(ImageView imageView, String url, float radius) {
        ConstrainedLeftHalfCornerTransform leftHalfCornerTransform = new ConstrainedLeftHalfCornerTransform(IApplication.getInstance(), radius);
        // Excepts the second and fourth corners, which leaves the first and third rounded, a
        // different pairing from the top and bottom helpers.
        leftHalfCornerTransform.setExceptCorner(false, true, false, true);
        RequestOptions options = new RequestOptions()
                .transform(leftHalfCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadDecoratedCircleImage(ImageView imageView, String url) {
        DecoratedCircleTransform decoratedCircleTransform = new DecoratedCircleTransform(IApplication.getInstance());
        // circleCrop centre-crops the image to a square and masks it to a circle.
        RequestOptions options = new RequestOptions().circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadCenterCropCornerImage(ImageView imageView, String url, float radius, int placeHolder) {
        // The placeholder resource id is shown while the corner-cropped image loads.
        CenterCropCornerTransform centerCropCornerTransform = new CenterCropCornerTransform(IApplication.getInstance(), radius);
        RequestOptions options = new RequestOptions().transform(centerCropCornerTransform)
                .placeholder(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadCenterCropCornerImage(ImageView imageView, String url, float radius) {
        CenterCropCornerTransform centerCropCornerTransform = new CenterCropCornerTransform(IApplication.getInstance(), radius);
        RequestOptions options = new RequestOptions().transform(centerCropCornerTransform)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadImage(ImageView imageView, String url, int placeHolder) {
        RequestOptions options = new RequestOptions().placeholder(placeHolder).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadImageByUrl(ImageView imageView, String url, int placeHolder) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(placeHolder);
        // Because the drawable is set by hand through a CustomTarget, Glide decodes at the
        // target's default original size instead of the view's size and adds no scale-type
        // transform of its own.
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                imageView.setImageDrawable(resource);
            }

            // Left empty, so the view keeps its last drawable when Glide clears this target.
            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }

    public static void correctedLoadImage(ImageView imageView, String url, int caheStrategy) {
        // centerCrop scales the image to fill the view's bounds and crops the overflow, with disk
        // caching off.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop();
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadCornerImageWithoutTransform(ImageView imageView, String url, int placeHolder) {
        // No transformation is set here, so into(ImageView) applies Glide's default transform,
        // chosen from the view's scale type.
        RequestOptions options = new RequestOptions().placeholder(placeHolder).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadImage(ImageView imageView, String url) {
        // dontAnimate removes the crossfade, so the image replaces the previous content in one
        // step.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate();
        Glide.with(IApplication.getInstance()).load(url).apply(options).into(imageView);
    }

    public static void loadGaussImage(ImageView imageView, String url) {
        // BlurTransformation(15, 4) blurs with radius 15 after downsampling by a factor of 4.
        // DiskCacheStrategy.RESOURCE stores only the blurred output on disk, so a matching request
        // later can skip both the decode and the blur.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                placeholder(R.drawable.default_image).
                transform(new BlurTransformation(15, 4)).
                dontAnimate();
        Glide.with(IApplication.getInstance()).load(url).apply(requestOptions).into(imageView);
    }

    public static void loadLocalImage(ImageView imageView, String url) {
        // Skips the memory cache but keeps the transformed resource on disk. override(100) bounds
        // the decode to 100x100.
        RequestOptions options = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(100);
        Glide.with(IApplication.getInstance()).asBitmap().dontAnimate().load(url).apply(options).into(imageView);
    }

    public static void loadScaledBitmapIntoSimpleTarget(String url, int size, SimpleTarget<Bitmap> target) {
        // ScaleTransform sets the bitmap's final size to size by size, whatever the target
        // reports. The result goes to the caller's SimpleTarget.
        RequestOptions options = new RequestOptions().transform(new ScaleTransform(IApplication.getInstance(), size)).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).asBitmap().load(url).apply(options).into(target);
    }

    public static void loadScaledCircledBitmapIntoSimpleTarget(String url, int size, SimpleTarget<Bitmap> target) {
        // Same as the previous helper, except that ScaleCircleTransform also masks the
        // size-by-size bitmap to a circle.
        RequestOptions options = new RequestOptions().transform(new ScaleCircleTransform(IApplication.getInstance(), size)).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).asBitmap().load(url).apply(options).into(target);
    }

    public static void loadScaledBitmapIntoCustomTarget(String url, int size, CustomTarget<Bitmap> target) {
        // CustomTarget variant of the scaled load. The transform still sets the output to size by
        // size.
        RequestOptions options = new RequestOptions().transform(new ScaleTransform(IApplication.getInstance(), size)).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).asBitmap().load(url).apply(options).into(target);
    }

    public static void loadScaledCircledBitmapIntoCustomTarget(String url, int size, CustomTarget<Bitmap> target) {
        RequestOptions options = new RequestOptions().transform(new ScaleCircleTransform(IApplication.getInstance(), size)).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(IApplication.getInstance()).asBitmap().load(url).apply(options).into(target);
    }

    public static void loadBlurredImage(ImageView imageView, String url) {
        // Same blur as loadGaussImage, but disk caching is off and the drawable is set through a
        // CustomTarget instead of being bound to the view.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).
                placeholder(R.drawable.default_image).
                transform(new BlurTransformation(15, 4)).
                dontAnimate();
        Glide.with(IApplication.getInstance()).load(url).apply(requestOptions).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                imageView.setImageDrawable(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }

    public static void preloadBlurredImage(String url) {
        RequestOptions requestOptions = new RequestOptions().transform(new BlurTransformation(15, 4)).diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        // preload() loads at original size into an internal target and releases the result, so its
        // only lasting effect is the blurred entry written to disk under RESOURCE. Both listener
        // callbacks return false, which leaves Glide's normal handling in place.
        Glide.with(IApplication.getInstance()).load(url).apply(requestOptions).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).preload();
    }

    public static void loadBitmap(String url, int w, int h, CustomTarget<Bitmap> customTarget) {
        // override(w, h) makes Glide decode for w by h instead of asking customTarget for its
        // size.
        RequestOptions requestOptions = new RequestOptions().
                diskCacheStrategy(DiskCacheStrategy.NONE).
                override(w, h);
        Glide.with(IApplication.getInstance()).asBitmap().load(url).apply(requestOptions).into(customTarget);
    }

    public static void loadVideoCover(ImageView imageView, String url) {
        // DiskCacheStrategy.ALL writes both the source data and the transformed result to disk,
        // while skipMemoryCache keeps the image out of the memory cache.
        Glide.with(IApplication.getInstance())
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    public static void clear(ImageView imageView) {
        // Cancels any pending load for the view and releases its resource through the
        // application-level request manager.
        Glide.with(IApplication.getInstance()).clear(imageView);
    }
}
