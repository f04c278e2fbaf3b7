/*
 * Checks two small helpers: FlagUtils.isFlagSet holds for 12 (binary 1100) but not for 7 (0111),
 * and after GlideConfiguration's a runs on a fresh f_2, its g field holds PREFER_ARGB_8888.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;

public class SmallHelpersTest {
    @Test
    public void flagIsBitThree() {
        assertTrue(FlagUtils.isFlagSet(12));
        assertFalse(FlagUtils.isFlagSet(7));
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        f_2 builder = new f_2();
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
