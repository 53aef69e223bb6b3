// Stand-in for the OSRM route service (GET /route/v1/<profile>/<lng,lat;lng,lat...>): straight-line
// legs measured with the haversine formula at a fixed 40 km/h, no road network; used by tests and
// the start command; not the real service.
package com.example.dialatrip.stubs;

import static com.example.dialatrip.stubs.StubBackend.json;

import com.example.dialatrip.stubs.StubBackend.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class RouteService {
    private static final double SPEED_METRES_PER_SECOND = 40_000.0 / 3600.0;
    private static final double EARTH_RADIUS_METRES = 6_371_000.0;
    private static final int POINTS_PER_LEG = 10;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** rest is the path after /route/v1/, e.g. "driving/13.4,52.5;13.5,52.6". */
    Reply route(String rest, List<String[]> query) {
        int slash = rest.indexOf('/');
        if (slash <= 0) {
            return invalid("Expected /route/v1/<profile>/<coordinates>");
        }
        String coordinates = rest.substring(slash + 1);
        if (coordinates.endsWith(".json")) {
            coordinates = coordinates.substring(0, coordinates.length() - ".json".length());
        }
        List<double[]> points = new ArrayList<>();
        for (String pair : coordinates.split(";", -1)) {
            String[] parts = pair.split(",", -1);
            if (parts.length != 2 || !NUMBER.matcher(parts[0]).matches() || !NUMBER.matcher(parts[1]).matches()) {
                return invalid("Query string malformed close to \"" + pair + "\"");
            }
            double lng = Double.parseDouble(parts[0]);
            double lat = Double.parseDouble(parts[1]);
            if (Math.abs(lng) > 180 || Math.abs(lat) > 90) {
                return invalid("Coordinate out of range: " + pair);
            }
            points.add(new double[] {lng, lat});
        }
        if (points.size() < 2) {
            return invalid("At least two coordinates are required");
        }
        // Only "false" drops the geometry here; overview=simplified and overview=full give the
        // same line, unlike OSRM, which thins the line for simplified.
        boolean withGeometry = !"false".equals(StubBackend.param(query, "overview"));
        boolean withSteps = "true".equals(StubBackend.param(query, "steps"));

        JsonArray line = new JsonArray();
        JsonArray legs = new JsonArray();
        double totalDistance = 0;
        for (int leg = 0; leg + 1 < points.size(); leg++) {
            double[] from = points.get(leg);
            double[] to = points.get(leg + 1);
            double distance = haversineMetres(from, to);
            double duration = distance / SPEED_METRES_PER_SECOND;
            totalDistance += distance;
            for (int i = leg == 0 ? 0 : 1; i < POINTS_PER_LEG; i++) {
                line.add(position(interpolate(from, to, i / (double) (POINTS_PER_LEG - 1))));
            }
            JsonArray steps = new JsonArray();
            if (withSteps) {
                // Each leg gets the same three made-up steps (a depart, one turn at the midpoint
                // that alternates right and left from leg to leg, and an arrive), unlike OSRM,
                // which takes its steps from the road network.
                String modifier = leg % 2 == 0 ? "right" : "left";
                steps.add(step(distance / 2, duration / 2, "Route",
                        json("type", "depart", "location", position(from))));
                steps.add(step(distance / 2, duration / 2, "Route", json("type", "turn", "modifier", modifier,
                        "location", position(interpolate(from, to, 0.5)))));
                steps.add(step(0, 0, "", json("type", "arrive", "location", position(to))));
            }
            legs.add(json("distance", round(distance), "duration", round(duration), "weight", round(duration),
                    "summary", "", "steps", steps));
        }
        double totalDuration = totalDistance / SPEED_METRES_PER_SECOND;
        JsonObject route = json("distance", round(totalDistance), "duration", round(totalDuration),
                "weight", round(totalDuration), "weight_name", "duration", "legs", legs);
        if (withGeometry) {
            // The geometry is always GeoJSON, whatever the geometries parameter asks for, unlike
            // OSRM, which returns an encoded polyline by default.
            route.add("geometry", json("type", "LineString", "coordinates", line));
        }
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonArray waypoints = new JsonArray();
        for (double[] point : points) {
            // Waypoints are not snapped to a road: distance is always 0 and hint and name are
            // empty, where OSRM reports the snapping distance, a hint and the street name.
            waypoints.add(json("hint", "", "distance", 0, "name", "", "location", position(point)));
        }
        return new Reply(200, json("code", "Ok", "routes", routes, "waypoints", waypoints));
    }

    private static JsonObject step(double distance, double duration, String name, JsonObject maneuver) {
        return json("distance", round(distance), "duration", round(duration), "name", name,
                "mode", "driving", "maneuver", maneuver);
    }

    private static Reply invalid(String message) {
        return new Reply(400, json("code", "InvalidQuery", "message", message));
    }

    private static double[] interpolate(double[] from, double[] to, double fraction) {
        return new double[] {from[0] + (to[0] - from[0]) * fraction, from[1] + (to[1] - from[1]) * fraction};
    }

    private static JsonArray position(double[] point) {
        JsonArray position = new JsonArray();
        position.add(Math.round(point[0] * 1e6) / 1e6);
        position.add(Math.round(point[1] * 1e6) / 1e6);
        return position;
    }

    private static double haversineMetres(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[1]);
        double lat2 = Math.toRadians(to[1]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to[0] - from[0]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
