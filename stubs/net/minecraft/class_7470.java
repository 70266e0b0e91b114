package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft 1.19.2's MessageMetadata. */
public record class_7470(UUID sender) {
}
