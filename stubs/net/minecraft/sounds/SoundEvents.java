// Stand-in for Minecraft's SoundEvents: only the sounds this mod names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Constants for the sounds this mod names, each a variable-range sound event; some are wrapped in
 * a holder keyed in the sound-event registry.
 */
public final class SoundEvents {
    /**
     * Several ids here join the last part with an underscore, such as block.amethyst_block_break,
     * block.anvil_land, block.glass_break and block.tuff_hit, where the game's ids use a dot, as
     * in block.amethyst_block.break.
     */
    public static final SoundEvent AMETHYST_BLOCK_BREAK = event("block.amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = event("block.amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = event("block.amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = event("block.amethyst_cluster_break");
    public static final SoundEvent AMETHYST_CLUSTER_HIT = event("block.amethyst_cluster_hit");
    public static final SoundEvent AMETHYST_CLUSTER_PLACE = event("block.amethyst_cluster_place");
    public static final SoundEvent ANVIL_LAND = event("block.anvil_land");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = holder("item.armor.equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_LEATHER = holder("item.armor.equip_leather");
    public static final SoundEvent FIRECHARGE_USE = event("item.firecharge.use");
    public static final SoundEvent GENERIC_EAT = event("entity.generic.eat");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final SoundEvent GLASS_BREAK = event("block.glass_break");
    public static final SoundEvent GLASS_FALL = event("block.glass.fall");
    public static final SoundEvent GLASS_HIT = event("block.glass_hit");
    public static final SoundEvent GLASS_PLACE = event("block.glass.place");
    public static final SoundEvent GLASS_STEP = event("block.glass.step");
    public static final SoundEvent GRASS_BREAK = event("block.grass.break");
    public static final SoundEvent GRASS_FALL = event("block.grass.fall");
    public static final SoundEvent GRASS_HIT = event("block.grass.hit");
    public static final SoundEvent GRASS_PLACE = event("block.grass.place");
    public static final SoundEvent GRASS_STEP = event("block.grass_step");
    public static final SoundEvent GRAVEL_HIT = event("block.gravel_hit");
    public static final SoundEvent ITEM_PICKUP = event("entity.item.pickup");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASEDRUM = holder("block.note_block.basedrum");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("block.note_block.bell");
    public static final SoundEvent PLAYER_ATTACK_STRONG = event("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = event("entity.player.attack.sweep");
    public static final SoundEvent POINTED_DRIPSTONE_BREAK = event("block.pointed_dripstone_break");
    public static final SoundEvent POINTED_DRIPSTONE_HIT = event("block.pointed_dripstone_hit");
    public static final SoundEvent POINTED_DRIPSTONE_STEP = event("block.pointed_dripstone_step");
    public static final SoundEvent RAVAGER_STEP = event("entity.ravager.step");
    public static final SoundEvent SHIELD_BLOCK = event("item.shield.block");
    public static final SoundEvent SHIELD_BREAK = event("item.shield.break");
    public static final SoundEvent STONE_BREAK = event("block.stone_break");
    public static final SoundEvent STONE_HIT = event("block.stone_hit");
    public static final SoundEvent TRIDENT_HIT = event("item.trident.hit");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_1 = holder("item.trident.riptide_1");
    public static final Holder.Reference<SoundEvent> TRIDENT_THROW = holder("item.trident.throw");
    public static final SoundEvent TUFF_HIT = event("block.tuff_hit");

    private SoundEvents() {
    }

    /**
     * The sound is only created here, while the game's SoundEvents also registers each sound in
     * the sound-event registry.
     */
    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    private static Holder.Reference<SoundEvent> holder(String path) {
        SoundEvent event = event(path);
        return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, event.getLocation()), event);
    }
}
