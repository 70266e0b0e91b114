package io.github.garvevia.beaconauth.config

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Server settings, read from `config/beaconauth.properties` when first used.
 */
object BeaconAuthConfig {
    enum class PremiumJoinMode { KEEP_MOJANG_UUID, MAP_TO_BEACON }

    enum class UnlinkedPremiumPolicy { DENY, MUST_LINK, AUTO_PROVISION }

    @Volatile
    private var properties = Properties()

    /**
     * Runs on first use of the object. The path is relative to the working directory.
     */
    init {
        load(Path.of("config", "beaconauth.properties"))
    }

    /** Reads the settings from [path]; a missing file leaves every default. */
    fun load(path: Path) {
        // Swaps in a fresh Properties whole, so keys absent from a reloaded file return to their
        // defaults.
        properties = Properties().apply {
            if (Files.isRegularFile(path)) Files.newBufferedReader(path).use { load(it) }
        }
    }

    fun getAuthBaseUrl(): String = setting("auth_base_url") ?: "http://localhost:8787"

    /**
     * Any other value, including MAP_TO_BEACON in capitals, keeps the Mojang UUID.
     */
    fun getPremiumJoinMode(): PremiumJoinMode =
        if (setting("premium_join_mode") == "map_to_beacon") PremiumJoinMode.MAP_TO_BEACON else PremiumJoinMode.KEEP_MOJANG_UUID

    fun getUnlinkedPremiumPolicy(): UnlinkedPremiumPolicy = when (setting("unlinked_premium_policy")) {
        "deny" -> UnlinkedPremiumPolicy.DENY
        "auto_provision" -> UnlinkedPremiumPolicy.AUTO_PROVISION
        else -> UnlinkedPremiumPolicy.MUST_LINK
    }

    fun getMojangLinkSecret(): String? = setting("mojang_link_secret")

    /** The link secret counts when it is at least 32 characters long. */
    fun hasMojangLinkSecret(): Boolean = (getMojangLinkSecret()?.length ?: 0) >= 32

    /**
     * Blank values count as unset, so the default applies.
     */
    private fun setting(key: String): String? = properties.getProperty(key)?.trim()?.ifEmpty { null }
}
