package net.minecraft;

/** Stand-in for Minecraft 1.19.2's ServerPlayNetworkHandler: the mixin's target only. */
public class class_3244 {
}
