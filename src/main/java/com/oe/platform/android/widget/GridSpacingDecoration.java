/*
 * Gives each cell left and right offsets that together split the gaps evenly over the columns, a
 * top offset in the first row only, and a bottom offset in every row.
 */
package com.oe.platform.android.widget;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps around the cells of a grid: spacing (in dp) between columns and rows and at the edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public GridSpacingDecoration(int spacingDp, int spanCount) {
        // Uses the system display density, so the dp conversion needs no context.
        this.spacing = Math.round(spacingDp * Resources.getSystem().getDisplayMetrics().density);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Each column takes its share of the gaps. With spacing 12 and 3 columns, column 0 gets
        // left 12 and right 4, column 1 gets 8 and 8, and column 2 gets 4 and 12, so each gap
        // between neighbours adds up to 12.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first row gets a top gap, because every row's bottom offset already supplies
        // the gap above the next row.
        if (position < spanCount) outRect.top = spacing;
        outRect.bottom = spacing;
    }
}
