/*
 * Hooks into Glide's setup and has it prefer ARGB_8888 decoding by storing that DecodeFormat in
 * the builder's g field.
 */
package com.mivorio.dev508729.app464580;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
