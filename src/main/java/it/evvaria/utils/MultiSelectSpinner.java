package it.evvaria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner that lets the user tick any number of its items.
 *
 * The closed spinner shows the names of the ticked items joined by ", "; a click opens a dialog
 * with one check box per item. Items are identified by their position in the list given to
 * {@link #setItems(List)} / {@link #setItems(String[])}, so {@link #getSelectedIndicies()} lines up
 * with whatever list the caller built the names from. Nothing is ticked until a selection is set
 * or the user ticks something.
 */
public class MultiSelectSpinner extends Spinner {

    /** The item names, in order. */
    private String[] items = new String[0];

    /** selection[i] is true when item i is ticked. Always as long as {@link #items}. */
    private boolean[] selection = new boolean[0];

    /** Single-entry adapter holding the text shown while the spinner is closed. */
    private final ArrayAdapter<String> summaryAdapter;

    public MultiSelectSpinner(Context context) {
        super(context);
        summaryAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        init();
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        summaryAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        init();
    }

    /**
     * Creates the spinner already holding the given items, none of them ticked.
     */
    public MultiSelectSpinner(Context context, List<String> items) {
        this(context);
        setItems(items);
    }

    private void init() {
        summaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter always holds its one summary entry, so the spinner selects and shows it.
        refreshSummary();
        super.setAdapter(summaryAdapter);
    }

    /**
     * Opens the multi-choice dialog instead of the usual single-choice list.
     */
    @Override
    public boolean performClick() {
        // Keep the accessibility event / click sound of a normal view click, but not the
        // Spinner popup.
        if (items.length == 0) {
            return true;
        }
        final boolean[] pending = Arrays.copyOf(selection, selection.length);
        final String[] shown = items;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (getPrompt() != null) {
            builder.setTitle(getPrompt());
        }
        builder.setMultiChoiceItems(shown, pending, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (which >= 0 && which < pending.length) {
                    pending[which] = isChecked;
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Apply only if the items were not replaced while the dialog was open.
                if (shown == items) {
                    System.arraycopy(pending, 0, selection, 0, selection.length);
                    refreshSummary();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
        return true;
    }

    /**
     * Replaces the items with the given names; the selection is cleared.
     */
    public void setItems(String[] items) {
        this.items = items == null ? new String[0] : Arrays.copyOf(items, items.length);
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == null) this.items[i] = "";
        }
        selection = new boolean[this.items.length];
        refreshSummary();
    }

    /**
     * Replaces the items with the given names; the selection is cleared.
     */
    public void setItems(List<String> items) {
        setItems(items == null ? null : items.toArray(new String[items.size()]));
    }

    /**
     * Ticks exactly the items whose name is in the given list (every item carrying that name, if
     * names repeat). Names matching no item are ignored.
     */
    public void setSelection(List<String> names) {
        Arrays.fill(selection, false);
        if (names != null) {
            for (String name : names) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].equals(name)) {
                        selection[i] = true;
                    }
                }
            }
        }
        refreshSummary();
    }

    /**
     * Ticks exactly the items at the given positions. Positions outside the items are ignored.
     */
    public void setSelection(int[] indices) {
        Arrays.fill(selection, false);
        if (indices != null) {
            for (int index : indices) {
                if (index >= 0 && index < selection.length) {
                    selection[index] = true;
                }
            }
        }
        refreshSummary();
    }

    /**
     * Positions of the ticked items, in ascending order; an empty list when none is ticked.
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                selected.add(i);
            }
        }
        return selected;
    }

    /** Puts the names of the ticked items in the closed spinner. */
    private void refreshSummary() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                if (text.length() > 0) text.append(", ");
                text.append(items[i]);
            }
        }
        summaryAdapter.clear();
        summaryAdapter.add(text.toString());
        summaryAdapter.notifyDataSetChanged();
    }
}
