package com.cynodex.colopickerview;

/**
 * Told of each colour picked on a {@link ColorPickerView}.
 */
public interface ColorListener {

    /**
     * @param color        the picked colour, opaque ARGB
     * @param isAutoSelect true when the view picked the colour by itself, false when the user
     *                     picked it by touch
     */
    void onColorSelected(int color, boolean isAutoSelect);
}
