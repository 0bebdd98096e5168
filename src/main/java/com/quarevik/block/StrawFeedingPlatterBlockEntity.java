/*
 * Keeps the state of a feeding platter block, which works in one of two modes. While unbound (no
 * pack id) it acts as a pantry holding up to PANTRY_CAPACITY single food items that can be stored
 * and taken back in last-in-first-out order. While bound to a pack it shows an offering list of
 * food ids instead, and all pantry operations refuse. State-changing methods route through
 * changed(), which marks the entity dirty and, on a server, pushes a block update so clients
 * receive the update tag. saveAdditional and loadAdditional persist every field, and loading
 * re-clamps the counts and re-filters the items.
 */
package com.quarevik.block;

import com.quarevik.item.DunereaverFoodItems;
import com.quarevik.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class StrawFeedingPlatterBlockEntity extends BlockEntity {
    /**
     * Limits the pantry size and is also the default for required whenever the platter is unbound
     * or a saved tag lacks a Required value.
     */
    public static final int PANTRY_CAPACITY = 12;
    /**
     * Upper clamp for required, and the most offering entries read back from a saved tag.
     */
    public static final int MAX_REQUIRED = 256;

    /**
     * A fresh random id per new instance; it is replaced when a loaded tag has SiteId or when
     * adoptLegacy runs.
     */
    private UUID siteId = UUID.randomUUID();
    @Nullable private UUID packId;
    @Nullable private UUID ownerId;
    private final List<String> offering = new ArrayList<>();
    private int required = PANTRY_CAPACITY;
    /**
     * Each entry has a count of 1, because store and loadAdditional both use copyWithCount(1).
     */
    private final List<ItemStack> pantry = new ArrayList<>();

    public StrawFeedingPlatterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STRAW_FEEDING_PLATTER.get(), pos, state);
    }

    public UUID siteId() {
        return siteId;
    }

    @Nullable
    public UUID packId() {
        return packId;
    }

    @Nullable
    public UUID ownerId() {
        return ownerId;
    }

    public boolean bound() {
        return packId != null;
    }

    public int required() {
        return required;
    }

    public int pantryCount() {
        return pantry.size();
    }

    public boolean pantryFull() {
        return pantry.size() >= PANTRY_CAPACITY;
    }

    /**
     * While bound, returns the normalized offering ids; otherwise returns the registry keys of the
     * pantry items in the order they were stored.
     */
    public List<ResourceLocation> shownFoods() {
        var shown = new ArrayList<ResourceLocation>();
        if (bound()) {
            for (String food : offering) {
                shown.add(DunereaverFoodItems.normalized(food));
            }
        } else {
            for (ItemStack stack : pantry) {
                shown.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        return shown;
    }

    public int shownCount() {
        // Example: bound with 5 offering entries and required 3 gives 3; unbound with 4 pantry
        // items gives 4.
        return bound() ? Math.min(offering.size(), required) : pantry.size();
    }

    public void setOwner(@Nullable UUID owner) {
        this.ownerId = owner;
        changed();
    }

    /**
     * The owner and pack are set first, then showOffering does the clamping and the single
     * changed() call that syncs the new state.
     */
    public void bind(UUID pack, UUID owner, List<String> foods, int requiredCount) {
        this.packId = pack;
        this.ownerId = owner;
        showOffering(foods, requiredCount);
    }

    public void showOffering(List<String> foods, int requiredCount) {
        // Example: a requested count of 0 becomes 1, and 300 becomes 256.
        required = Mth.clamp(requiredCount, 1, MAX_REQUIRED);
        offering.clear();
        offering.addAll(DunereaverFoodItems.copy(foods, required));
        changed();
    }

    /**
     * Only the pack, the offering and required are reset; ownerId and the pantry keep their
     * values.
     */
    public void unbind() {
        packId = null;
        offering.clear();
        required = PANTRY_CAPACITY;
        changed();
    }

    public boolean store(ItemStack food) {
        // Refuses while bound, when the pantry already holds 12 items, or when DunereaverFoodItems
        // does not accept the item.
        if (bound() || pantryFull() || !DunereaverFoodItems.accepts(food)) {
            return false;
        }
        // Stores exactly one item per call whatever the stack's count, as a copy, so the caller
        // has to shrink its own stack.
        pantry.add(food.copyWithCount(1));
        changed();
        return true;
    }

    public ItemStack takeOne() {
        if (bound() || pantry.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Last stored, first returned.
        ItemStack taken = pantry.removeLast();
        changed();
        return taken;
    }

    public List<ItemStack> drainPantry() {
        // The snapshot is taken before clearing, and List.copyOf makes it unmodifiable.
        var drained = List.copyOf(pantry);
        pantry.clear();
        return drained;
    }

    public Vec3 center() {
        return Vec3.atBottomCenterOf(worldPosition);
    }

    /**
     * Takes over the ids from older saved data. A non-null pack rebuilds the offering through
     * showOffering; a null pack just clears the offering and leaves required as it was.
     */
    public void adoptLegacy(UUID legacyId, @Nullable UUID owner, @Nullable UUID pack, List<String> foods,
            int requiredCount
    ) {
        siteId = legacyId;
        ownerId = owner;
        packId = pack;
        if (pack != null) {
            showOffering(foods, requiredCount);
        } else {
            offering.clear();
            changed();
        }
    }

    private void changed() {
        setChanged();
        // On the client, or before a level is set, only setChanged runs.
        if (level instanceof ServerLevel server) {
            // Send the updated block-entity data to clients.
            BlockState state = getBlockState();
            // The same state is passed as both the old and the new state because only block-entity
            // data changed; the update makes the server send getUpdatePacket to clients.
            server.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("SiteId", siteId);
        // Null ids are left out, and loadAdditional reads a missing key back as null.
        if (packId != null) {
            tag.putUUID("PackId", packId);
        }
        if (ownerId != null) {
            tag.putUUID("OwnerId", ownerId);
        }
        tag.putInt("Required", required);
        var foods = new ListTag();
        offering.forEach(food -> foods.add(StringTag.valueOf(food)));
        tag.put("Offering", foods);
        var stored = new ListTag();
        for (ItemStack stack : pantry) {
            if (!stack.isEmpty()) {
                stored.add(stack.save(registries));
            }
        }
        tag.put("Pantry", stored);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("SiteId")) {
            siteId = tag.getUUID("SiteId");
        }
        // A tag without PackId clears any existing binding on load.
        packId = tag.hasUUID("PackId") ? tag.getUUID("PackId") : null;
        ownerId = tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null;
        // A missing Required value falls back to 12, and any stored value is clamped to 1..256.
        required = Mth.clamp(tag.contains("Required") ? tag.getInt("Required") : PANTRY_CAPACITY, 1, MAX_REQUIRED);
        offering.clear();
        var foods = new ArrayList<String>();
        // 8 is the NBT string tag type, so entries of any other type are ignored.
        var list = tag.getList("Offering", 8);
        for (int i = 0; i < Math.min(MAX_REQUIRED, list.size()); i++) {
            foods.add(list.getString(i));
        }
        offering.addAll(DunereaverFoodItems.copy(foods, required));
        pantry.clear();
        var stored = tag.getList("Pantry", 10);
        // Reads at most 12 stacks. Stacks that DunereaverFoodItems rejects are dropped, and each
        // kept stack is cut to a count of 1, so the pantry rules hold even for edited or oversized
        // saves.
        for (int i = 0; i < Math.min(PANTRY_CAPACITY, stored.size()); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, stored.getCompound(i));
            if (DunereaverFoodItems.accepts(stack)) {
                pantry.add(stack.copyWithCount(1));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the same custom fields that saveAdditional writes, including the
        // pantry and the offering.
        return saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
