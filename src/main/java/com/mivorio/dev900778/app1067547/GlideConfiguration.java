package com.mivorio.dev900778.app1067547;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Glide is told to prefer the ARGB_8888 format when decoding images.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
