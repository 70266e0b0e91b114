/*
 * Sends a Mojang UUID and player name to the backend's resolve or auto-provision endpoint and
 * turns the reply into a sealed outcome for the caller to branch on. Both public calls go through
 * post. It builds the URL from the configured base, passes the link secret and a JSON body to
 * AdoptGameUuidClient.post, and folds the reply, or any exception, into an Answer. resolve reads
 * 404 as NotLinked, and autoProvision reads 409 with error must_link as MustLink. Both read 429 as
 * RateLimited, and any other reply without an identity becomes Failed, carrying the backend's
 * error and message.
 */
package io.github.garvevia.beaconauth.server

import com.google.gson.Gson
import io.github.garvevia.beaconauth.config.BeaconAuthConfig
import java.net.URI
import java.util.UUID
import org.slf4j.LoggerFactory

/**
 * Client for the beaconauth backend `/api/v1/mojang/resolve` and `auto-provision` endpoints.
 *
 * Authentication: the server's `mojang_link_secret` is sent as a bearer token in the HTTP header.
 */
object MojangIdentityClient {
    private val logger = LoggerFactory.getLogger("BeaconAuth/MojangIdentity")
    private val gson = Gson()

    /**
     * created is false when the reply omits it.
     */
    data class MappedIdentity(
        val userId: String,
        val gameUuid: UUID,
        val username: String?,
        val mojangUuid: UUID?,
        val created: Boolean
    )

    sealed class ResolveOutcome {
        data class Linked(val identity: MappedIdentity) : ResolveOutcome()
        object NotLinked : ResolveOutcome()
        data class RateLimited(val message: String) : ResolveOutcome()
        data class Failed(val error: String, val message: String) : ResolveOutcome()
    }

    sealed class ProvisionOutcome {
        data class Ok(val identity: MappedIdentity) : ProvisionOutcome()
        object MustLink : ProvisionOutcome()
        data class RateLimited(val message: String) : ProvisionOutcome()
        data class Failed(val error: String, val message: String) : ProvisionOutcome()
    }

    /** The backend's answer: the identity of a 2xx, else an error; [status] is 0 without a usable answer. */
    private class Answer(val status: Int, val error: String, val message: String, val identity: MappedIdentity? = null)

    fun resolve(mojangUuid: UUID, username: String): ResolveOutcome {
        val answer = post("resolve", mojangUuid, username)
        return when {
            // A reply carrying an identity wins before any status check; status 0, from a
            // malformed or failed request, always ends in Failed.
            answer.identity != null -> ResolveOutcome.Linked(answer.identity)
            answer.status == 404 -> ResolveOutcome.NotLinked
            answer.status == 429 -> ResolveOutcome.RateLimited(answer.message)
            else -> ResolveOutcome.Failed(answer.error, answer.message)
        }
    }

    fun autoProvision(mojangUuid: UUID, username: String): ProvisionOutcome {
        val answer = post("auto-provision", mojangUuid, username)
        return when {
            answer.identity != null -> ProvisionOutcome.Ok(answer.identity)
            // A 409 with any other error code stays Failed.
            answer.status == 409 && answer.error == "must_link" -> ProvisionOutcome.MustLink
            answer.status == 429 -> ProvisionOutcome.RateLimited(answer.message)
            else -> ProvisionOutcome.Failed(answer.error, answer.message)
        }
    }

    private fun post(endpoint: String, mojangUuid: UUID, username: String): Answer {
        // trimEnd strips trailing slashes, so a base written with a final slash still gives a
        // single slash before api.
        val base = BeaconAuthConfig.getAuthBaseUrl().trimEnd('/')
        val url = URI.create("$base/api/v1/mojang/$endpoint").toURL()
        val body = gson.toJson(mapOf("mojang_uuid" to mojangUuid.toString(), "username" to username))
        try {
            val (status, raw) = AdoptGameUuidClient.post(url, BeaconAuthConfig.getMojangLinkSecret() ?: "", body)
            val json = AdoptGameUuidClient.parseObject(raw)
            // Any 2xx counts only with a parsable game_uuid and a user_id; otherwise it becomes
            // status 0 with error invalid_response.
            if (status in 200..299) {
                val gameUuid = uuid(json?.get("game_uuid")?.asString)
                val userId = json?.get("user_id")?.asString
                if (json == null || gameUuid == null || userId == null) {
                    logger.warn("mojang/$endpoint succeeded but response lacked a valid game_uuid: $raw")
                    return Answer(0, "invalid_response", "Response missing game_uuid")
                }
                val mojang = uuid(json.get("mojang_uuid")?.asString)
                val created = json.get("created")?.asBoolean ?: false
                return Answer(status, "", "", MappedIdentity(userId, gameUuid, json.get("username")?.asString, mojang, created))
            }
            // Missing JSON fields are filled from the status: a 503 with an empty body gives error
            // http_503 and message HTTP 503, while a non-empty body becomes the message as it is.
            val err = json?.get("error")?.asString ?: "http_$status"
            val msg = json?.get("message")?.asString ?: raw.ifBlank { "HTTP $status" }
            logger.warn("mojang/{} for {} ({}): status={} error={} message={}", endpoint, username, mojangUuid, status, err, msg)
            return Answer(status, err, msg)
        } catch (e: Exception) {
            logger.error("mojang/{} request failed for {} ({}): {}", endpoint, username, mojangUuid, e.message, e)
            return Answer(0, "request_failed", e.message ?: "request failed")
        }
    }

    /**
     * A missing or malformed UUID gives null rather than throwing.
     */
    private fun uuid(raw: String?): UUID? = raw?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}
