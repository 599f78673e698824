package it.evvaria.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays {@link ScenarioCell}s out as a honeycomb inside a vertical container.
 *
 * The cells are pointy-topped hexagons placed in rows: even rows hold {@code columns} cells, odd
 * rows hold one cell less and are shifted by half a cell, and every row after the first is pulled
 * up by a quarter of the cell height so that the hexagons interlock. Each cell is created from the
 * cell layout given to the constructor and is exactly {@code containerWidth / columns} pixels wide.
 *
 * {@link #buildGrid} always creates exactly the number of cells asked for, in reading order, and
 * may be called again: the container is cleared and the grid rebuilt each time.
 */
public class HoneycombLayout {

    /** Height of a pointy-topped regular hexagon relative to its width (2 / sqrt(3)). */
    private static final float HEX_HEIGHT_RATIO = 1.1547005f;

    private final int cellLayout;
    private List<ScenarioCell> cells = new ArrayList<ScenarioCell>();

    /**
     * @param cellLayout layout resource inflated into every cell; its root must be a
     *                   RelativeLayout (see {@link ScenarioCell#ScenarioCell})
     */
    public HoneycombLayout(int cellLayout) {
        this.cellLayout = cellLayout;
    }

    /**
     * Clears {@code container} and fills it with {@code cellCount} new cells arranged as a
     * honeycomb of {@code columns} cells per full row.
     *
     * @param activity  the activity the cells are inflated with
     * @param container a vertical LinearLayout that receives one horizontal row per honeycomb row
     * @param cellCount how many cells to create; a negative count is treated as 0
     * @param columns   cells in an even (full) row; values below 1 are treated as 1
     */
    public void buildGrid(Activity activity, LinearLayout container, int cellCount, int columns) {
        // A fresh list, so a list handed out by an earlier call keeps the cells it described.
        cells = new ArrayList<ScenarioCell>();
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);

        if (cellCount < 0) cellCount = 0;
        if (columns < 1) columns = 1;

        int availableWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        if (availableWidth <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            availableWidth = metrics.widthPixels - container.getPaddingLeft() - container.getPaddingRight();
        }
        int cellWidth = Math.max(1, availableWidth / columns);
        int cellHeight = Math.round(cellWidth * HEX_HEIGHT_RATIO);
        int overlap = cellHeight / 4;

        int created = 0;
        int row = 0;
        while (created < cellCount) {
            boolean oddRow = (row % 2) == 1;
            // A single column cannot shift into a shorter row, so it keeps one cell per row.
            int inRow = (oddRow && columns > 1) ? columns - 1 : columns;

            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setClipChildren(false);
            rowLayout.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
            if (row > 0) {
                rowParams.topMargin = -overlap;
            }
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setPadding(oddRow && columns > 1 ? cellWidth / 2 : 0, 0, 0, 0);

            for (int c = 0; c < inRow && created < cellCount; c++) {
                ScenarioCell cell = new ScenarioCell(activity, cellLayout);
                cell.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, cellHeight));
                rowLayout.addView(cell);
                cells.add(cell);
                created++;
            }
            container.addView(rowLayout);
            row++;
        }
        container.setClipChildren(false);
        container.requestLayout();
    }

    /**
     * The cells made by the last {@link #buildGrid} call, in reading order (row by row, left to
     * right). Empty before the first call.
     */
    public List<ScenarioCell> getCells() {
        return cells;
    }
}
