package io.github.garvevia.beaconauth.server

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.server.MinecraftServer

/**
 * Keeps a mapped BeaconAuth name from taking the name of another official profile.
 */
object OfficialNameGuard {
    /**
     * The profile that the server's user cache holds under [username], unless it is the incoming
     * game UUID or one of [exemptOfficialIdentityUuids]; else null.
     */
    fun findConflict(
        server: MinecraftServer,
        username: String,
        incomingGameUuid: UUID,
        exemptOfficialIdentityUuids: Set<UUID>,
    ): GameProfile? {
        // No user cache, or no cached profile for the name, means no conflict.
        val cached = server.method_3793()?.method_14515(username)?.orElse(null) ?: return null
        // The name stays free when the cache holds it for this player or an exempt identity.
        if (cached.id == incomingGameUuid || cached.id in exemptOfficialIdentityUuids) {
            return null
        }
        return cached
    }
}
