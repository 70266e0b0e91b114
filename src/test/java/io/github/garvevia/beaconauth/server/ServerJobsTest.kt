package io.github.garvevia.beaconauth.server

import backend.BackendStandIn
import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import com.sun.net.httpserver.HttpServer
import io.github.garvevia.beaconauth.config.BeaconAuthConfig
import io.github.garvevia.beaconauth.server.AdoptGameUuidClient.AdoptResult
import io.github.garvevia.beaconauth.server.MojangIdentityClient.MappedIdentity
import io.github.garvevia.beaconauth.server.PremiumJoinMapper.Finalized
import io.github.garvevia.beaconauth.server.PremiumJoinMapper.Lookup
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServerJobsTest {
    /**
     * 33 characters, over the 32 that hasMojangLinkSecret needs; too-short, with 9, falls under
     * it.
     */
    private val secret = "test-link-secret-0123456789abcdef"
    private val linked = GameProfile(UUID.randomUUID(), "Linked")
    /**
     * The stored user has game UUID UUID(1, 1) and linked.id as its Mojang UUID, so a join as
     * Linked resolves to that game UUID.
     */
    private val backend = BackendStandIn(0, secret).apply { users["linked"] = BackendStandIn.User("linked", "Linked", UUID(1, 1), linked.id) }
    private val newcomer = GameProfile(UUID.randomUUID(), "Newcomer")
    private val legacyUuid = UUID.randomUUID()

    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun stop() = backend.stop()

    private fun settings(port: Int, vararg lines: String) {
        val text = "auth_base_url=http://127.0.0.1:$port/\n" + lines.joinToString("\n")
        BeaconAuthConfig.load(Files.writeString(dir.resolve("beaconauth.properties"), text))
    }

    private fun join(profile: GameProfile, mode: String = "map_to_beacon", policy: String = "must_link", linkSecret: String = secret,
                     port: Int = backend.port): Lookup {
        settings(port, "premium_join_mode=$mode", "unlinked_premium_policy=$policy", "mojang_link_secret=$linkSecret")
        return PremiumJoinMapper.lookupPremiumJoin(profile)
    }

    private fun adopt(name: String, port: Int = backend.port): AdoptResult {
        settings(port)
        return AdoptGameUuidClient.adopt("eyJhbGciOiJub25lIn0.eyJzdWIiOiJsaW5rZWQifQ.", legacyUuid, name)
    }

    @Test
    fun `a linked premium join maps to its BeaconAuth identity`() {
        assertEquals(Lookup.IdentityReady(MappedIdentity("linked", UUID(1, 1), "Linked", linked.id, false)), join(linked))
    }

    @Test
    fun `premium joins follow the mode, the link secret and unlinked_premium_policy`() {
        assertEquals(Lookup.KeepMojangProfile, join(linked, "keep_mojang_uuid"))
        // With a secret under 32 characters, even the linked player is sent to the web login.
        assertEquals(Lookup.RequireWebLogin, join(linked, linkSecret = "too-short"))
        assertEquals(Lookup.Deny("disconnect.beaconauth.mojang_not_linked"), join(newcomer, policy = "deny"))
        assertEquals(Lookup.RequireWebLogin, join(newcomer))
        val provisioned = (join(newcomer, policy = "auto_provision") as Lookup.IdentityReady).identity
        assertEquals(listOf(newcomer.id, "Newcomer", true), listOf(provisioned.mojangUuid, provisioned.username, provisioned.created))
        val sameName = GameProfile(UUID.randomUUID(), "newcomer")
        assertEquals(Lookup.RequireWebLogin, join(sameName, policy = "auto_provision"))
    }

    @Test
    fun `a refused or rate-limited backend denies the join`() {
        val wrongSecret = join(linked, linkSecret = "wrong-link-secret-0123456789abcdef")
        assertEquals(Lookup.Deny("disconnect.beaconauth.mojang_map_failed", "Wrong link secret"), wrongSecret)

        val limiter = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Length 0 in sendResponseHeaders means a chunked body of any length follows.
        limiter.createContext("/") { it.sendResponseHeaders(429, 0); it.responseBody.use { out -> out.write("""{"message":"slow down"}""".toByteArray()) } }
        limiter.start()
        val limited = join(linked, port = limiter.address.port)
        limiter.stop(0)
        assertEquals(Lookup.Deny("disconnect.beaconauth.mojang_rate_limited", "slow down"), limited)
    }

    @Test
    fun `finalize gives the game UUID, the sanitized name and the skin, and authenticates`() {
        // The skin property must reach the mapped profile with its signature.
        linked.properties.put("textures", Property("textures", "skin", "signature"))
        val identity = MappedIdentity("u1", UUID.randomUUID(), " Beacon_1 ", linked.id, false)
        // The assertion also checks that finalize marks the game UUID in AuthServer.
        val profile = (PremiumJoinMapper.finalizeMappedIdentity(MinecraftServer(true), linked, identity) as Finalized.Mapped).profile
        val skin = profile.properties.get("textures").single()
        assertEquals(
            listOf(identity.gameUuid, "Beacon_1", "skin", "signature", true),
            listOf(profile.id, profile.name, skin.value, skin.signature, AuthServer.isPlayerAuthenticated(identity.gameUuid)),
        )
    }

    @Test
    fun `finalize falls back to the Mojang name and denies an official name unless exempt`() {
        val server = MinecraftServer(true)
        server.method_3793().method_14508(newcomer)
        // This name is rejected, so finalize uses the Mojang profile's name, Linked.
        val identity = MappedIdentity("u2", UUID.randomUUID(), "not valid!", null, false)
        val fallback = PremiumJoinMapper.finalizeMappedIdentity(server, linked, identity) as Finalized.Mapped
        assertEquals("Linked", fallback.profile.name)

        // newcomer matches the cached Newcomer ignoring case, so the join is denied with newcomer
        // as argument.
        val taken = identity.copy(username = "newcomer")
        val conflict = Finalized.Deny("disconnect.beaconauth.official_name_conflict", "newcomer")
        assertEquals(conflict, PremiumJoinMapper.finalizeMappedIdentity(server, linked, taken))
        // With mojangUuid equal to the cached profile's id, the same name passes.
        val exempt = taken.copy(mojangUuid = newcomer.id)
        assertEquals("newcomer", (PremiumJoinMapper.finalizeMappedIdentity(server, linked, exempt) as Finalized.Mapped).profile.name)
    }

    @Test
    fun `adopt moves the user to the legacy game UUID once`() {
        assertEquals(AdoptResult(true, legacyUuid, true, "adopt", null, null), adopt("Linked"))
        assertEquals(false, adopt("Linked").adopted)
    }

    @Test
    fun `a refused adopt carries the backend's error, an unreachable backend fails the request`() {
        val refused = adopt("Impostor")
        assertEquals(listOf(false, "name_mismatch", "match_name is not Linked"), listOf(refused.success, refused.error, refused.message))
        // The port of a just-closed ServerSocket likely has no listener, so the connection fails.
        assertEquals("request_failed", adopt("Linked", ServerSocket(0).use { it.localPort }).error)
    }
}
