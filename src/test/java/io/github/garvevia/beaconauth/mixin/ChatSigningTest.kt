/*
 * Runs the two server handlers through unpackAsWoven and the client packet handler through
 * sentSignature, with vanilla's unpacker replaced by a lambda returning one fixed signed message.
 * Getting that message back means a handler left the message to vanilla; an unsigned message means
 * it unpacked the message itself. The authenticated UUID is added to the shared AuthServer set as
 * each test instance is built, so every test sees it as a BeaconAuth player.
 */
package io.github.garvevia.beaconauth.mixin

import example.CHAT_HANDLER
import example.COMMAND_HANDLER
import example.sentSignature
import example.unpackAsWoven
import io.github.garvevia.beaconauth.client.BeaconAuthClientSession
import io.github.garvevia.beaconauth.server.AuthServer
import java.util.UUID
import net.minecraft.class_2797
import net.minecraft.class_3222
import net.minecraft.class_7469
import net.minecraft.class_7470
import net.minecraft.class_7471
import net.minecraft.class_7610.class_7613
import net.minecraft.class_7634
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChatSigningTest {
    private val content = class_7634("hello")
    /**
     * Its one-byte signature keeps it from ever equalling an unsigned message, whose signature is
     * empty.
     */
    private val byVanilla = class_7471(class_7470(UUID(0, 0)), class_7469(byteArrayOf(7)), content)
    private val authenticated = UUID.randomUUID().also { AuthServer.markAuthenticated(it) }

    private val vanilla = listOf(byVanilla, byVanilla)

    /** What the chat and the command-argument handlers unpack. */
    private fun unpack(enforce: Boolean, player: UUID, signature: class_7469 = class_7469.field_39811) =
        listOf(CHAT_HANDLER, COMMAND_HANDLER).map { handler ->
            unpackAsWoven(handler, MinecraftServer(enforce), class_3222(player), class_7613(signature), content) { _, _, _, _ -> byVanilla }
        }

    /**
     * The expected result for both handlers: the content with the empty signature and the player
     * as sender.
     */
    private fun unsigned(player: UUID) = List(2) { class_7471.method_45098(class_7470(player), content) }

    @Test
    fun `under enforcement only BeaconAuth players unpack unsigned chat and command arguments`() {
        assertEquals(unsigned(authenticated), unpack(true, authenticated))
        assertEquals(vanilla, unpack(true, UUID.randomUUID()))
    }

    @Test
    fun `without enforcement unsigned is allowed, and signed messages stay with vanilla`() {
        val stranger = UUID.randomUUID()
        assertEquals(unsigned(stranger), unpack(false, stranger))
        // A link with a non-empty signature goes to vanilla even for an authenticated player under
        // enforcement.
        assertEquals(vanilla, unpack(true, authenticated, byVanilla.signature))
    }

    @Test
    fun `a BeaconAuth client connection sends the empty chat signature`() {
        val packet = class_2797("hello", class_7469(byteArrayOf(1, 2, 3)))
        BeaconAuthClientSession.isBeaconAuthAuthenticatedConnection = true
        assertEquals(class_7469.field_39811, sentSignature(packet))
        // Setting the shared static flag back to false restores the packet's own signature and
        // leaves the default for other tests.
        BeaconAuthClientSession.isBeaconAuthAuthenticatedConnection = false
        assertEquals(packet.comp_948(), sentSignature(packet))
    }
}
