package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft 1.19.2's ServerPlayerEntity. */
public class class_3222 {
    private final UUID uuid;

    /**
     * Unlike Minecraft's, built from a UUID alone.
     */
    public class_3222(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }
}
