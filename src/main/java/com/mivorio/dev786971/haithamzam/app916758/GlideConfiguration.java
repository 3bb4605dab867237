/*
 * A Glide module that sets the app-wide bitmap decode format and registers no extra components.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide globally.
 */

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    /**
     * PREFER_ARGB_8888 uses four bytes per pixel, spending more memory than RGB_565 for fuller
     * colour.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer higher quality images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
