// Stand-in for Minecraft's MapDecorationTypes: only the map marks this mod names.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType());

    private MapDecorationTypes() {
    }
}
