/*
 * Sorts the cinema list by distance from the device before CinemaListFragment shows it. On Android
 * 6 and later, load asks for coarse location when it is not yet granted, but loads at once either
 * way. Without the permission, filter catches a SecurityException and keeps the server's order.
 * When the user grants it, onRequestPermissionsResult loads again, so the list comes back sorted.
 * filter takes the newest last-known fix among the enabled providers and orders the cinemas by
 * straight-line distance from it.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The cinemas nearest first, from the device's last known location; in the server's order when
 * there is none.
 */
public class CinemaLocalizzaFragment extends CinemaListFragment {

    @Override
    protected void load() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        super.load();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because a single permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) super.load();
    }

    @Override
    protected ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> cinemas) {
        Location here = null;
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix wins: a GPS fix timed 1000 and a network fix timed 2000 give the
                // network one.
                if (location != null && (here == null || location.getTime() > here.getTime())) here = location;
            }
        } catch (SecurityException e) {
            // no permission: the server's order
        }
        if (here == null) return cinemas;
        // The anonymous comparator needs a final copy of the chosen location.
        final Location from = here;
        // Sorts the list passed in, in place, ascending, so the nearest cinema comes first.
        Collections.sort(cinemas, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return Float.compare(distance(from, a), distance(from, b));
            }
        });
        return cinemas;
    }

    private static float distance(Location from, HashMap<String, String> cinema) {
        // "position" is expected as "latitude,longitude" in decimal degrees, such as "45.46,9.19",
        // which gives 45.46 and 9.19.
        String[] position = cinema.get("position").split(",");
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), Double.parseDouble(position[0]), Double.parseDouble(position[1]), result);
        // distanceBetween writes the distance in metres into result[0].
        return result[0];
    }
}
