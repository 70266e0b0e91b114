package org.spongepowered.asm.mixin;

/** Stand-in for a Mixin annotation; nothing weaves here. */
public @interface Mixin {
    /**
     * No default here, unlike Mixin's empty one.
     */
    Class<?>[] value();
}
