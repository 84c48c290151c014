package com.mivorio.dev710560.app899058;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode images as ARGB_8888 instead of its default format.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
