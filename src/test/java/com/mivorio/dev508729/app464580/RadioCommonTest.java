package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioCommonTest {
    private static final int FALLBACK = 0xff123456;

    @Test
    public void toolbarColoursFallBackWithoutTheAttributeAndResolveThroughATheme() {
        Context app = RuntimeEnvironment.getApplication();
        // The app theme does not set toolbar_theme, so the Radio screens keep their colours.
        assertEquals(0, ThemeUtils.resolveThemeResId(app, R.attr.toolbar_theme));

        // A theme attribute that is set: the dark action bar overlay of the app theme.
        int barTheme = ThemeUtils.resolveThemeResId(app, android.R.attr.actionBarTheme);
        assertNotEquals(0, barTheme);
        Context bar = ThemeUtils.getThemedContext(app, barTheme);
        // Light text on the dark bar.
        assertEquals(0xdeffffff, ThemeUtils.getForegroundColor(bar));
        assertNotEquals(FALLBACK, ThemeUtils.getAccentColor(bar, FALLBACK));

        Context bare = new ContextWrapper(app) {
            private final Resources.Theme theme = getResources().newTheme();

            @Override
            public Resources.Theme getTheme() {
                return theme;
            }
        };
        assertEquals(FALLBACK, ThemeUtils.getAccentColor(bare, FALLBACK));
    }

    @Test
    public void positionsShowMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
