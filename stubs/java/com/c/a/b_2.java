// Stand-in for the shrunk app-state monitor library (com.c.a) that Main_mybees uses: the foreground/background listener.
package com.c.a;

public interface b_2 {

    /** The app came to the foreground: an activity started while none was. */
    void a();

    /** The app went to the background: its last started activity stopped. */
    void b();
}
