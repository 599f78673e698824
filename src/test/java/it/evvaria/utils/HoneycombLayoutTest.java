package it.evvaria.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The honeycomb holds exactly the number of cells asked for. */
@RunWith(RobolectricTestRunner.class)
public class HoneycombLayoutTest {

    @Test
    public void buildsExactlyTheCellCountAskedFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // Any layout whose root is a RelativeLayout will do for a cell: TwoLineListItem is one.
        HoneycombLayout honeycomb = new HoneycombLayout(android.R.layout.simple_list_item_2);

        // Several counts and column numbers, rebuilding into the same container each time.
        for (int columns = 3; columns <= 4; columns++) {
            for (int count : new int[] {1, 4, 5, 6, 7, 12}) {
                honeycomb.buildGrid(activity, container, count, columns);

                assertEquals(count, honeycomb.getCells().size());
                int placed = 0;
                for (int r = 0; r < container.getChildCount(); r++) {
                    placed += ((ViewGroup) container.getChildAt(r)).getChildCount();
                }
                assertEquals(count, placed);
            }
        }
    }
}
