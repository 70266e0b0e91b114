package net.minecraft;

/** Stand-in for Minecraft 1.19.2's ChatMessageC2SPacket; comp_948 is its signature. */
public record class_2797(String message, class_7469 comp_948) {
}
