// Stand-in for the phone's GPS receiver: delivers what a receiver reports to the location
// listeners that the app registered, from values its caller gives. Provider status goes through
// onStatusChanged, as phones before Android 10 reported it (Robolectric never calls it); fixes go
// through Robolectric's location manager.
package group.vympel.hygrovisionbl.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.LinkedHashSet;

import static org.robolectric.Shadows.shadowOf;

public final class GpsReceiver {

    private GpsReceiver() {
    }

    /** Reports the provider's status (0 out of service, 1 temporarily unavailable, 2 available). */
    public static void status(Context context, String provider, int status) {
        for (LocationListener listener : new LinkedHashSet<>(shadowOf(manager(context)).getLocationUpdateListeners())) {
            listener.onStatusChanged(provider, status, new Bundle());
        }
    }

    /** Reports a fix of the provider; listeners get it when the main looper idles. */
    public static void fix(Context context, String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager(context)).simulateLocation(location);
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
