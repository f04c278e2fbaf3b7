// Stand-in for Glide's module interface under its obfuscated name "d.a": a(builder) lets a
// module adjust the builder's options. Nothing here loads images.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
