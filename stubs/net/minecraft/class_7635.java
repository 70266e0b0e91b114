package net.minecraft;

/** Stand-in for Minecraft 1.19.2's LastSeenMessageList. */
public record class_7635() {
}
