package com.draderen.kygoalbumoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide settings.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
