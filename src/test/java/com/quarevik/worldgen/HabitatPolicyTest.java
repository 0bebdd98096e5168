/*
 * Checks that a dune cell's anchor lies inside that cell and that its patch reaches exactly the
 * patch radius from the anchor.
 */
package com.quarevik.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HabitatPolicyTest {
    @Test
    void eachDuneCellHasOnePatchAroundItsAnchor() {
        long seed = 42L;
        int x = HabitatPolicy.anchorX(seed, -1, 2);
        int z = HabitatPolicy.anchorZ(seed, -1, 2);
        // floorDiv rounds down, so a negative x still maps back to cell -1 rather than 0.
        assertEquals(-1, Math.floorDiv(x, HabitatPolicy.DUNE_CELL));
        assertEquals(2, Math.floorDiv(z, HabitatPolicy.DUNE_CELL));
        assertTrue(HabitatPolicy.dunePatch(seed, x, z));
        assertTrue(HabitatPolicy.dunePatch(seed, x + HabitatPolicy.DUNE_PATCH_RADIUS, z));
        // One block past the radius falls outside, so the radius itself is the last block inside.
        assertFalse(HabitatPolicy.dunePatch(seed, x + HabitatPolicy.DUNE_PATCH_RADIUS + 1, z));
    }
}
