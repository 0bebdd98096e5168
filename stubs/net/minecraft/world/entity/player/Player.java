// Stand-in for Minecraft's Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = createItemCooldowns();
    private final List<Component> systemMessages = new ArrayList<>();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu() {
    };
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private int attackStrengthTicker;
    /** The ticks toward the next health that the player's full food gives back. */
    private int regenerationTicker;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.uuid = gameProfile.getId();
        this.gameProfile = gameProfile;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    @Override
    public void tick() {
        // A sneaking rider gets off, as the game's ride tick has it on the server.
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        super.tick();
        // The pose follows: a player holding the sneak key crouches unless it flies.
        setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
        attackStrengthTicker++;
        cooldowns.tick();
        // Natural regeneration with the game's full food: a hurt player regains 1 health every 80 ticks.
        if (level().isClientSide || isDeadOrDying() || getHealth() >= getMaxHealth()) {
            regenerationTicker = 0;
        } else if (++regenerationTicker >= 80) {
            heal(1.0F);
            regenerationTicker = 0;
        }
        // The inventory's tick: each stack's item hears it with its slot, and whether that slot is the selected one.
        for (List<ItemStack> compartment : List.of(inventory.items, inventory.armor, inventory.offhand)) {
            for (int slot = 0; slot < compartment.size(); slot++) {
                ItemStack stack = compartment.get(slot);
                if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level(), this, slot, slot == inventory.selected);
            }
        }
    }

    /**
     * The player walks at its movement speed, which the game sets from the attribute each tick; then a living player
     * (no spectator) touches each entity within its box grown by 1 across and 0.5 up and down.
     */
    @Override
    public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (getHealth() <= 0.0F || isSpectator()) return;
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            if (!entity.isRemoved()) entity.playerTouch(this);
        }
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean canInteractWithEntity(Entity entity, double extraRange) {
        return distanceToSqr(entity) <= (4.5 + extraRange) * (4.5 + extraRange);
    }

    /** How far the attack has recharged since the last swing: the ticks since it over the attack speed's delay. */
    public float getAttackStrengthScale(float partialTick) {
        float delay = (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
        return Math.clamp((attackStrengthTicker + partialTick) / delay, 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * The player's blow, as the game's: Forge's attack event may cancel it; the damage follows how far the attack
     * has recharged; a full blow while falling is critical unless Forge's critical hit event says otherwise; a
     * blow that lands shoves the target by the weapon's knockback; a nearly full blow of a sword sweeps the creatures
     * beside the target; the blow spends the charge.
     */
    public void attack(Entity target) {
        if (!target.isAttackable() || MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        float strength = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
        boolean critical = strength > 0.9F && fallDistance > 0.0F && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(MobEffects.BLINDNESS) && !isPassenger() && !isSprinting() && target instanceof LivingEntity;
        CriticalHitEvent hit = new CriticalHitEvent(this, target, critical ? 1.5F : 1.0F);
        MinecraftForge.EVENT_BUS.post(hit);
        if (hit.getResult() == Event.Result.ALLOW || hit.getResult() == Event.Result.DEFAULT && critical) {
            damage *= hit.getDamageModifier();
        }
        DamageSource source = damageSources().playerAttack(this);
        boolean hurt = target.hurt(source, damage);
        // The weapon's knockback (the attribute, as its enchantments change it) shoves the target along the facing.
        float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        if (level() instanceof ServerLevel server) {
            knockback = EnchantmentHelper.modifyKnockback(server, getMainHandItem(), target, source, knockback);
        }
        if (hurt && knockback > 0.0F && target instanceof LivingEntity living) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            living.knockback(knockback * 0.5F, Mth.sin(yaw), -Mth.cos(yaw));
            setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
        }
        if (hurt && strength > 0.9F && getMainHandItem().getItem() instanceof SwordItem) {
            for (LivingEntity beside : level().getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(1.0, 0.25, 1.0))) {
                if (beside != this && beside != target && distanceToSqr(beside) < 9.0) beside.hurt(source, 1.0F);
            }
        }
        resetAttackStrengthTicker();
    }

    /** A blocked hit of 3 or more wears the raised shield. */
    @Override
    protected void hurtCurrentlyUsedShield(float damage) {
        if (!isBlocking() || damage < 3.0F) return;
        ItemStack shield = getUseItem();
        shield.hurtAndBreak(1 + (int) Math.floor(damage), this, getSlotForHand(getUsedItemHand()));
        if (shield.isEmpty()) stopUsingItem();
    }

    /**
     * The raised shield's item cools down for 100 ticks, the shield is lowered, and its breaking shown to the player
     * and those who see it (event 30).
     */
    public void disableShield() {
        getCooldowns().addCooldown(getUseItem().getItem(), 100);
        stopUsingItem();
        level().broadcastEntityEvent(this, (byte) 30);
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        systemMessages.add(message);
    }

    /** What this player was sent, in order; read by the launcher and the tests. */
    public List<Component> getSystemMessages() {
        return systemMessages;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.items.get(inventory.selected);
            case OFFHAND -> inventory.offhand.getFirst();
            default -> inventory.armor.get(armorIndex(slot));
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(armorIndex(slot), stack);
        }
    }

    private static int armorIndex(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 0;
            case LEGS -> 1;
            case CHEST -> 2;
            default -> 3;
        };
    }
}
