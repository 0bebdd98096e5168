/*
 * Defines three ranged attributes in the bestiary_unbound namespace, queues them on a deferred
 * register, and attaches all three to every living entity type that Forge's attribute-modification
 * event offers. The remaining helpers let callers address attribute modifiers either by
 * ResourceLocation or by UUID. A ResourceLocation is turned into a stable name-based UUID, and
 * modifiers built from one keep the id string as their name so that resourceId can read it back.
 */
package com.quarevik.legacy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyAttributes {
    private static final DeferredRegister<Attribute> TYPES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "bestiary_unbound");

    /**
     * Each constant is created and queued during class initialisation, which runs before
     * register(bus) executes, so all three are in TYPES by the time TYPES is attached. SCALE
     * defaults to 1 within 0.01 to 16.
     */
    public static final Attribute SCALE = attribute("legacy_scale", 1, 0.01, 16);
    public static final Attribute JUMP_STRENGTH = attribute("legacy_jump_strength", 1, 0, 16);
    public static final Attribute EXPLOSION_KNOCKBACK_RESISTANCE =
            attribute("legacy_explosion_knockback_resistance", 0, 0, 1);

    private LegacyAttributes() {}

    private static Attribute attribute(String id, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.bestiary_unbound." + id, defaultValue, min, max).m_22084_(true);
        // The supplier hands back this same instance, so the public field and the registry entry
        // are one object.
        TYPES.register(id, () -> attribute);
        return attribute;
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(LegacyAttributes::livingAttributes);
    }

    private static void livingAttributes(EntityAttributeModificationEvent event) {
        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            // The has check leaves types that already carry the attribute untouched.
            for (Attribute attribute : new Attribute[] { SCALE, JUMP_STRENGTH, EXPLOSION_KNOCKBACK_RESISTANCE })
                if (!event.has(type, attribute)) event.add(type, attribute);
        }
    }

    public static UUID uuid(ResourceLocation id) {
        // This builds a name-based UUID from the UTF-8 bytes of the namespace:path string, so the
        // same id always maps to the same UUID, run after run.
        return UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static UUID uuid(UUID id) {
        return id;
    }

    public static AttributeModifier modifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        // The id string is used as the modifier name, which is what lets resourceId recover the
        // id.
        return new AttributeModifier(uuid(id), id.toString(), amount, operation);
    }

    public static AttributeModifier modifier(UUID id, double amount, AttributeModifier.Operation operation) {
        return new AttributeModifier(id, id.toString(), amount, operation);
    }

    public static AttributeModifier modifier(UUID id, String name, double amount, AttributeModifier.Operation operation) {
        return new AttributeModifier(id, name, amount, operation);
    }

    public static AttributeModifier getModifier(AttributeInstance attribute, ResourceLocation id) {
        return attribute.m_22111_(uuid(id));
    }

    public static AttributeModifier getModifier(AttributeInstance attribute, UUID id) {
        return attribute.m_22111_(id);
    }

    public static boolean hasModifier(AttributeInstance attribute, ResourceLocation id) {
        return getModifier(attribute, id) != null;
    }

    public static boolean hasModifier(AttributeInstance attribute, UUID id) {
        return getModifier(attribute, id) != null;
    }

    public static boolean hasModifier(AttributeInstance attribute, AttributeModifier modifier) {
        return attribute.m_22109_(modifier);
    }

    public static void removeModifier(AttributeInstance attribute, ResourceLocation id) {
        attribute.m_22120_(uuid(id));
    }

    public static void removeModifier(AttributeInstance attribute, UUID id) {
        attribute.m_22120_(id);
    }

    public static void removeModifier(AttributeInstance attribute, AttributeModifier modifier) {
        attribute.m_22130_(modifier);
    }

    public static void addOrUpdateTransientModifier(AttributeInstance attribute, AttributeModifier modifier) {
        AttributeModifier current = attribute.m_22111_(modifier.m_22209_());
        // A replacement happens only when no modifier matches the m_22209_ key, or when the match
        // differs in m_22218_ or m_22217_. An identical match is left in place and neither call is
        // made.
        if (current == null || current.m_22218_() != modifier.m_22218_() || current.m_22217_() != modifier.m_22217_()) {
            attribute.m_22120_(modifier.m_22209_());
            attribute.m_22118_(modifier);
        }
    }

    /** Parses the modifier's name back into a resource id. */
    public static ResourceLocation resourceId(AttributeModifier modifier) {
        // For modifiers built by modifier(ResourceLocation, ...), the name is the id string, so
        // this yields the original id.
        return ResourceLocation.m_135820_(modifier.m_22214_());
    }
}
