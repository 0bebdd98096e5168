// Stand-in for Minecraft's ItemCooldowns: only the members this mod calls, kept as a map of end ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = ends.get(item);
        return end != null && end > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        ends.put(item, tickCount + ticks);
        onCooldownStarted(item, ticks);
    }

    public void removeCooldown(Item item) {
        ends.remove(item);
        onCooldownEnded(item);
    }

    public void tick() {
        tickCount++;
        for (Iterator<Map.Entry<Item, Integer>> each = ends.entrySet().iterator(); each.hasNext(); ) {
            Map.Entry<Item, Integer> cooldown = each.next();
            if (cooldown.getValue() > tickCount) continue;
            each.remove();
            onCooldownEnded(cooldown.getKey());
        }
    }

    protected void onCooldownStarted(Item item, int ticks) {
    }

    protected void onCooldownEnded(Item item) {
    }
}
