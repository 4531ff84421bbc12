package com.mivorio.dev686881.app884088;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded with the full 8888 color format rather than the lower-memory default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
