package org.spongepowered.asm.mixin.injection;

/** Stand-in for a Mixin annotation; nothing weaves here. */
public @interface Redirect {
    String[] method();

    At at();

    int require() default -1;
}
