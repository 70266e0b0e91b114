package io.github.garvevia.beaconauth.server

import com.mojang.authlib.GameProfile
import io.github.garvevia.beaconauth.config.BeaconAuthConfig
import io.github.garvevia.beaconauth.config.BeaconAuthConfig.PremiumJoinMode
import io.github.garvevia.beaconauth.config.BeaconAuthConfig.UnlinkedPremiumPolicy
import net.minecraft.server.MinecraftServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Decides how a Mojang-authenticated premium join is handled: keep the Mojang profile,
 * map it to a BeaconAuth identity, require the BeaconAuth web login, or deny the join.
 */
public object PremiumJoinMapper {

    /**
     * Outcome of a premium join lookup; only IdentityReady carries an identity to pass to
     * finalizeMappedIdentity.
     */
    public sealed class Lookup {
        /** Mojang profile resolved to a Beacon identity. */
        public data class IdentityReady(
            val identity: MojangIdentityClient.MappedIdentity,
        ) : Lookup()

        /** Join with the original Mojang profile; no web-login gate required. */
        public object KeepMojangProfile : Lookup()

        /** No usable mapping; fall back to the BeaconAuth web login. */
        public object RequireWebLogin : Lookup()

        /** Hard stop with a user-visible disconnect. */
        public data class Deny(val translationKey: String, val arg: String? = null) : Lookup()
    }

    /**
     * Result of finalizing a mapped identity into a game profile.
     */
    public sealed class Finalized {
        public data class Mapped(
            val profile: GameProfile,
            val identity: MojangIdentityClient.MappedIdentity,
        ) : Finalized()
        public data class Deny(val translationKey: String, val arg: String? = null) : Finalized()
    }

    private val logger: Logger = LoggerFactory.getLogger("BeaconAuth/PremiumJoin")

    /**
     * Decide what to do for a **Mojang-authenticated** premium profile.
     *
     * In `keep_mojang_uuid` mode this returns immediately without resolving anything.
     */
    @JvmStatic
    public fun lookupPremiumJoin(mojangProfile: GameProfile): Lookup {
        val mode = BeaconAuthConfig.getPremiumJoinMode()
        // This check comes before the UUID null check, so in this mode a profile without an id is
        // still kept rather than denied.
        if (mode == PremiumJoinMode.KEEP_MOJANG_UUID) {
            return Lookup.KeepMojangProfile
        }
        val mojangUuid = mojangProfile.id
            ?: return Lookup.Deny("disconnect.beaconauth.mojang_map_failed", "Missing Mojang UUID")
        val username = mojangProfile.name

        // A missing secret falls back to the web login rather than denying the join or keeping the
        // Mojang profile.
        if (!BeaconAuthConfig.hasMojangLinkSecret()) {
            // Without the link secret, require the BeaconAuth web login instead of
            // keeping the Mojang UUID.
            logger.error(
                "premium_join_mode=map_to_beacon but mojang_link_secret is missing/too short; " +
                    "requiring BeaconAuth web login for $username (not keeping Mojang UUID)",
            )
            return Lookup.RequireWebLogin
        }

        return when (val out = MojangIdentityClient.resolve(mojangUuid, username)) {
            is MojangIdentityClient.ResolveOutcome.Linked ->
                Lookup.IdentityReady(out.identity)

            is MojangIdentityClient.ResolveOutcome.RateLimited -> {
                logger.warn("Mojang resolve rate-limited for $username: ${out.message}")
                // A rate limit denies the join with the backend message instead of falling back to
                // the web login.
                Lookup.Deny("disconnect.beaconauth.mojang_rate_limited", out.message)
            }

            is MojangIdentityClient.ResolveOutcome.Failed -> {
                logger.error(
                    "Mojang resolve failed for $username ($mojangUuid): ${out.error} — ${out.message}",
                )
                Lookup.Deny("disconnect.beaconauth.mojang_map_failed", out.message)
            }

            MojangIdentityClient.ResolveOutcome.NotLinked -> handleUnlinked(mojangUuid, username)
        }
    }

    /**
     * Reached only when the mode is not keep_mojang_uuid, the link secret is present and the
     * backend reports no link.
     */
    private fun handleUnlinked(mojangUuid: UUID, username: String): Lookup =
        when (BeaconAuthConfig.getUnlinkedPremiumPolicy()) {
            UnlinkedPremiumPolicy.DENY -> {
                logger.info("Unlinked premium $username denied by unlinked_premium_policy=deny")
                Lookup.Deny("disconnect.beaconauth.mojang_not_linked")
            }

            UnlinkedPremiumPolicy.MUST_LINK -> {
                logger.info("Unlinked premium $username requires one-time BeaconAuth link")
                Lookup.RequireWebLogin
            }

            UnlinkedPremiumPolicy.AUTO_PROVISION -> {
                when (val provision = MojangIdentityClient.autoProvision(mojangUuid, username)) {
                    is MojangIdentityClient.ProvisionOutcome.Ok -> {
                        logger.info(
                            "Auto-provisioned premium $username → user=${provision.identity.userId} " +
                                "gameUuid=${provision.identity.gameUuid} created=${provision.identity.created}",
                        )
                        Lookup.IdentityReady(provision.identity)
                    }

                    // A backend refusal leads to the one-time web link, the same result as the
                    // must_link policy.
                    MojangIdentityClient.ProvisionOutcome.MustLink -> {
                        // Backend refused auto-provisioning; fall back to the web login.
                        logger.info("Backend refused auto-provision for $username; requiring web link")
                        Lookup.RequireWebLogin
                    }

                    is MojangIdentityClient.ProvisionOutcome.RateLimited -> {
                        logger.warn("Auto-provision rate-limited for $username: ${provision.message}")
                        Lookup.Deny("disconnect.beaconauth.mojang_rate_limited", provision.message)
                    }

                    is MojangIdentityClient.ProvisionOutcome.Failed -> {
                        logger.error(
                            "Auto-provision failed for $username: ${provision.error} — ${provision.message}",
                        )
                        Lookup.Deny("disconnect.beaconauth.mojang_map_failed", provision.message)
                    }
                }
            }
        }

    /**
     * Build the final game profile for a mapped Beacon user:
     *
     * * `id` = the mapped identity's [MojangIdentityClient.MappedIdentity.gameUuid];
     * * `name` = the sanitized Beacon username, else the sanitized Mojang name, else the raw
     *   Mojang name.
     *
     * Denies the join when the name conflicts with another official profile; otherwise marks
     * the game UUID as authenticated in [AuthServer].
     */
    @JvmStatic
    public fun finalizeMappedIdentity(
        server: MinecraftServer,
        mojangProfile: GameProfile,
        identity: MojangIdentityClient.MappedIdentity,
    ): Finalized {
        // Beacon name first, then Mojang name, each only if it passes sanitizing; the last
        // fallback is the raw Mojang name, which is used unchecked.
        val desiredName = sanitizeMinecraftUsername(identity.username)
            ?: sanitizeMinecraftUsername(mojangProfile.name)
            ?: mojangProfile.name

        // Both the connecting Mojang UUID and the identity's linked Mojang UUID are exempt, so the
        // player's own official profile is never reported as a conflict; setOfNotNull drops
        // whichever is null.
        val exemptFromGuard = setOfNotNull(mojangProfile.id, identity.mojangUuid)
        val conflict = OfficialNameGuard.findConflict(
            server = server,
            username = desiredName,
            incomingGameUuid = identity.gameUuid,
            exemptOfficialIdentityUuids = exemptFromGuard,
        )
        if (conflict != null) {
            logger.warn(
                "Mapped Beacon user ${identity.username} name '$desiredName' conflicts with " +
                    "official profile ${conflict.id}",
            )
            return Finalized.Deny("disconnect.beaconauth.official_name_conflict", desiredName)
        }

        val mapped = GameProfiles.withBeaconIdentity(mojangProfile, identity.gameUuid, desiredName)
        // Runs only after the name-conflict check passes, so a denied join never leaves the game
        // UUID marked as authenticated.
        AuthServer.markAuthenticated(identity.gameUuid)
        logger.info(
            "Premium map_to_beacon for ${mojangProfile.name}: mojangUuid=${identity.mojangUuid} → " +
                "gameUuid=${identity.gameUuid} name=$desiredName",
        )
        return Finalized.Mapped(mapped, identity)
    }

    /**
     * Returns the trimmed name, or null when the input is null, the wrong length, or has
     * characters other than letters, digits and underscore.
     */
    private fun sanitizeMinecraftUsername(raw: String?): String? {
        if (raw == null) return null
        val trimmed = raw.trim()
        // The length is checked after trimming, e.g. "  ab_c " becomes "ab_c" (4) and is kept,
        // while "ab" or a 17-character name yields null.
        if (trimmed.length !in 3..16) return null
        // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, so names like
        // "Jörg_1" pass.
        if (!trimmed.all { ch -> ch.isLetterOrDigit() || ch == '_' }) return null
        return trimmed
    }
}
