/*
 * Redirects the server's unpacking of incoming chat and command arguments, so that when the link
 * check passes and the player qualifies, each message is built as unsigned from the signer and
 * content alone. Both redirects share one decision helper. That helper reads the shadowed server
 * and player fields and asks the AuthServer singleton. The command-argument redirect is optional,
 * so the mixin still applies if that call site matches nothing.
 */
package io.github.garvevia.beaconauth.mixin;

import io.github.garvevia.beaconauth.server.AuthServer;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7470;
import net.minecraft.class_7471;
import net.minecraft.class_7610;
import net.minecraft.class_7634;
import net.minecraft.class_7635;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {

    /**
     * Shadowed server instance; the helper reads its setting through method_43500.
     */
    @Shadow
    @Final
    private MinecraftServer field_14148;

    @Shadow
    public class_3222 field_14140;

    /**
     * Intercepts the unpacking of incoming chat:
     * - If the link check passes and unsigned chat is allowed for this player -> unpack as unsigned.
     * - Otherwise behave as vanilla.
     */
    @Redirect(
            method = "method_45011",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_7610$class_7611;unpack(Lnet/minecraft/class_7610$class_7613;Lnet/minecraft/class_7470;Lnet/minecraft/class_7634;Lnet/minecraft/class_7635;)Lnet/minecraft/class_7471;"
            )
    )
    private class_7471 beaconAuth$allowUnsignedChatWhenAllowed(
            class_7610.class_7611 decoder,
            class_7610.class_7613 link,
            class_7470 signer,
            class_7634 content,
            class_7635 lastSeenMessages
    ) {
        // The link check comes first, so the helper, and with it the AuthServer lookup, runs only
        // when that check passes.
        if (link.comp_935().method_44842() && beaconAuth$shouldAllowUnsigned()) {
            // The unsigned path uses only signer and content, so lastSeenMessages is dropped here.
            return class_7471.method_45098(signer, content);
        }

        return decoder.unpack(link, signer, content, lastSeenMessages);
    }

    /**
     * Because require = 0, a missing target does not fail loading; the logic mirrors the chat
     * redirect exactly.
     */
    @Redirect(
            method = "method_45006",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_7610$class_7611;unpack(Lnet/minecraft/class_7610$class_7613;Lnet/minecraft/class_7470;Lnet/minecraft/class_7634;Lnet/minecraft/class_7635;)Lnet/minecraft/class_7471;"
            ),
            require = 0
    )
    private class_7471 beaconAuth$allowUnsignedCommandArgsWhenAllowed(
            class_7610.class_7611 decoder,
            class_7610.class_7613 link,
            class_7470 signer,
            class_7634 content,
            class_7635 lastSeenMessages
    ) {
        if (link.comp_935().method_44842() && beaconAuth$shouldAllowUnsigned()) {
            return class_7471.method_45098(signer, content);
        }

        return decoder.unpack(link, signer, content, lastSeenMessages);
    }

    /**
     * Gives true when the server setting is off, and otherwise the player's authenticated state
     * looked up by the id from method_5667; any throwable gives false.
     */
    private boolean beaconAuth$shouldAllowUnsigned() {
        try {
            if (!this.field_14148.method_43500()) {
                // Without this server setting, unsigned chat is always allowed.
                return true;
            }

            return AuthServer.INSTANCE.isPlayerAuthenticated(this.field_14140.method_5667());
        } catch (Throwable ignored) {
            // If anything fails, do not allow unsigned chat.
            return false;
        }
    }
}
