// Stand-in for Minecraft's Brain: only the members this mod calls. Memories are kept in a map; none are sensed here.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /**
     * Unregistered memories read absent here; Minecraft answers false.
     */
    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        return switch (status) {
            case VALUE_PRESENT -> memories.get(type) != null;
            case VALUE_ABSENT -> memories.get(type) == null;
            case REGISTERED -> memories.containsKey(type);
        };
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) memories.put(type, null);
    }
}
