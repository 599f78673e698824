/*
 * Builds a GoogleMap whose delegates are all java.lang.reflect proxies, so map code under test can
 * add markers and circles and read them back. create first gives CameraUpdateFactory a factory
 * delegate, then wraps a map delegate whose addMarker and addCircle calls each return a new proxy.
 * Each of those proxies keeps its own position, center or radius in one-element arrays captured by
 * its handler. Every proxy is built by proxy, which answers equals, hashCode and toString itself
 * and turns missing primitive answers into zero or false.
 */
package it.evvaria.devices;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.function.BiFunction;

/**
 * The Google map a MapFragment hands to its callback, kept in memory (these machines have no Google Play services
 * to draw one): markers and circles remember where they are and how big; camera moves are accepted and ignored.
 */
public final class MapStandIn {

    private MapStandIn() {
    }

    public static GoogleMap create() {
        // Every factory-delegate call returns the called method's name wrapped in an
        // ObjectWrapper, so a camera update always gets a non-null wrapped object; it is set
        // before the map is returned.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(name)));
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (name, args) -> {
            if (name.equals("addMarker")) return marker(((MarkerOptions) args[0]).getPosition());
            if (name.equals("addCircle")) return circle(((CircleOptions) args[0]).getCenter(), ((CircleOptions) args[0]).getRadius());
            // Any other map call falls through to null, which proxy turns into 0 or false where
            // the method returns a primitive.
            return null;
        }));
    }

    private static zzt marker(LatLng start) {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // replace the position; getPosition then returns the latest value passed to setPosition.
        LatLng[] position = {start};
        return proxy(zzt.class, (name, args) -> {
            if (name.equals("setPosition")) position[0] = (LatLng) args[0];
            return name.equals("getPosition") ? position[0] : null;
        });
    }

    private static zzh circle(LatLng start, double startRadius) {
        LatLng[] center = {start};
        double[] radius = {startRadius};
        return proxy(zzh.class, (name, args) -> {
            if (name.equals("setCenter")) center[0] = (LatLng) args[0];
            // The radius arrives boxed as a Double and is unboxed into the captured array, so
            // getRadius returns the last value set.
            if (name.equals("setRadius")) radius[0] = (Double) args[0];
            if (name.equals("getCenter")) return center[0];
            return name.equals("getRadius") ? radius[0] : null;
        });
    }

    /** An implementation of type answering from answer; unanswered calls return zero, false or null. */
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return "MapStandIn." + type.getSimpleName();
            }
            Object result = answer.apply(method.getName(), args);
            // A null answer for a primitive return type would fail on unboxing, so the type's zero
            // is returned instead: a one-element int array holds 0, and a boolean array holds
            // false. void is excluded because Array.newInstance rejects it and null is the right
            // result there.
            if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
                return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            return result;
        }));
    }
}
