package net.minecraft;

/** Stand-in for Minecraft 1.19.2's MessageSignatureData. */
public record class_7469(byte[] data) {
    /** EMPTY */
    public static final class_7469 field_39811 = new class_7469(new byte[0]);

    /** isEmpty */
    public boolean method_44842() {
        return data.length == 0;
    }
}
