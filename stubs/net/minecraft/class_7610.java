package net.minecraft;

/** Stand-in for Minecraft 1.19.2's MessageChain. */
public class class_7610 {
    /** Unpacker: vanilla's decoder of incoming chat. */
    public interface class_7611 {
        class_7471 unpack(class_7613 link, class_7470 metadata, class_7634 content, class_7635 lastSeen);
    }

    /** Signature; comp_935 is the message signature. */
    public record class_7613(class_7469 comp_935) {
    }
}
