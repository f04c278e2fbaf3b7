package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The size of a video thumbnail: the display's width, and the height that keeps the given
 * "W:H" ratio (16:9 when the ratio does not parse).
 */
public class VideoLayoutParams {
    public final int width;
    public final int height;

    public VideoLayoutParams(Context context, String ratio) {
        int w = 16;
        int h = 9;
        String[] parts = ratio != null ? ratio.split(":") : new String[0];
        if (parts.length == 2) {
            try {
                int pw = Integer.parseInt(parts[0].trim());
                int ph = Integer.parseInt(parts[1].trim());
                if (pw > 0 && ph > 0) {
                    w = pw;
                    h = ph;
                }
            } catch (NumberFormatException e) {
                // keeps 16:9
            }
        }
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = width * h / w;
    }

    /**
     * Gives the view this width and height.
     */
    public void apply(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
