// Stand-in for the support library's LinearLayoutManager: vertical only (the one constructor
// the code calls); it reports which items are on screen and scrolls an item to the top.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the first item at least partly on screen, or NO_POSITION. */
    public int findFirstVisibleItemPosition() {
        return findFirst(1);
    }

    /** The adapter position of the first item wholly on screen, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        return findFirst(2);
    }

    private int findFirst(int minPart) {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (visiblePart(child) >= minPart) {
                    return recyclerView.getChildLayoutPosition(child);
                }
            }
        }
        return NO_POSITION;
    }

    /**
     * Brings the item at the position to the top. Before the list is laid out the position is
     * kept and applied at the next layout; one beyond the last item means the last item.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null && recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
            recyclerView.scrollToChild(position);
        } else {
            pendingPosition = position;
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }
    }
}
