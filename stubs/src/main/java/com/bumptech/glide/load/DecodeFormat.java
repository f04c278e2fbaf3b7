// Stand-in for Glide's DecodeFormat: the one format the code names.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
