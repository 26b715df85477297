package com.velvarix.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** IsleMeta reads assets/velvarix/isles.json: the settlement, each zone by its id and each sea spot. */
class IsleMetaTest {

    @Test
    void everySeaSpotHasAnEntryAndAMissingOneHasNone() {
        // every sea spot has its entry
        for (SeaSpot spot : SeaSpot.values()) {
            // A spot passes only if IsleMeta.sea finds it and the "sea_" key built from its id has
            // a positive radius; the failure message names the id.
            assertTrue(IsleMeta.sea(spot) != null && IsleMeta.radius("sea_" + spot.id()) > 0, spot.id());
        }

        // no entry: null and radius -1
        assertNull(IsleMeta.get("sea_nowhere"));
        // A missing entry gives -1, not 0, so callers can tell it apart from any real radius.
        assertEquals(-1, IsleMeta.radius("sea_nowhere"));
    }
}
