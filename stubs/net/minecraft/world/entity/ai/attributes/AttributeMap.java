// Stand-in for Minecraft's AttributeMap: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    /// The instances changed since the last sync of the entity's attributes to the client.
    private final Set<AttributeInstance> attributesToSync = new LinkedHashSet<>();

    AttributeInstance add(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, key -> new AttributeInstance(key, this::onAttributeModified));
    }

    private void onAttributeModified(AttributeInstance instance) {
        // Every change is queued; the game queues only client-syncable attributes for sync.
        attributesToSync.add(instance);
    }

    /// What changed since the sender last cleared it.
    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // Gives null unless add made it; the game creates one from the entity's supplier.
        return instances.get(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getBaseValue();
    }
}
