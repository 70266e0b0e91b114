package org.spongepowered.asm.mixin.injection;

/** Stand-in for a Mixin annotation; nothing weaves here. */
public @interface Inject {
    String[] method();

    At[] at();

    boolean cancellable() default false;
}
