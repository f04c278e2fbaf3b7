// Stand-in for Glide's builder under its obfuscated name "f_2": holds the decode format "g"
// that a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
