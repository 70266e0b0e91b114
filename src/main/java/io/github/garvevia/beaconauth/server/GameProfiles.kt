/*
 * Builds a GameProfile that carries a new UUID and username but keeps the source profile's
 * properties, such as skin textures. withBeaconIdentity creates the fresh profile and then lets
 * copyProperties walk the source's property multimap, adding a rebuilt copy of each entry made by
 * copyProperty. copyProperty reads each field defensively and falls back to the original instance
 * when it cannot.
 */
package io.github.garvevia.beaconauth.server

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import java.util.UUID
import org.slf4j.LoggerFactory

object GameProfiles {
    private val logger = LoggerFactory.getLogger("BeaconAuth/GameProfiles")

    @JvmStatic
    fun withBeaconIdentity(source: GameProfile, gameUuid: UUID, username: String): GameProfile {
        val profile = GameProfile(gameUuid, username)
        copyProperties(source, profile)
        return profile
    }

    private fun copyProperties(source: GameProfile, target: GameProfile) {
        // If either profile has no property map, nothing is copied and the new profile keeps its
        // empty properties.
        val sourceProperties = source.properties ?: return
        val targetProperties = target.properties ?: return
        var copiedCount = 0
        var foundTextures = false
        for ((propertyName, propertyList) in sourceProperties.asMap()) {
            if (propertyName == null) {
                continue
            }
            for (property in propertyList) {
                if (property == null) {
                    continue
                }
                // put appends to the multimap, and because the target is freshly built, only the
                // source's entries end up in it.
                targetProperties.put(propertyName, copyProperty(property))
                copiedCount++
                if (propertyName.equals("textures", ignoreCase = true)) {
                    foundTextures = true
                }
            }
        }
        // The log fires only when something was copied, the UUID actually changed, and no property
        // named "textures" (in any case) was seen.
        if (copiedCount > 0 && source.id != null && source.id != target.id && !foundTextures) {
            logger.debug(
                "Copied {} profile properties for {} but no 'textures' property was present on source",
                copiedCount,
                target.name
            )
        }
    }

    /**
     * If the name or the value cannot be read or is null, the same Property instance is returned
     * and shared with the source; an unreadable signature only drops the signature.
     */
    private fun copyProperty(property: Property): Property {
        val name = try {
            property.name
        } catch (e: Exception) {
            logger.warn("Failed to read Property.name during skin copy: ${e.message}")
            null
        } ?: run {
            logger.warn("Falling back to original Property instance (name unreadable)")
            return property
        }
        val value = try {
            property.value
        } catch (e: Exception) {
            logger.warn("Failed to read Property.value for '$name' during skin copy: ${e.message}")
            null
        } ?: run {
            logger.warn("Falling back to original Property instance for '$name' (value unreadable)")
            return property
        }
        val signature = try {
            property.signature
        } catch (e: Exception) {
            logger.debug("Property.signature unreadable for '$name': ${e.message}")
            null
        }
        // An empty signature is treated as absent, so the two-argument constructor creates an
        // unsigned copy.
        return if (signature.isNullOrEmpty()) {
            Property(name, value)
        } else {
            Property(name, value, signature)
        }
    }
}
