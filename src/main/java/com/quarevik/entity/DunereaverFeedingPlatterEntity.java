/*
 * An immovable, non-interactive entity that holds optional pack and owner UUIDs and a list of food
 * item ids counted against a required total, all in synced entity data so clients read the same
 * values. Both configure overloads end in setFoods, which clamps the required count, copies the
 * list through DunereaverFoodItems.copy and rewrites the food list, first food, required count and
 * deposited count together. getFoodItems decodes the synced list lazily and caches it until the
 * synced tag object changes. Saving writes every field, and loading prefers the food list over the
 * single food and count. On the server each tick passes the entity to OfferingTrial.convertLegacy.
 */
package com.quarevik.entity;

import com.quarevik.item.DunereaverFoodItems;
import com.quarevik.pack.OfferingTrial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

public final class DunereaverFeedingPlatterEntity extends Entity {
    public static final float WIDTH = 1.4F;
    public static final float HEIGHT = 0.8F;
    /**
     * Upper bound for the required count, and also the most food entries read back from a tag.
     */
    public static final int MAX_REQUIRED = 256;

    /**
     * Fallback id used when FOOD_ITEM does not parse, when the food list is empty, and for
     * out-of-range indexes in getFoodAt.
     */
    private static final ResourceLocation DEFAULT_FOOD = ResourceLocation.withDefaultNamespace("beef");
    private static final EntityDataAccessor<Optional<UUID>> PACK_ID = SynchedEntityData.defineId(
            DunereaverFeedingPlatterEntity.class,
            EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_ID = SynchedEntityData.defineId(
            DunereaverFeedingPlatterEntity.class,
            EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> FOOD_ITEM = SynchedEntityData.defineId(
            DunereaverFeedingPlatterEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DEPOSITED = SynchedEntityData.defineId(
            DunereaverFeedingPlatterEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> REQUIRED = SynchedEntityData.defineId(
            DunereaverFeedingPlatterEntity.class,
            EntityDataSerializers.INT);
    /**
     * Holds a compound with a "Foods" string list; getFoodItems compares this tag by identity, so
     * it must be replaced with a new tag rather than changed in place for the cache to refresh.
     */
    private static final EntityDataAccessor<CompoundTag> FOODS = SynchedEntityData.defineId(
            DunereaverFeedingPlatterEntity.class,
            EntityDataSerializers.COMPOUND_TAG);

    /**
     * Null until the first getFoodItems call, so that call always decodes.
     */
    private CompoundTag cachedFoodTag;
    private List<ResourceLocation> cachedFoodItems = List.of();

    public DunereaverFeedingPlatterEntity(EntityType<? extends DunereaverFeedingPlatterEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity are set again in tick and after loading, so they hold even if
        // something else changes them.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PACK_ID, Optional.empty());
        builder.define(OWNER_ID, Optional.empty());
        builder.define(FOOD_ITEM, DEFAULT_FOOD.toString());
        builder.define(DEPOSITED, 0);
        // Starts at 1, the lowest value the setters allow.
        builder.define(REQUIRED, 1);
        builder.define(FOODS, new CompoundTag());
    }

    /**
     * Single-food form: the food is normalized into FOOD_ITEM, then setFood expands the deposited
     * count into that many copies of it.
     */
    public void configure(@Nullable UUID pack, @Nullable UUID owner, @Nullable ResourceLocation food, int deposited,
                          int required) {
        entityData.set(PACK_ID, Optional.ofNullable(pack));
        entityData.set(OWNER_ID, Optional.ofNullable(owner));
        // Must run before setFood, which reads the food back from FOOD_ITEM.
        entityData.set(FOOD_ITEM, validFood(food).toString());
        setFood(deposited, required);
    }

    public void configure(@Nullable UUID pack, @Nullable UUID owner, List<String> foods, int required) {
        entityData.set(PACK_ID, Optional.ofNullable(pack));
        entityData.set(OWNER_ID, Optional.ofNullable(owner));
        setFoods(foods, required);
    }

    /**
     * Example: deposited 5 and required 300 give required 256 and five copies; deposited -2 gives
     * no copies, and setFoods then resets FOOD_ITEM to the default because the list is empty.
     */
    public void setFood(int deposited, int required) {
        int safeRequired = Mth.clamp(required, 1, MAX_REQUIRED);
        List<String> foods = Collections.nCopies(Mth.clamp(deposited, 0, safeRequired), getFoodItem().toString());
        setFoods(foods, safeRequired);
    }

    /**
     * Example: required 0 becomes 1. DEPOSITED is taken from the size of the copied list, so it
     * always matches the stored entries.
     */
    public void setFoods(List<String> foods, int required) {
        int safeRequired = Mth.clamp(required, 1, MAX_REQUIRED);
        List<String> safe = DunereaverFoodItems.copy(foods, safeRequired);
        CompoundTag tag = new CompoundTag();
        ListTag values = new ListTag();
        safe.forEach(entry -> values.add(StringTag.valueOf(entry)));
        tag.put("Foods", values);
        entityData.set(FOODS, tag);
        // The first stored entry becomes the single food item.
        entityData.set(FOOD_ITEM, safe.isEmpty() ? DEFAULT_FOOD.toString() : safe.getFirst());
        entityData.set(REQUIRED, safeRequired);
        entityData.set(DEPOSITED, safe.size());
    }

    @Nullable
    public UUID getPackId() {
        return entityData.get(PACK_ID).orElse(null);
    }

    @Nullable
    public UUID getOwnerId() {
        return entityData.get(OWNER_ID).orElse(null);
    }

    public int getDeposited() {
        return entityData.get(DEPOSITED);
    }

    public int getRequired() {
        return entityData.get(REQUIRED);
    }

    public ResourceLocation getFoodItem() {
        // tryParse yields null for a malformed id, which falls back to the default.
        ResourceLocation food = ResourceLocation.tryParse(entityData.get(FOOD_ITEM));
        return food == null ? DEFAULT_FOOD : food;
    }

    public List<ResourceLocation> getFoodItems() {
        CompoundTag tag = entityData.get(FOODS);
        // Identity, not content, decides whether to rebuild; a newly synced tag always triggers a
        // decode.
        if (cachedFoodTag != tag) {
            ArrayList<ResourceLocation> values = new ArrayList<>();
            ListTag list = tag.getList("Foods", Tag.TAG_STRING);
            // At most MAX_REQUIRED entries are read, each normalized.
            for (int i = 0; i < Math.min(MAX_REQUIRED, list.size()); i++) {
                values.add(DunereaverFoodItems.normalized(list.getString(i)));
            }
            // An immutable copy, so callers cannot alter the cached list.
            cachedFoodItems = List.copyOf(values);
            cachedFoodTag = tag;
        }
        return cachedFoodItems;
    }

    public ResourceLocation getFoodAt(int index) {
        List<ResourceLocation> foods = getFoodItems();
        // Example: with two foods, index 3 or -1 returns DEFAULT_FOOD.
        return index >= 0 && index < foods.size() ? foods.get(index) : DEFAULT_FOOD;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Right-clicks are passed on, not consumed.
        return InteractionResult.PASS;
    }

    @Override
    public void tick() {
        this.noPhysics = true;
        this.setNoGravity(true);
        // Motion is cleared before and after the base tick, so no velocity from this tick or
        // earlier ones moves the platter.
        this.setDeltaMovement(Vec3.ZERO);
        super.tick();
        this.setDeltaMovement(Vec3.ZERO);
        // Conversion runs only on the server.
        if (!level().isClientSide) {
            OfferingTrial.convertLegacy(this);
        }
    }

    /**
     * These overrides make the platter impossible to target, attack, hit with projectiles, collide
     * with or push.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity other) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public PushReaction getPistonPushReaction() {
        // Pistons leave the platter where it is.
        return PushReaction.IGNORE;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Every damage source is refused.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // UUIDs are written only when present; loading uses hasUUID, so missing keys come back as
        // null.
        UUID pack = getPackId();
        UUID owner = getOwnerId();
        if (pack != null) {
            tag.putUUID("PackId", pack);
        }
        if (owner != null) {
            tag.putUUID("OwnerId", owner);
        }
        tag.putString("FoodItem", getFoodItem().toString());
        tag.putInt("Deposited", getDeposited());
        tag.putInt("Required", getRequired());
        // A copy, so the saved tag does not share the list held in synced data.
        tag.put("Foods", entityData.get(FOODS).getList("Foods", Tag.TAG_STRING).copy());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        UUID pack = tag.hasUUID("PackId") ? tag.getUUID("PackId") : null;
        UUID owner = tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null;
        // The food list wins when present; otherwise the single food, deposited count and required
        // count build the list through setFood.
        if (tag.contains("Foods", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Foods", Tag.TAG_STRING);
            ArrayList<String> foods = new ArrayList<>();
            for (int i = 0; i < Math.min(MAX_REQUIRED, list.size()); i++) {
                foods.add(list.getString(i));
            }
            // getInt gives 0 for a missing key, which the setters clamp to 1.
            configure(pack, owner, foods, tag.getInt("Required"));
        } else {
            configure(pack, owner, ResourceLocation.tryParse(tag.getString("FoodItem")), tag.getInt("Deposited"),
                    tag.getInt("Required"));
        }
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * A null food is passed to normalized as a null string.
     */
    private static ResourceLocation validFood(@Nullable ResourceLocation food) {
        return DunereaverFoodItems.normalized(food == null ? null : food.toString());
    }
}
