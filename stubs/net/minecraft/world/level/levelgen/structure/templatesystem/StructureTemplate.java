// Stand-in for Minecraft's StructureTemplate: a saved block template; only its size is asked for.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.Vec3i;

public class StructureTemplate {
    private final Vec3i size;

    public StructureTemplate(Vec3i size) {
        this.size = size;
    }

    public Vec3i getSize() {
        return size;
    }
}
