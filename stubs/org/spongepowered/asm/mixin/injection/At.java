package org.spongepowered.asm.mixin.injection;

/** Stand-in for a Mixin annotation; nothing weaves here. */
public @interface At {
    /**
     * Only value and target, unlike Mixin's At.
     */
    String value();

    String target() default "";
}
