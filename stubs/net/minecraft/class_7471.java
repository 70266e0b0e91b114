package net.minecraft;

/** Stand-in for Minecraft 1.19.2's SignedMessage. */
public record class_7471(class_7470 metadata, class_7469 signature, class_7634 content) {
    /** ofUnsigned: a message with the empty signature. */
    public static class_7471 method_45098(class_7470 metadata, class_7634 content) {
        return new class_7471(metadata, class_7469.field_39811, content);
    }
}
