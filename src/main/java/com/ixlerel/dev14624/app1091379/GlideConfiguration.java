package com.ixlerel.dev14624.app1091379;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for 32-bit pixels, which use more memory than lower-quality
        // formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
