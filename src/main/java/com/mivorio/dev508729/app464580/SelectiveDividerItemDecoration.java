/*
 * A RecyclerView decoration for vertical or horizontal linear lists. It adds spacing around items
 * and draws the theme's list divider only before items whose ViewHolder asks for one.
 * getItemOffsets reserves edge spacing at the first item after the header and at the last item,
 * plus spacing and the divider's size before each dividing item past position 0. onDraw paints the
 * divider along the leading edge of each visible dividing child.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * If this interface is implemented by the item's <code>ViewHolder</code>,
     * its {@link #shouldDivide()} decides whether a divider is drawn before the item.
     */
    public interface DividerAware {
        boolean shouldDivide();
    }

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    /**
     * Left false, so ViewHolders that do not implement DividerAware get no divider.
     */
    private boolean drawByDefault;
    private int spacing;
    private int edgeSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's android:listDivider drawable; offsets and drawing use its intrinsic
        // height or width.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        divider = a.getDrawable(0);
        a.recycle();
        // Only LinearLayoutManager.HORIZONTAL or VERTICAL is accepted; any other value throws.
        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Position 0 is treated as a header, so the leading edge spacing goes to position 1
        // instead.
        this.hasHeader = true;
        this.spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeSpacing = this.spacing;
    }

    /**
     * A ViewHolder implementing DividerAware decides for its own item; any other holder falls back
     * to drawByDefault.
     */
    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        return (vh instanceof DividerAware) ?
                ((DividerAware) vh).shouldDivide() : drawByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childPos = parent.getChildLayoutPosition(view);
        final int count = parent.getAdapter().getItemCount();
        int leadSpace, trailSpace;
        // The first item after the header takes the leading edge space, and the last adapter item
        // takes the trailing one. If position 1 is also the last item, only the leading space is
        // given.
        if(childPos == (hasHeader ? 1 : 0)) {
            leadSpace = edgeSpacing;
            trailSpace = 0;
        }
        else if(childPos == parent.getAdapter().getItemCount() - 1) {
            leadSpace = 0;
            trailSpace = edgeSpacing;
        }
        else {
            leadSpace = 0;
            trailSpace = 0;
        }
        // Position 0 never gets a divider gap. With spacing 16 and a 2 px divider in a vertical
        // list, a dividing middle item gets a top offset of 16 + 2 = 18, and a dividing position 1
        // gets 16 + 16 + 2 = 34.
        if(childPos > 0 && shouldDivide(view, parent)) {
            leadSpace += spacing;
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadSpace + divider.getIntrinsicHeight(), 0, trailSpace);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadSpace + divider.getIntrinsicWidth(), 0, trailSpace, 0);
            }
        }
        else {
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadSpace, 0, trailSpace);
            }
            else {
                outRect.set(leadSpace, 0, trailSpace, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Each divider spans the parent's width inside its horizontal padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int decorHeight = divider.getIntrinsicHeight();
            // The loop index counts attached child views, not adapter positions, so the first view
            // on screen is passed over whatever its position.
            for (int item = 1; item < childCount; item++) {
                // starting from 1 to skip the first element which is never drawn on
                final View child = parent.getChildAt(item);
                if(!shouldDivide(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts at the child's top edge less its top margin. It is shifted by
                // the Y translation, where adding 0.5 before the int cast rounds a positive
                // translation to the nearest pixel, so it follows item animations.
                final int top = (int) (child.getTranslationY() + 0.5f) + child.getTop() -
                        params.topMargin;
                divider.setBounds(left, top, right, top + decorHeight);
                divider.draw(canvas);
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int decorWidth = divider.getIntrinsicWidth();
            for (int item = 1; item < childCount; item++) {
                // starting from 1 to skip the first element which is never drawn on
                final View child = parent.getChildAt(item);
                if(!shouldDivide(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                // This mirrors the vertical case on the X axis: the divider starts at the child's
                // left edge less its left margin, plus its rounded X translation, and spans the
                // parent's height inside its padding.
                final int left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() -
                        params.leftMargin;
                divider.setBounds(left, top, left + decorWidth, bottom);
                divider.draw(canvas);
            }
        }
    }
}
