package io.github.garvevia.beaconauth.mixin;

import io.github.garvevia.beaconauth.client.BeaconAuthClientSession;

import net.minecraft.class_2797;
import net.minecraft.class_7469;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the chat packet's signature with the empty one on BeaconAuth authenticated connections,
 * so such clients send only unsigned chat.
 */
@Mixin(class_2797.class)
public class ServerboundChatPacketMixin {

    /**
     * Runs at RETURN, so vanilla computes its value first and only this connection type gets it
     * replaced; cancellable is required for setReturnValue.
     */
    @Inject(method = "comp_948", at = @At("RETURN"), cancellable = true)
    private void beaconAuth$stripSignature(CallbackInfoReturnable<class_7469> cir) {
        // Only strip signatures on BeaconAuth's dedicated authenticated connection.
        // Otherwise keep vanilla behavior.
        if (BeaconAuthClientSession.isBeaconAuthAuthenticatedConnection()) {
            cir.setReturnValue(class_7469.field_39811);
        }
    }
}
