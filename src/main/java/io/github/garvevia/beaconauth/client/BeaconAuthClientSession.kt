package io.github.garvevia.beaconauth.client

/**
 * Client side state of the BeaconAuth connection.
 */
object BeaconAuthClientSession {
    /** Set by the client login when a BeaconAuth login completes; cleared on disconnect. */
    @JvmStatic
    @Volatile
    var isBeaconAuthAuthenticatedConnection: Boolean = false
}
