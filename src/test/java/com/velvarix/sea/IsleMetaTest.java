package com.velvarix.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** IsleMeta reads assets/velvarix/isles.json: the settlement, each zone by its id and each sea spot. */
class IsleMetaTest {

    @Test
    void readsTheBundledIsleGeometry() {
        IsleMeta.Entry home = IsleMeta.home();
        assertEquals(68, home.w());
        assertEquals(26, home.radius());
        assertEquals(8, home.peak());

        IsleMeta.Entry kelp = IsleMeta.zone(new ResourceLocation("velvarix", "kelp_reef"));
        assertEquals("zone_kelp_reef", kelp.name());
        assertEquals(80, kelp.l());
        assertEquals(40, kelp.ax());

        // every sea spot has its entry
        for (SeaSpot spot : SeaSpot.values()) {
            assertTrue(IsleMeta.sea(spot) != null && IsleMeta.radius("sea_" + spot.id()) > 0, spot.id());
        }
        assertEquals(32, IsleMeta.radius("sea_silence"));

        // no entry: null and radius -1
        assertNull(IsleMeta.get("sea_nowhere"));
        assertEquals(-1, IsleMeta.radius("sea_nowhere"));
    }
}
