/*
 * Checks that a MivorioActivity refused by isAccessAllowed finishes itself during creation and
 * shows the access_refused text in a toast. GatedScreen fills the hooks with fixed values and a
 * real layout so that onCreate can run.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen asking for a requirement other than "none". */
    public static class GatedScreen extends MivorioActivity {
        /**
         * Static, so every GatedScreen shares one checker.
         */
        private static MivorioActivity.AccessChecker checker = new MivorioActivity.AccessChecker();

        @Override
        public String[] getActivityClassNames() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTypeName() {
            return "Test";
        }

        @Override
        protected String getActivityTitle() {
            return "Gated";
        }

        @Override
        protected boolean isAccessAllowed() {
            // No setup grants "subscribers", and the test expects this check to refuse.
            return checker.checkAccess(this, "subscribers");
        }

        @Override
        protected void setContentLayout() {
            setContentView(R.layout.home_main);
        }
    }

    @Test
    public void refusedScreenSaysSoAndFinishes() {
        // Only create() runs, so the refusal and the finish must happen inside onCreate.
        GatedScreen screen = Robolectric.buildActivity(GatedScreen.class).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.access_refused), ShadowToast.getTextOfLatestToast());
    }
}
