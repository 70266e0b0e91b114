package net.minecraft;

/** Stand-in for Minecraft 1.19.2's DecoratedContents. */
public record class_7634(String plain) {
}
