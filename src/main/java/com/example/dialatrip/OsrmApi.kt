/*
 * Fetches a driving route between two points from an OSRM routing server and turns the JSON reply
 * into app-level route data. The serializable classes mirror the response shape. getDrivingRoute
 * builds the request URL and decodes the reply into them, then keeps only the first route. It
 * converts that route's GeoJSON geometry to latitude/longitude points and flattens the steps of
 * all its legs into RouteStep values, using buildInstruction for the text. Exceptions raised
 * anywhere in that path come back as a failed Result instead of propagating.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.Locale

object OsrmApi {
    /**
     * The dialatrip.osrm.url system property overrides the server root; otherwise the public demo
     * server URL is used.
     */
    private val BASE_URL = System.getProperty("dialatrip.osrm.url", "https://router.project-osrm.org")

    /**
     * One client is created with the object and shared by every route request.
     */
    private val client =
        HttpClient(Android) {
            install(ContentNegotiation) {
                json(
                    Json {
                        // Response fields not declared below are skipped rather than rejected, and
                        // absent nullable fields decode to null.
                        ignoreUnknownKeys = true
                        explicitNulls = false
                    },
                )
            }
        }

    /**
     * Every field has a default, so a reply missing it still decodes to an empty value.
     */
    @Serializable
    data class Geometry(
        val coordinates: List<List<Double>> = emptyList(),
        val type: String = "",
    )

    @Serializable
    data class Maneuver(
        val type: String = "",
        val modifier: String? = null,
        val location: List<Double> = emptyList(),
    )

    @Serializable
    data class RouteStepItem(
        val distance: Double = 0.0,
        val duration: Double = 0.0,
        val name: String = "",
        val maneuver: Maneuver? = null,
    )

    @Serializable
    data class RouteLeg(
        val steps: List<RouteStepItem> = emptyList(),
    )

    /**
     * distance and duration have no defaults, so a route lacking either makes decoding throw,
     * which getDrivingRoute reports as a failure.
     */
    @Serializable
    data class RouteItem(
        val distance: Double,
        val duration: Double,
        val geometry: Geometry? = null,
        val legs: List<RouteLeg> = emptyList(),
    )

    /**
     * code is required in the same way, but its value is never checked.
     */
    @Serializable
    data class RouteResponse(
        val code: String,
        val routes: List<RouteItem> = emptyList(),
    )

    /**
     * maneuverLat and maneuverLng are null when the maneuver or its location has too few entries.
     */
    data class RouteStep(
        val instruction: String,
        val roadName: String,
        val distanceMeters: Double,
        val durationSeconds: Double,
        val maneuverLat: Double?,
        val maneuverLng: Double?,
        val maneuverType: String,
        val modifier: String?,
    )

    /**
     * routePoints hold (latitude, longitude) pairs in route order.
     */
    data class RouteSummary(
        val distanceMeters: Double,
        val durationSeconds: Double,
        val routePoints: List<Pair<Double, Double>>,
        val steps: List<RouteStep> = emptyList(),
    )

    /**
     * Blank names become the literal "the road", which buildInstruction compares against to pick
     * shorter wording.
     */
    private fun cleanRoadName(name: String): String = name.trim().ifBlank { "the road" }

    private fun buildInstruction(
        maneuverType: String,
        modifier: String?,
        roadName: String,
    ): String {
        val road = cleanRoadName(roadName)
        val type = maneuverType.trim().lowercase(Locale.US)
        val side = modifier?.trim()?.lowercase(Locale.US).orEmpty()

        // Type and modifier are matched after trimming and lowercasing. For example, type "Turn",
        // modifier "Slight Right" and a blank name give "Slight right onto the road". Unknown
        // types fall back to "Continue" or "Continue on <road>".
        return when (type) {
            "depart" -> if (road == "the road") "Start route" else "Start on $road"
            "arrive" -> "Arrive at destination"
            "turn" ->
                when (side) {
                    "left" -> "Turn left onto $road"
                    "right" -> "Turn right onto $road"
                    "sharp left" -> "Sharp left onto $road"
                    "sharp right" -> "Sharp right onto $road"
                    "slight left" -> "Slight left onto $road"
                    "slight right" -> "Slight right onto $road"
                    "uturn" -> "Make a U-turn"
                    else -> "Turn onto $road"
                }
            "continue" ->
                when (side) {
                    "left" -> "Keep left on $road"
                    "right" -> "Keep right on $road"
                    else -> "Continue straight on $road"
                }
            "merge" -> "Merge onto $road"
            "on ramp" -> "Take the ramp onto $road"
            "off ramp" -> "Take the exit toward $road"
            "fork" ->
                when (side) {
                    "left" -> "Keep left toward $road"
                    "right" -> "Keep right toward $road"
                    else -> "Keep toward $road"
                }
            "roundabout", "rotary" -> "Enter the roundabout toward $road"
            "roundabout turn" ->
                when (side) {
                    "left" -> "At the roundabout, turn left toward $road"
                    "right" -> "At the roundabout, turn right toward $road"
                    else -> "At the roundabout, continue toward $road"
                }
            "notification" -> "Continue straight on $road"
            "new name" -> "Continue straight onto $road"
            else -> if (road == "the road") "Continue" else "Continue on $road"
        }
    }

    suspend fun getDrivingRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
    ): Result<RouteSummary> {
        return try {
            // OSRM expects longitude before latitude in the path, so start (52.5, 13.4) becomes
            // "13.4,52.5". The query asks for full geometry as GeoJSON arrays plus per-step
            // maneuvers.
            val url = "$BASE_URL/route/v1/driving/$startLng,$startLat;$endLng,$endLat?overview=full&geometries=geojson&steps=true"

            val response: RouteResponse =
                client.request {
                    url(url)
                    method = HttpMethod.Get
                }.body()

            // An empty routes list throws here inside the try, so the caller gets a failed Result.
            val first =
                response.routes.firstOrNull()
                    ?: error("No route found")

            // GeoJSON coordinates are [lng, lat]; route points are (lat, lng)
            val coords =
                first.geometry?.coordinates
                    .orEmpty()
                    .mapNotNull { pair ->
                        if (pair.size >= 2) {
                            Pair(pair[1], pair[0])
                        } else {
                            // Points with fewer than two numbers are dropped rather than failing
                            // the route.
                            null
                        }
                    }

            // Steps from every leg are joined in leg order into one list.
            val steps =
                first.legs
                    .flatMap { leg -> leg.steps }
                    .map { step ->
                        val maneuverLat = step.maneuver?.location?.getOrNull(1)
                        // Maneuver locations are also [lng, lat], so index 1 is latitude and index
                        // 0 is longitude.
                        val maneuverLng = step.maneuver?.location?.getOrNull(0)
                        val type = step.maneuver?.type.orEmpty()
                        val modifier = step.maneuver?.modifier
                        // The stored road name is trimmed but may be blank; only the instruction
                        // text substitutes "the road".
                        val roadName = step.name.trim()
                        RouteStep(
                            instruction = buildInstruction(type, modifier, roadName),
                            roadName = roadName,
                            distanceMeters = step.distance,
                            durationSeconds = step.duration,
                            maneuverLat = maneuverLat,
                            maneuverLng = maneuverLng,
                            maneuverType = type,
                            modifier = modifier,
                        )
                    }

            Result.success(
                RouteSummary(
                    distanceMeters = first.distance,
                    durationSeconds = first.duration,
                    routePoints = coords,
                    steps = steps,
                ),
            )
        } catch (e: Exception) {
            // Network, decoding and no-route errors all arrive here as the Result's exception.
            Result.failure(e)
        }
    }
}
