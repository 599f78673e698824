// Stand-in for the shrunk app-state monitor library (com.c.a) that Main_mybees uses: the monitor factory.
package com.c.a;

import android.app.Application;

public final class d_2 {

    private d_2() {
    }

    /** A new monitor for this application; it watches nothing until c_2.a() starts it. */
    public static c_2 a(Application application) {
        return new c_2(application);
    }
}
