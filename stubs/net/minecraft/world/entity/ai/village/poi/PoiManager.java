// Stand-in for Minecraft's PoiManager: only the members this mod calls. No points of interest are tracked.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, Predicate<BlockPos> filter, BlockPos pos,
            int radius, Occupancy occupancy) {
        return Optional.empty();
    }

    public enum Occupancy {
        ANY
    }
}
