/*
 * Stand-in for the BeaconAuth backend (a sign-in service, not served here): plain, in memory, on
 * 127.0.0.1, following the contract that MojangIdentityClient and AdoptGameUuidClient use.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID

class BackendStandIn(port: Int, private val linkSecret: String) {
    class User(val id: String, val name: String, var gameUuid: UUID, val mojangUuid: UUID? = null)

    /** Users by id, the `sub` of their JWT. */
    val users = mutableMapOf<String, User>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        route("/api/v1/mojang/resolve") { body, bearer -> mojang(body, bearer, provision = false) }
        route("/api/v1/mojang/auto-provision") { body, bearer -> mojang(body, bearer, provision = true) }
        route("/api/v1/user/adopt-game-uuid", ::adopt)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun mojang(body: JsonObject, bearer: String?, provision: Boolean): Pair<Int, Any> {
        if (bearer != linkSecret) return 401 to error("unauthorized", "Wrong link secret")
        val mojangUuid = UUID.fromString(body.get("mojang_uuid").asString)
        val username = body.get("username").asString
        users.values.firstOrNull { it.mojangUuid == mojangUuid }?.let { return 200 to identity(it, false) }
        if (!provision) return 404 to error("not_linked", "Mojang account not linked")
        if (users.values.any { it.name.equals(username, ignoreCase = true) }) {
            return 409 to error("must_link", "$username is a BeaconAuth user's name")
        }
        val user = User("u${users.size + 1}", username, UUID.randomUUID(), mojangUuid)
        users[user.id] = user
        return 200 to identity(user, true)
    }

    private fun adopt(body: JsonObject, jwt: String?): Pair<Int, Any> {
        val user = users[subject(jwt)] ?: return 401 to error("unauthorized", "Unknown player")
        val legacyUuid = UUID.fromString(body.get("legacy_uuid").asString)
        if (!user.name.equals(body.get("match_name").asString, ignoreCase = true)) {
            return 409 to error("name_mismatch", "match_name is not ${user.name}")
        }
        if (users.values.any { it !== user && it.gameUuid == legacyUuid }) {
            return 409 to error("uuid_taken", "Another user's game UUID")
        }
        val adopted = user.gameUuid != legacyUuid
        user.gameUuid = legacyUuid
        return 200 to mapOf("game_uuid" to legacyUuid.toString(), "adopted" to adopted, "mode" to "adopt")
    }

    private fun identity(user: User, created: Boolean) = mapOf(
        "user_id" to user.id,
        "game_uuid" to user.gameUuid.toString(),
        "username" to user.name,
        "mojang_uuid" to user.mojangUuid?.toString(),
        "created" to created
    )

    private fun error(error: String, message: String) = mapOf("error" to error, "message" to message)

    /** The `sub` claim of a JWT's payload; the signature is not checked. */
    private fun subject(jwt: String?): String? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(jwt!!.split('.')[1]))
        JsonParser.parseString(payload).asJsonObject.get("sub").asString
    }.getOrNull()

    /** Answers POSTs to [path] with what [handle] makes of the JSON body and the bearer token. */
    private fun route(path: String, handle: (JsonObject, String?) -> Pair<Int, Any>) = server.createContext(path) { exchange ->
        val body = JsonParser.parseString(String(exchange.requestBody.readAllBytes())).asJsonObject
        val (status, answer) = handle(body, exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
        val bytes = Gson().toJson(answer).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Arguments: port, link secret. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("BeaconAuth backend stand-in on port ${BackendStandIn(args[0].toInt(), args[1]).port}")
        }
    }
}
