package it.evvaria.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Selecting items of the multi-select spinner by name and by position. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectSpinnerTest {

    @Test
    public void selectionByNameAndByIndexGiveTheTickedPositions() {
        // Built with the option values, then given the display names, as the scenario forms do.
        MultiSelectSpinner spinner = new MultiSelectSpinner(RuntimeEnvironment.getApplication(),
                Arrays.asList("3", "5", "7", "9"));
        spinner.setItems(Arrays.asList("Kitchen", "Hall", "Garden", "Garage"));
        assertEquals(Arrays.<Integer>asList(), spinner.getSelectedIndicies());

        spinner.setSelection(Arrays.asList("Garden", "Kitchen"));
        assertEquals(Arrays.asList(0, 2), spinner.getSelectedIndicies());

        spinner.setSelection(new int[] {3, 1});
        assertEquals(Arrays.asList(1, 3), spinner.getSelectedIndicies());
    }
}
