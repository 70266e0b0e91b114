package io.github.garvevia.beaconauth.server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Game UUIDs of the players that BeaconAuth has authenticated on this server.
 */
object AuthServer {
    /**
     * A concurrent set with no removal here, so marks last for the life of the process.
     */
    private val authenticated: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    fun markAuthenticated(gameUuid: UUID) {
        authenticated.add(gameUuid)
    }

    fun isPlayerAuthenticated(gameUuid: UUID): Boolean = gameUuid in authenticated
}
