package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Minecraft 1.19.2's UserCache: profiles by name, case-insensitive. */
public class class_3312 {
    private final Map<String, GameProfile> byName = new HashMap<>();

    /** add */
    public void method_14508(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /** findByName */
    public Optional<GameProfile> method_14515(String name) {
        // Map only; Minecraft's also expires entries, fetches unknown names remotely.
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
