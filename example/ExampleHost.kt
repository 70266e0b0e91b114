/*
 * The example: does the host's part (login handler, woven mixin targets, client login). Nothing weaves
 * here, so mixin handlers are called by reflection on a mixin instance with its @Shadow fields set.
 */
package example

import architectury_inject_beaconauth_common1192_0fe54a87c2d047abae1976f4f33533ea_cf54c23757c5cb5e18ddfb7ef7b3967977da692bb60ad5cda3b34c8019c9de3ebeaconauthcommon1192100devjar.PlatformMethods
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import io.github.garvevia.beaconauth.client.BeaconAuthClientSession
import io.github.garvevia.beaconauth.mixin.ServerGamePacketListenerImplMixin
import io.github.garvevia.beaconauth.mixin.ServerboundChatPacketMixin
import io.github.garvevia.beaconauth.server.AdoptGameUuidClient
import io.github.garvevia.beaconauth.server.PremiumJoinMapper
import io.github.garvevia.beaconauth.server.PremiumJoinMapper.Finalized
import io.github.garvevia.beaconauth.server.PremiumJoinMapper.Lookup
import java.util.UUID
import net.minecraft.class_2797
import net.minecraft.class_3222
import net.minecraft.class_7469
import net.minecraft.class_7470
import net.minecraft.class_7471
import net.minecraft.class_7610.class_7611
import net.minecraft.class_7610.class_7613
import net.minecraft.class_7634
import net.minecraft.class_7635
import net.minecraft.server.MinecraftServer
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Names of the two ServerGamePacketListenerImplMixin handlers that unpackAsWoven finds by
 * reflection; the escaped dollar is part of each name.
 */
const val CHAT_HANDLER = "beaconAuth\$allowUnsignedChatWhenAllowed"
const val COMMAND_HANDLER = "beaconAuth\$allowUnsignedCommandArgsWhenAllowed"

/** Unpacks [player]'s message through a handler of ServerGamePacketListenerImplMixin, as woven into class_3244. */
fun unpackAsWoven(handler: String, server: MinecraftServer, player: class_3222, link: class_7613, content: class_7634, vanilla: class_7611): class_7471 {
    // An anonymous subclass gives an instance to invoke the handler on, as nothing weaves the
    // mixin into class_3244.
    val listener = object : ServerGamePacketListenerImplMixin() {}
    val mixin = ServerGamePacketListenerImplMixin::class.java
    // Sets the shadow fields the handler would otherwise read from the woven listener: field_14148
    // to the server, field_14140 to the player.
    mixin.getDeclaredField("field_14148").apply { isAccessible = true }.set(listener, server)
    mixin.getDeclaredField("field_14140").set(listener, player)
    // Matches on the name alone, so the first declared method with that name is taken whatever its
    // parameters.
    val method = mixin.declaredMethods.first { it.name == handler }.apply { isAccessible = true }
    // The arguments are vanilla's unpacker, the signature link, metadata with the player as
    // sender, the content and a new class_7635; the handler's return value is the unpacked
    // message.
    return method.invoke(listener, vanilla, link, class_7470(player.method_5667()), content, class_7635()) as class_7471
}

/** The signature that the woven class_2797.comp_948 returns. */
fun sentSignature(packet: class_2797): class_7469 {
    // Starts with the packet's own signature as the return value, which the handler may replace.
    val cir = CallbackInfoReturnable(packet.comp_948())
    val method = ServerboundChatPacketMixin::class.java.getDeclaredMethod("beaconAuth\$stripSignature", cir.javaClass)
    method.apply { isAccessible = true }.invoke(ServerboundChatPacketMixin(), cir)
    return cir.returnValue
}

/**
 * args[0] picks join, adopt or client-chat; any other word only prints the platform, and an empty
 * argument list throws at args[0].
 */
fun main(args: Array<String>) {
    println("platform: ${PlatformMethods.getCurrentTarget()}")
    when (args[0]) {
        "join" -> join(args[1], UUID.fromString(args[2]), args.drop(3))
        "adopt" -> println(AdoptGameUuidClient.adopt(args[1], UUID.fromString(args[2]), args[3]))
        "client-chat" -> {
            BeaconAuthClientSession.isBeaconAuthAuthenticatedConnection = args[1].toBooleanStrict()
            val sent = sentSignature(class_2797("hello", class_7469(byteArrayOf(1, 2, 3))))
            println("signature sent: ${if (sent.method_44842()) "empty" else "the packet's own"}")
        }
    }
}

/**
 * Takes a premium join through PremiumJoinMapper, then shows what each unsigned-message handler
 * does for the joined player. Each known entry is NAME=UUID and goes into the user cache first; an
 * entry without = throws when destructured.
 */
private fun join(name: String, mojangUuid: UUID, known: List<String>) {
    val mojangProfile = GameProfile(mojangUuid, name)
    mojangProfile.properties.put("textures", Property("textures", "skin-of-$name", "signed-by-mojang"))
    // Enforcement is on, the case where ChatSigningTest sees unsigned messages unpacked for a
    // player that AuthServer marks and handed to vanilla for an unmarked one.
    val server = MinecraftServer(true)
    for ((knownName, uuid) in known.map { it.split('=') }) {
        server.method_3793().method_14508(GameProfile(UUID.fromString(uuid), knownName))
    }

    val profile = when (val lookup = PremiumJoinMapper.lookupPremiumJoin(mojangProfile)) {
        Lookup.KeepMojangProfile -> mojangProfile
        Lookup.RequireWebLogin -> return println("requires the BeaconAuth web login")
        is Lookup.Deny -> return deny(lookup.translationKey, lookup.arg)
        is Lookup.IdentityReady -> when (val done = PremiumJoinMapper.finalizeMappedIdentity(server, mojangProfile, lookup.identity)) {
            is Finalized.Mapped -> done.profile
            is Finalized.Deny -> return deny(done.translationKey, done.arg)
        }
    }
    println("joined: uuid=${profile.id} name=${profile.name} properties=${profile.properties.values()}")

    // The empty signature makes the message unsigned; ChatSigningTest shows a signed link staying
    // with vanilla.
    val link = class_7613(class_7469.field_39811)
    for ((what, handler) in listOf("chat message" to CHAT_HANDLER, "command argument" to COMMAND_HANDLER)) {
        val content = class_7634("unsigned $what")
        val byVanilla = class_7471(class_7470(profile.id), link.comp_935(), content)
        // The lambda stands in for vanilla's unpacker and always returns byVanilla, so getting
        // that same reference back means the handler deferred to vanilla.
        val message = unpackAsWoven(handler, server, class_3222(profile.id), link, content) { _, _, _, _ -> byVanilla }
        println("$what: ${if (message === byVanilla) "handed to vanilla's decoder" else "unpacked as unsigned"}")
    }
}

/**
 * Looks key up in the bundled en_us.json and fills the text with arg through String.format; a
 * missing file or key throws.
 */
private fun deny(key: String, arg: String?) {
    val lang = object {}.javaClass.getResourceAsStream("/assets/beaconauth/lang/en_us.json")!!.reader()
    println("denied: $key: ${JsonParser.parseReader(lang).asJsonObject.get(key).asString.format(arg)}")
}
