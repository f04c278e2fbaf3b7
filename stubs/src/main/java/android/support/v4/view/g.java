// Stand-in for the support library's MenuItemCompat under its obfuscated name "g": b() expands
// the item's action view (a refresh item shows its progress view), a() collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
