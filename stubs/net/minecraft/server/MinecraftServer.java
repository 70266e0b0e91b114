package net.minecraft.server;

import net.minecraft.class_3312;

/** Stand-in for Minecraft 1.19.2's MinecraftServer. */
public class MinecraftServer {
    private final boolean enforceSecureProfile;
    private final class_3312 userCache = new class_3312();

    /**
     * Minecraft's is abstract; this takes just the enforcement flag.
     */
    public MinecraftServer(boolean enforceSecureProfile) {
        this.enforceSecureProfile = enforceSecureProfile;
    }

    /** shouldEnforceSecureProfile */
    public boolean method_43500() {
        return enforceSecureProfile;
    }

    /** getUserCache */
    public class_3312 method_3793() {
        return userCache;
    }
}
