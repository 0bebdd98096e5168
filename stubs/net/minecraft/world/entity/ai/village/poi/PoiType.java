// Stand-in for Minecraft's PoiType: only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType() {
}
