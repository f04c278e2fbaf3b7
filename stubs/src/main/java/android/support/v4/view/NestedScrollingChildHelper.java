// Stand-in for the support library's NestedScrollingChildHelper. It walks the view's parents
// through the framework ViewParent nested-scroll callbacks (API 21) and never calls the view's
// own nested-scroll methods, which delegate back here. The code scrolls by touch only (type 0),
// so every type shares one parent.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    private boolean enabled;
    private ViewParent touchParent;
    private final int[] location = new int[2];
    private int[] tempConsumed;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.enabled && !enabled) {
            stopNestedScroll(0);
        }
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return parent(type) != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (enabled) {
            View child = view;
            ViewParent p = view.getParent();
            while (p != null) {
                // Parents get the framework callbacks, which carry no scroll type, unlike the
                // support library, which passes the type to parents implementing
                // NestedScrollingParent2.
                if (p.onStartNestedScroll(child, view, axes)) {
                    setParent(type, p);
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        ViewParent p = parent(type);
        if (p != null) {
            p.onStopNestedScroll(view);
            setParent(type, null);
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        ViewParent p = parent(0);
        if (enabled && p != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0, startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    startX = location[0];
                    startY = location[1];
                }
                p.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    offsetInWindow[0] = location[0] - startX;
                    offsetInWindow[1] = location[1] - startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        ViewParent p = parent(0);
        if (enabled && p != null) {
            if (dx != 0 || dy != 0) {
                int startX = 0, startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    startX = location[0];
                    startY = location[1];
                }
                if (consumed == null) {
                    if (tempConsumed == null) {
                        tempConsumed = new int[2];
                    }
                    consumed = tempConsumed;
                }
                consumed[0] = 0;
                consumed[1] = 0;
                p.onNestedPreScroll(view, dx, dy, consumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    offsetInWindow[0] = location[0] - startX;
                    offsetInWindow[1] = location[1] - startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        ViewParent p = parent(0);
        return enabled && p != null && p.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        ViewParent p = parent(0);
        return enabled && p != null && p.onNestedPreFling(view, velocityX, velocityY);
    }

    private ViewParent parent(int type) {
        // The type argument is ignored, so touch and non-touch scrolls share one parent, unlike
        // the support library's helper, which keeps a separate parent for each type.
        return touchParent;
    }

    private void setParent(int type, ViewParent p) {
        touchParent = p;
    }
}
