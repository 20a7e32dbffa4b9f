package com.raltaZo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888, which keeps full alpha and colour depth at the cost of more
        // memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
