package it.evvaria.api;

import android.app.Fragment;

/**
 * Watch page at column 1 of MainActivity. MainActivity only creates it; the phone never writes
 * the "flash" value that Wear_Service relays, so the page has no content.
 */
public class FlashFragment extends Fragment {

    public FlashFragment() {
    }
}
