/*
 * Checks that PlatformMethods.getCurrentTarget, whose value ExampleHost prints first, reports
 * fabric.
 */
package architectury_inject_beaconauth_common1192_0fe54a87c2d047abae1976f4f33533ea_cf54c23757c5cb5e18ddfb7ef7b3967977da692bb60ad5cda3b34c8019c9de3ebeaconauthcommon1192100devjar

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlatformMethodsTest {
    @Test
    fun `the platform target is fabric`() {
        assertEquals("fabric", PlatformMethods.getCurrentTarget())
    }
}
