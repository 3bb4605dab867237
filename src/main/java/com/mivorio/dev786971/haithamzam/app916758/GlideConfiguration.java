package com.mivorio.dev786971.haithamzam.app916758;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide globally.
 */

public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * ARGB_8888 takes four bytes per pixel, double RGB_565, so bitmaps cost more memory.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer higher quality images.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
