// Stand-in for the shrunk app-state monitor library (com.c.a) that Main_mybees uses: foreground/background from the activity lifecycle.
package com.c.a;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Counts the activities seen starting since a() and not stopped yet. The first one to start
 * means foreground, the last one to stop means background. Activities already started before
 * a() are not counted, so their later stop does not send the app to the background. A stop for
 * a configuration change (rotation) is not a background, and the restart after it is no new
 * foreground. Callbacks come on the main thread.
 */
public class c_2 implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final List<b_2> listeners = new ArrayList<>();
    private final Set<Activity> started =
            Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
    private boolean running;
    private boolean changingConfigurations;

    c_2(Application application) {
        this.application = application;
    }

    /** Adds a listener; the same listener twice is called once. */
    public void a(b_2 listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Starts watching the activity lifecycle; a second call does nothing. */
    public void a() {
        if (running)
            return;
        running = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Stops watching and forgets the started activities. */
    public void b() {
        if (!running)
            return;
        running = false;
        application.unregisterActivityLifecycleCallbacks(this);
        started.clear();
        changingConfigurations = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean wasEmpty = started.isEmpty();
        if (started.add(activity) && wasEmpty) {
            if (changingConfigurations) {
                changingConfigurations = false;
            } else {
                for (b_2 l : new ArrayList<>(listeners))
                    l.a();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started.remove(activity) && started.isEmpty()) {
            if (activity.isChangingConfigurations()) {
                changingConfigurations = true;
            } else {
                for (b_2 l : new ArrayList<>(listeners))
                    l.b();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        started.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
