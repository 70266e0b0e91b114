/*
 * Registers a player's legacy UUID under a match name with the backend's adopt-game-uuid endpoint
 * and turns the reply into an AdoptResult. adopt builds the URL from the configured auth base and
 * serialises the request body with Gson. It hands the raw exchange to post and the lenient JSON
 * reading to parseObject. It then maps a 2xx reply, a non-2xx reply or a thrown exception to a
 * result value. Apart from the logger and the Gson instance, the object keeps no state between
 * calls.
 */
package io.github.garvevia.beaconauth.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.garvevia.beaconauth.config.BeaconAuthConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.slf4j.LoggerFactory

/**
 * Client for the beaconauth backend adopt-game-uuid endpoint.
 *
 * Authentication: the player's JWT is sent as a bearer token in the HTTP header.
 */
object AdoptGameUuidClient {
    private val logger = LoggerFactory.getLogger("BeaconAuth/AdoptGameUuid")
    private val gson = Gson()

    /**
     * success is true only together with a non-null gameUuid, and error and message are filled
     * only on the failure paths of adopt.
     */
    data class AdoptResult(
        val success: Boolean,
        val gameUuid: UUID?,
        val adopted: Boolean,
        val mode: String?,
        val error: String?,
        val message: String?
    )

    /**
     * Call backend `/api/v1/user/adopt-game-uuid`.
     */
    fun adopt(
        minecraftJwt: String,
        legacyUuid: UUID,
        matchName: String
    ): AdoptResult {
        val base = BeaconAuthConfig.getAuthBaseUrl().trimEnd('/')
        val url = URI.create("$base/api/v1/user/adopt-game-uuid").toURL()

        val body = gson.toJson(
            mapOf(
                "legacy_uuid" to legacyUuid.toString(),
                "match_name" to matchName
            )
        )

        try {
            // Any exception thrown by post or by the JSON accessors below reaches the catch at the
            // end and becomes error "request_failed".
            val (status, raw) = post(url, minecraftJwt, body)

            if (status in 200..299) {
                val json = parseObject(raw)
                // A missing key gives null here, but a JSON null or a non-primitive value makes
                // asString throw, which ends up as "request_failed".
                val gameUuidRaw = json?.get("game_uuid")?.asString
                val gameUuid = gameUuidRaw?.let {
                    try {
                        UUID.fromString(it)
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                }
                // A 2xx reply without a parseable game_uuid still counts as a failure, with error
                // "invalid_response".
                if (gameUuid == null) {
                    logger.warn("adopt-game-uuid succeeded but response lacked a valid game_uuid: $raw")
                    return AdoptResult(false, null, false, null, "invalid_response", "Adopt response missing game_uuid")
                }
                // An absent adopted flag defaults to false and an absent mode to "adopt".
                val adopted = json?.get("adopted")?.asBoolean ?: false
                val mode = json?.get("mode")?.asString ?: "adopt"
                logger.info(
                    "adopt-game-uuid ok: game_uuid={} adopted={} mode={} match={}",
                    gameUuid,
                    adopted,
                    mode,
                    matchName
                )
                return AdoptResult(true, gameUuid, adopted, mode, null, null)
            } else {
                val json = parseObject(raw)
                // For example, a 403 with an empty body gives error "http_403" and message "HTTP
                // 403", while a non-JSON body becomes the message verbatim.
                val err = json?.get("error")?.asString ?: "http_$status"
                val msg = json?.get("message")?.asString ?: raw.ifBlank { "HTTP $status" }
                logger.warn(
                    "adopt-game-uuid failed for {} ({}): status={} error={} message={}",
                    matchName,
                    legacyUuid,
                    status,
                    err,
                    msg
                )
                return AdoptResult(false, null, false, null, err, msg)
            }
        } catch (e: Exception) {
            // Passing e as the last argument lets SLF4J log the stack trace as well as the
            // message.
            logger.error("adopt-game-uuid request failed for {} ({}): {}", matchName, legacyUuid, e.message, e)
            return AdoptResult(false, null, false, null, "request_failed", e.message ?: "request failed")
        }
    }

    /**
     * POST the JSON [body] to [url] with [bearer] as the bearer token; returns the status and the response text.
     */
    internal fun post(url: URL, bearer: String, body: String): Pair<Int, String> {
        // conn is nullable so that the finally block can disconnect even when setup fails partway.
        var conn: HttpURLConnection? = null
        try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect and read are each limited to 3000 ms, and a timeout surfaces as an
                // exception in adopt's catch.
                connectTimeout = 3000
                readTimeout = 3000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $bearer")
            }

            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }

            val status = conn.responseCode
            val raw: String = try {
                // For error statuses inputStream would throw, so errorStream is read instead; if
                // it is null or reading fails, the body becomes "".
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            } catch (_: IOException) {
                ""
            }
            return status to raw
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Returns null for blank text, malformed JSON, or JSON that is not an object, such as an
     * array, for which asJsonObject throws.
     */
    internal fun parseObject(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        return try {
            JsonParser.parseString(raw).asJsonObject
        } catch (_: Exception) {
            null
        }
    }
}
