package it.evvaria.api;

import android.app.Fragment;

/**
 * Watch page at column 2 of MainActivity. MainActivity only creates it, and no data is meant for
 * it, so the page has no content.
 */
public class CountFragment extends Fragment {

    public CountFragment() {
    }
}
