// Stand-in for the platform geocoding service behind android.location.Geocoder (a Robolectric
// shadow registered for every run in robolectric.properties): forward and reverse look-ups answered
// from the places a run registers with addPlace and from "lat, lng" text; an unknown address finds
// nothing. Not the real service.
package com.example.dialatrip.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowGeocoderStandIn {
    /** A registered place is found by a reverse look-up this close to it. */
    private static final float REVERSE_RADIUS_METRES = 150f;
    private static final Pattern COORDINATES =
            Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static final Map<String, double[]> PLACES = new LinkedHashMap<>();

    /** Registers a place by its name (its address line) and position. */
    public static synchronized void addPlace(String name, double lat, double lng) {
        PLACES.put(name, new double[] {lat, lng});
    }

    @Resetter
    public static synchronized void reset() {
        PLACES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The place named exactly (ignoring case) first, then places whose name contains the text. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        String query = locationName == null ? "" : locationName.trim();
        if (query.isEmpty()) {
            return found;
        }
        Matcher coordinates = COORDINATES.matcher(query);
        if (coordinates.matches()) {
            found.add(address(query, Double.parseDouble(coordinates.group(1)), Double.parseDouble(coordinates.group(2))));
            return found;
        }
        String lower = query.toLowerCase(Locale.ROOT);
        synchronized (ShadowGeocoderStandIn.class) {
            for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
                if (place.getKey().equalsIgnoreCase(query)) {
                    found.add(address(place.getKey(), place.getValue()[0], place.getValue()[1]));
                }
            }
            for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
                if (found.size() >= maxResults) {
                    break;
                }
                if (!place.getKey().equalsIgnoreCase(query) && place.getKey().toLowerCase(Locale.ROOT).contains(lower)) {
                    found.add(address(place.getKey(), place.getValue()[0], place.getValue()[1]));
                }
            }
        }
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    /** The nearest registered place within REVERSE_RADIUS_METRES, or nothing. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        String nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        synchronized (ShadowGeocoderStandIn.class) {
            for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, place.getValue()[0], place.getValue()[1], distance);
                if (distance[0] <= REVERSE_RADIUS_METRES && distance[0] < nearestDistance) {
                    nearest = place.getKey();
                    nearestDistance = distance[0];
                }
            }
            if (nearest != null && maxResults > 0) {
                found.add(address(nearest, PLACES.get(nearest)[0], PLACES.get(nearest)[1]));
            }
        }
        return found;
    }

    private static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setFeatureName(line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }
}
