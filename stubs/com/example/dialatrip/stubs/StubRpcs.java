// Stand-in for the Supabase database functions (POST /rest/v1/rpc/<name>) the passenger app calls:
// trips, offers, payment, rating, trust summary, reports, emergencies and safety PINs; used by tests
// and the start command; not the real service.
package com.example.dialatrip.stubs;

import static com.example.dialatrip.stubs.PostgrestTables.isNull;
import static com.example.dialatrip.stubs.PostgrestTables.text;
import static com.example.dialatrip.stubs.StubBackend.json;

import com.example.dialatrip.stubs.StubBackend.Caller;
import com.example.dialatrip.stubs.StubBackend.HttpError;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Imitates the passenger app's database functions in memory. The call method looks a function up
 * by name in a map filled by the constructor. It rejects unknown names with 404 and callers that
 * are not users with 401, then runs the handler while holding the lock on the shared tables.
 * Handlers read p_-prefixed arguments, check ownership and trip or emergency status, change stored
 * rows in place and return copies or small summary objects. Safety PINs live in a map of this
 * instance keyed by user and role, not in the tables. Failed checks throw an HttpError with code
 * P0001.
 */
final class StubRpcs {
    private static final Set<String> FINISHED_TRIP_STATUSES = Set.of("completed", "cancelled", "unpaid");
    private static final Set<String> PAYABLE_TRIP_STATUSES = Set.of("dropoff_reached", "unpaid", "completed");
    private static final double WAITING_CHARGE_PER_MINUTE = 2.0;
    private static final long EMERGENCY_LIFETIME_MINUTES = 45;
    private static final String PIN_FORMAT = "\\d{4,6}";
    /** Trip columns that exist (as null) on every new trip, as they would in the database. */
    private static final List<String> NULLABLE_TRIP_COLUMNS = List.of(
            "passenger_count", "pit_stop_address", "pit_stop_lat", "pit_stop_lng",
            "pit_stop_2_address", "pit_stop_2_lat", "pit_stop_2_lng",
            "pit_stop_3_address", "pit_stop_3_lat", "pit_stop_3_lng", "rate_per_km", "fare_before_waiting",
            "driver_id", "driver_email", "driver_full_name", "driver_lat", "driver_lng",
            "driver_live_lat", "driver_live_lng", "driver_live_heading", "driver_live_updated_at",
            "selected_offer_id", "accepted_at", "pickup_reached_at", "dropoff_reached_at", "completed_at",
            "cancelled_at", "cancelled_by", "share_token", "share_url", "paid_amount", "paid_at", "rating",
            "passenger_live_lat", "passenger_live_lng", "passenger_live_accuracy_m", "passenger_live_updated_at");

    private final PostgrestTables tables;
    private final String baseUrl;
    private final Map<String, BiFunction<JsonObject, Caller, JsonElement>> functions = new HashMap<>();
    /** Safety PINs per "userId|role": [cancel PIN, duress PIN or null]. */
    private final Map<String, String[]> pins = new HashMap<>();

    StubRpcs(PostgrestTables tables, String baseUrl) {
        this.tables = tables;
        this.baseUrl = baseUrl;
        functions.put("create_app_report", this::createAppReport);
        functions.put("create_emergency_event", this::createEmergencyEvent);
        functions.put("update_emergency_location", this::updateEmergencyLocation);
        functions.put("get_emergency_safety_pin_status", this::getPinStatus);
        functions.put("set_emergency_safety_pins", this::setSafetyPins);
        functions.put("set_emergency_cancel_pin", this::setCancelPin);
        functions.put("cancel_emergency_event", this::cancelEmergencyEvent);
        functions.put("update_passenger_trip_location", this::updatePassengerTripLocation);
        functions.put("create_trip", this::createTrip);
        functions.put("select_trip_offer", this::selectTripOffer);
        functions.put("cancel_trip", this::cancelTrip);
        functions.put("enable_trip_sharing", this::enableTripSharing);
        functions.put("disable_trip_sharing", this::disableTripSharing);
        functions.put("get_trip_driver_payment_details", this::getDriverPaymentDetails);
        functions.put("record_trip_direct_payment", this::recordDirectPayment);
        functions.put("submit_trip_rating", this::submitTripRating);
        functions.put("get_passenger_trust_summary", this::getPassengerTrustSummary);
    }

    JsonElement call(String name, JsonObject body, Caller caller) {
        BiFunction<JsonObject, Caller, JsonElement> function = functions.get(name);
        if (function == null) {
            throw StubBackend.postgrestError(404, "PGRST202",
                    "Could not find the function public." + name + " in the schema cache");
        }
        if (!caller.isUser()) {
            throw StubBackend.postgrestError(401, "42501", "permission denied for function " + name);
        }
        synchronized (tables) {
            return function.apply(body, caller);
        }
    }

    // ---- reports and emergencies ----

    private JsonElement createAppReport(JsonObject body, Caller caller) {
        String description = optionalText(body, "p_description");
        check(description != null && !description.isBlank(), 400, "Report description is required");
        String role = optionalText(body, "p_reporter_role");
        JsonObject report = json("reporter_id", caller.userId(), "reporter_email", caller.email(),
                "reporter_role", role == null ? "passenger" : role, "trip_id", optionalText(body, "p_trip_id"),
                "description", description.trim(), "status", "open");
        return tables.insert("app_reports", report).deepCopy();
    }

    private JsonElement createEmergencyEvent(JsonObject body, Caller caller) {
        String token = StubBackend.randomToken(24);
        String url = baseUrl + "/emergency/?token=" + token;
        String expiresAt = StubBackend.timestamp(OffsetDateTime.now().plusMinutes(EMERGENCY_LIFETIME_MINUTES));
        JsonObject event = json("token", token, "url", url, "expires_at", expiresAt, "status", "active",
                "escalated", false, "user_id", caller.userId(), "user_email", caller.email(), "last_location_at", null,
                "cancelled_at", null, "escalated_at", null, "cancel_reason", null, "cancel_other_description", null);
        copyInto(event, withoutPrefix(body));
        tables.insert("emergency_events", event);
        return json("emergency_id", text(event.get("id")), "emergency_token", token,
                "emergency_url", url, "expires_at", expiresAt);
    }

    private JsonElement updateEmergencyLocation(JsonObject body, Caller caller) {
        JsonObject event = ownEmergency(body, caller);
        check(isTracking(event), 409, "Emergency is no longer active");
        Double lat = number(body, "p_lat");
        Double lng = number(body, "p_lng");
        check(lat != null && lng != null, 400, "p_lat and p_lng are required");
        Double accuracy = number(body, "p_accuracy_m");
        String role = optionalText(body, "p_role");
        String prefix = "driver".equals(role) ? "driver_" : "passenger_";
        String now = StubBackend.now();
        tables.insert("emergency_locations", json("emergency_id", text(event.get("id")),
                "role", role == null ? "passenger" : role, "lat", lat, "lng", lng, "accuracy_m", accuracy,
                "recorded_at", now));
        event.addProperty(prefix + "lat", lat);
        event.addProperty(prefix + "lng", lng);
        event.addProperty(prefix + "accuracy_m", accuracy);
        event.addProperty("last_location_at", now);
        return json("ok", true);
    }

    private JsonElement cancelEmergencyEvent(JsonObject body, Caller caller) {
        JsonObject event = ownEmergency(body, caller);
        String[] userPins = pins.get(pinKey(caller, body));
        check(userPins != null && userPins[0] != null, 400, "Emergency Cancel PIN not set");
        check(isTracking(event), 409, "Emergency is no longer active");
        String reason = optionalText(body, "p_reason");
        String otherDescription = optionalText(body, "p_other_description");
        boolean other = reason != null && reason.trim().equalsIgnoreCase("Other");
        check(!other || (otherDescription != null && !otherDescription.isBlank()), 400,
                "Please describe the reason for cancelling");
        String pin = optionalText(body, "p_pin");
        String cancelPin = userPins[0];
        String duressPin = userPins[1] != null ? userPins[1] : new StringBuilder(cancelPin).reverse().toString();
        String now = StubBackend.now();
        if (cancelPin.equals(pin)) {
            event.addProperty("status", "cancelled");
            event.addProperty("cancelled_at", now);
        } else if (duressPin.equals(pin)) {
            event.addProperty("status", "escalated");
            event.addProperty("escalated", true);
            event.addProperty("escalated_at", now);
        } else {
            throw fail(400, "Incorrect Emergency Cancel PIN");
        }
        event.addProperty("cancel_reason", reason);
        event.addProperty("cancel_other_description", otherDescription);
        boolean tracking = event.get("status").getAsString().equals("escalated");
        return json("local_cancelled", true, "public_tracking_active", tracking,
                "message", "Emergency cancelled", "expires_at", tracking ? text(event.get("expires_at")) : null);
    }

    private JsonObject ownEmergency(JsonObject body, Caller caller) {
        JsonObject event = tables.findById("emergency_events", optionalText(body, "p_emergency_id"));
        check(event != null && caller.userId().equals(text(event.get("user_id"))), 404, "Emergency not found");
        return event;
    }

    /** Active or escalated and not past expires_at; an active event past its expiry becomes "expired". */
    private static boolean isTracking(JsonObject event) {
        String status = text(event.get("status"));
        if (!"active".equals(status) && !"escalated".equals(status)) {
            return false;
        }
        if (OffsetDateTime.parse(text(event.get("expires_at"))).isBefore(OffsetDateTime.now())) {
            event.addProperty("status", "expired");
            return false;
        }
        return true;
    }

    // ---- safety PINs ----

    private JsonElement getPinStatus(JsonObject body, Caller caller) {
        return pinStatus(pins.get(pinKey(caller, body)));
    }

    private JsonElement setSafetyPins(JsonObject body, Caller caller) {
        String cancelPin = optionalText(body, "p_cancel_pin");
        String duressPin = optionalText(body, "p_duress_pin");
        check(cancelPin != null && cancelPin.matches(PIN_FORMAT), 400, "PIN must be 4 to 6 digits");
        check(duressPin == null || duressPin.matches(PIN_FORMAT), 400, "Duress PIN must be 4 to 6 digits");
        check(!cancelPin.equals(duressPin), 400, "Duress PIN must differ from the Emergency Cancel PIN");
        String[] userPins = {cancelPin, duressPin};
        pins.put(pinKey(caller, body), userPins);
        return pinStatus(userPins);
    }

    private JsonElement setCancelPin(JsonObject body, Caller caller) {
        String newPin = optionalText(body, "p_new_cancel_pin");
        check(newPin != null && newPin.matches(PIN_FORMAT), 400, "PIN must be 4 to 6 digits");
        String key = pinKey(caller, body);
        String[] userPins = pins.computeIfAbsent(key, k -> new String[2]);
        check(userPins[0] == null || userPins[0].equals(optionalText(body, "p_current_cancel_pin")),
                400, "Current Emergency Cancel PIN is incorrect");
        check(!newPin.equals(userPins[1]), 400, "Emergency Cancel PIN must differ from the Duress PIN");
        userPins[0] = newPin;
        return pinStatus(userPins);
    }

    private static String pinKey(Caller caller, JsonObject body) {
        String role = optionalText(body, "p_user_role");
        return caller.userId() + "|" + (role == null || role.isBlank() ? "passenger" : role.trim().toLowerCase());
    }

    private static JsonObject pinStatus(String[] userPins) {
        return json("has_cancel_pin", userPins != null && userPins[0] != null,
                "has_duress_pin", userPins != null && userPins[1] != null);
    }

    // ---- trips ----

    private JsonElement createTrip(JsonObject body, Caller caller) {
        check(number(body, "p_pickup_lat") != null && number(body, "p_pickup_lng") != null
                && number(body, "p_dropoff_lat") != null && number(body, "p_dropoff_lng") != null,
                400, "Pickup and dropoff coordinates are required");
        boolean hasActiveTrip = !tables.where("trips", row -> caller.userId().equals(text(row.get("passenger_id")))
                && !isFinished(text(row.get("status")))).isEmpty();
        check(!hasActiveTrip, 409, "You already have an active trip");
        JsonObject trip = new JsonObject();
        NULLABLE_TRIP_COLUMNS.forEach(column -> trip.add(column, JsonNull.INSTANCE));
        copyInto(trip, withoutPrefix(body));
        String requestType = text(trip.get("request_type"));
        if (requestType == null || requestType.isBlank()) {
            trip.addProperty("request_type", "passenger");
        }
        Double pitStops = number(body, "p_pit_stop_count");
        trip.addProperty("pit_stop_count", pitStops == null ? 0 : pitStops.intValue());
        trip.addProperty("has_pit_stop", pitStops != null && pitStops > 0);
        if (isNull(trip.get("is_return_trip"))) {
            trip.addProperty("is_return_trip", false);
        }
        for (String column : List.of("estimated_distance_km", "estimated_duration_min", "estimated_fare",
                "pit_stop_waiting_minutes", "destination_waiting_minutes", "total_waiting_minutes")) {
            if (isNull(trip.get(column))) {
                trip.addProperty(column, 0);
            }
        }
        trip.addProperty("passenger_id", caller.userId());
        trip.addProperty("passenger_email", caller.email());
        trip.addProperty("status", "requested");
        trip.addProperty("share_enabled", false);
        trip.addProperty("created_at", StubBackend.now());
        return tables.insert("trips", trip).deepCopy();
    }

    private JsonElement selectTripOffer(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        check(caller.userId().equals(optionalText(body, "p_passenger_id")), 403,
                "Trip does not belong to this passenger");
        check("requested".equals(text(trip.get("status"))), 409, "Trip is no longer open for offers");
        String tripId = text(trip.get("id"));
        JsonObject offer = tables.findById("trip_offers", optionalText(body, "p_offer_id"));
        check(offer != null && tripId.equals(text(offer.get("trip_id"))) && "pending".equals(text(offer.get("status"))),
                409, "Offer is no longer available");
        String now = StubBackend.now();
        setOfferStatus(offer, "accepted", now);
        pendingOffers(tripId).forEach(other -> setOfferStatus(other, "rejected", now));
        trip.addProperty("status", "accepted");
        trip.addProperty("accepted_at", now);
        trip.add("selected_offer_id", offer.get("id").deepCopy());
        copyColumns(offer, trip, "driver_id", "driver_email", "driver_full_name", "driver_lat", "driver_lng");
        if (!isNull(offer.get("offered_fare"))) {
            trip.add("estimated_fare", offer.get("offered_fare").deepCopy());
        }
        return trip.deepCopy();
    }

    private JsonElement cancelTrip(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        String status = text(trip.get("status"));
        check(!"completed".equals(status) && !"cancelled".equals(status), 409, "Trip can no longer be cancelled");
        String now = StubBackend.now();
        trip.addProperty("status", "cancelled");
        trip.addProperty("cancelled_by", "passenger");
        trip.addProperty("cancelled_at", now);
        trip.addProperty("completed_at", now);
        pendingOffers(text(trip.get("id"))).forEach(offer -> setOfferStatus(offer, "withdrawn", now));
        return trip.deepCopy();
    }

    private JsonElement enableTripSharing(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        String token = text(trip.get("share_token"));
        if (token == null || token.isBlank()) {
            token = StubBackend.randomToken(18);
        }
        String url = baseUrl + "/track/?token=" + token;
        trip.addProperty("share_enabled", true);
        trip.addProperty("share_token", token);
        trip.addProperty("share_url", url);
        return json("share_enabled", true, "share_token", token, "share_url", url);
    }

    private JsonElement disableTripSharing(JsonObject body, Caller caller) {
        ownTrip(body, caller).addProperty("share_enabled", false);
        return json("share_enabled", false);
    }

    private JsonElement updatePassengerTripLocation(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        check(!isFinished(text(trip.get("status"))), 409, "Trip is no longer active");
        Double lat = number(body, "p_lat");
        Double lng = number(body, "p_lng");
        check(lat != null && lng != null, 400, "p_lat and p_lng are required");
        Double accuracy = number(body, "p_accuracy_m");
        trip.addProperty("passenger_live_lat", lat);
        trip.addProperty("passenger_live_lng", lng);
        trip.addProperty("passenger_live_accuracy_m", accuracy);
        trip.addProperty("passenger_live_updated_at", StubBackend.now());
        return json("ok", true);
    }

    // ---- payment, rating and trust ----

    private JsonElement getDriverPaymentDetails(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        String driverId = text(trip.get("driver_id"));
        check(driverId != null && !driverId.isBlank(), 409, "No driver assigned");
        double amount = rowNumber(trip, "estimated_fare");
        if (isNull(trip.get("fare_before_waiting"))) {
            amount += rowNumber(trip, "total_waiting_minutes") * WAITING_CHARGE_PER_MINUTE;
        }
        JsonObject driver = tables.findById("driver_profiles", driverId);
        JsonObject details = json("amount", Math.round(amount * 100) / 100.0);
        copyColumns(driver == null ? new JsonObject() : driver, details,
                "payshap_reference", "payshap_phone", "bank_name", "account_holder", "account_number");
        return details;
    }

    private JsonElement recordDirectPayment(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        Double amount = number(body, "p_amount");
        check(amount != null && amount > 0, 400, "Payment amount must be greater than zero");
        String status = text(trip.get("status"));
        check(status != null && PAYABLE_TRIP_STATUSES.contains(status), 409, "Trip is not ready for payment");
        String now = StubBackend.now();
        trip.addProperty("paid_amount", amount);
        trip.addProperty("paid_at", now);
        trip.addProperty("status", "completed");
        if (isNull(trip.get("completed_at"))) {
            trip.addProperty("completed_at", now);
        }
        return trip.deepCopy();
    }

    private JsonElement submitTripRating(JsonObject body, Caller caller) {
        JsonObject trip = ownTrip(body, caller);
        Double rating = number(body, "p_rating");
        check(rating != null && (rating == -1 || rating == 0 || rating == 1), 400, "Rating must be -1, 0 or 1");
        check("completed".equals(text(trip.get("status"))), 409, "Only completed trips can be rated");
        check(isNull(trip.get("rating")), 409, "Trip already rated");
        trip.addProperty("rating", rating.intValue());
        JsonElement driverId = trip.get("driver_id");
        tables.insert("trip_ratings", json("trip_id", text(trip.get("id")), "rater_id", caller.userId(),
                "rater_role", "passenger", "rated_role", "driver",
                "rated_id", isNull(driverId) ? null : text(driverId), "rating", rating.intValue()));
        return json("trip_id", text(trip.get("id")), "rating", rating.intValue());
    }

    private JsonElement getPassengerTrustSummary(JsonObject body, Caller caller) {
        String requested = optionalText(body, "p_passenger_id");
        String passengerId = requested == null || requested.isBlank() ? caller.userId() : requested;
        int completedTrips = tables.where("trips", row -> passengerId.equals(text(row.get("passenger_id")))
                && "completed".equals(text(row.get("status")))).size();
        List<JsonObject> ratings = tables.where("trip_ratings", row -> "passenger".equals(text(row.get("rated_role")))
                && passengerId.equals(text(row.get("rated_id"))));
        long positive = ratings.stream().filter(row -> rowNumber(row, "rating") == 1).count();
        int totalRatings = ratings.size();
        int positivePercent = totalRatings == 0 ? 0 : (int) Math.round(100.0 * positive / totalRatings);
        String label;
        if (totalRatings == 0) {
            label = "New Passenger";
        } else if (positivePercent >= 80) {
            label = "Trusted Passenger";
        } else if (positivePercent >= 50) {
            label = "Good Passenger";
        } else {
            label = "Low Trust Passenger";
        }
        return json("completed_trips", completedTrips, "total_ratings", totalRatings,
                "positive_percent", positivePercent, "trust_label", label);
    }

    // ---- helpers ----

    private JsonObject ownTrip(JsonObject body, Caller caller) {
        String tripId = optionalText(body, "p_trip_id");
        check(tripId != null && !tripId.isBlank(), 400, "p_trip_id is required");
        JsonObject trip = tables.findById("trips", tripId);
        check(trip != null, 404, "Trip not found");
        check(caller.userId().equals(text(trip.get("passenger_id"))), 403,
                "Trip does not belong to this passenger");
        return trip;
    }

    private List<JsonObject> pendingOffers(String tripId) {
        return tables.where("trip_offers", row -> tripId.equals(text(row.get("trip_id")))
                && "pending".equals(text(row.get("status"))));
    }

    private static void setOfferStatus(JsonObject offer, String status, String now) {
        offer.addProperty("status", status);
        offer.addProperty("responded_at", now);
    }

    private static void copyColumns(JsonObject from, JsonObject to, String... columns) {
        for (String column : columns) {
            JsonElement value = from.get(column);
            to.add(column, value == null ? JsonNull.INSTANCE : value.deepCopy());
        }
    }

    private static void copyInto(JsonObject to, JsonObject from) {
        from.entrySet().forEach(entry -> to.add(entry.getKey(), entry.getValue()));
    }

    private static boolean isFinished(String status) {
        return status != null && FINISHED_TRIP_STATUSES.contains(status);
    }

    /** The p_ arguments under their names without the "p_" prefix. */
    private static JsonObject withoutPrefix(JsonObject body) {
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            if (entry.getKey().startsWith("p_")) {
                row.add(entry.getKey().substring(2), entry.getValue().deepCopy());
            }
        }
        return row;
    }

    private static String optionalText(JsonObject body, String key) {
        JsonElement value = body.get(key);
        if (isNull(value)) {
            return null;
        }
        if (!value.isJsonPrimitive()) {
            throw fail(400, key + " must be a string");
        }
        return value.getAsString();
    }

    private static Double number(JsonObject body, String key) {
        String value = optionalText(body, key);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw fail(400, key + " must be a number");
        }
    }

    private static double rowNumber(JsonObject row, String key) {
        try {
            Double value = number(row, key);
            return value == null ? 0 : value;
        } catch (HttpError e) {
            return 0;
        }
    }

    private static void check(boolean condition, int status, String message) {
        if (!condition) {
            throw fail(status, message);
        }
    }

    private static HttpError fail(int status, String message) {
        return StubBackend.postgrestError(status, "P0001", message);
    }
}
