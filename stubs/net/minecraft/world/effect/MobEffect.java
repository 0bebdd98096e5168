// Stand-in for Minecraft's MobEffect: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/// Implements the mod's accessor mixin as the woven class would: no weaving happens here.
public class MobEffect implements com.quarevik.forge.mixin.EffectRenderPropertiesAccessor {
    private Object renderProperties;

    @Override
    public void bestiary$setRenderProperties(Object properties) {
        this.renderProperties = properties;
    }

    public Object getEffectRendererInternal() {
        return renderProperties;
    }

    private final MobEffectCategory category;
    private final int color;
    /**
     * A list keeps a second modifier on the same attribute beside the first, while the game keys
     * templates by attribute in a map, where it replaces it.
     */
    private final List<Template> modifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        modifiers.add(new Template(attribute, id, amount, operation));
        return this;
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        for (Template template : modifiers) {
            AttributeInstance instance = map.getInstance(template.attribute());
            if (instance == null) continue;
            instance.removeModifier(template.id());
            // The game adds this as a permanent modifier; this stub adds a transient one.
            instance.addOrUpdateTransientModifier(new AttributeModifier(template.id(), template.amount() * (amplifier + 1),
                    template.operation()));
        }
    }

    public void removeAttributeModifiers(AttributeMap map) {
        for (Template template : modifiers) {
            AttributeInstance instance = map.getInstance(template.attribute());
            if (instance != null) instance.removeModifier(template.id());
        }
    }

    private record Template(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
    }
}
