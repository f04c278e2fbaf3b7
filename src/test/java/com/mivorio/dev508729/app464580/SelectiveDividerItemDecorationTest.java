/*
 * Lays out a 100 by 500 pixel vertical RecyclerView of four 20px rows decorated by
 * SelectiveDividerItemDecoration, then checks the spacing and dividers it produces. Each row
 * holder reports through DividerAware whether it wants a divider, and the adapter sets that per
 * position at bind time. setUp measures and lays out the list before each test, so child tops and
 * a draw pass reflect the decoration.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    private Context context;
    private RecyclerView list;

    private static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        boolean divide;

        Row(View itemView) {
            super(itemView);
        }

        @Override
        public boolean shouldDivide() {
            return divide;
        }
    }

    /** Rows 20px high; position 0 (the header) asks for a divider too, so do 1 and 3. */
    private class Rows extends RecyclerView.Adapter<Row> {
        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 20));
            return new Row(view);
        }

        @Override
        public void onBindViewHolder(Row holder, int position) {
            // Only position 2 gets false, so rows 0, 1 and 3 ask for a divider.
            holder.divide = position != 2;
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new Rows());
        // Any orientation other than the two LinearLayoutManager values, such as 2, throws
        // IllegalArgumentException, as the last test checks.
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // Layout must follow measure so the rows are attached and getChildAt below finds them at
        // their final tops.
        list.layout(0, 0, 100, 500);
    }

    @Test
    public void dividedRowsGetSpacingAndDividerRoomBefore() {
        // padding 16px, divider 1px: row 1 gets edge + gap + divider (33), row 2 nothing,
        // row 3 gap + divider before (17)
        int[] tops = new int[4];
        for (int i = 0; i < 4; i++) {
            tops[i] = list.getChildAt(i).getTop();
        }
        // Traced: row 0 at 0 ends at 20; row 1 at 20 + 33 = 53 ends at 73; row 2 adds nothing so
        // sits at 73 and ends at 93; row 3 at 93 + 17 = 110.
        assertEquals("[0, 53, 73, 110]", Arrays.toString(tops));
        // the last row also gets the edge spacing after it: 130 + 16
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(146, list.getMeasuredHeight());
    }

    @Test
    public void dividerDrawnOnlyAtRowsThatAskPastTheHeader() {
        RecordingCanvas canvas = new RecordingCanvas();
        list.draw(canvas);
        // Row 0 asked for a divider but gets none; rows 1 and 3 each get a 1px full-width line at
        // their top, 53 and 110.
        assertEquals(Arrays.asList(new Rect(0, 53, 100, 54), new Rect(0, 110, 100, 111)), canvas.rects);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsUnknownOrientation() {
        new SelectiveDividerItemDecoration(context, null, 2);
    }
}
