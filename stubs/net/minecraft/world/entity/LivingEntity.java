// Stand-in for Minecraft's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public abstract class LivingEntity extends Entity {
    /** The weave's part: the mod's ContactCaptureMixin sends hurt and actuallyHurt through this class's hooks. */
    private static final String DAMAGE_HOOK = "com.quarevik.forge.event.ForgeCombatHooks";
    @Nullable
    private static Map<String, Method> damageHooks;
    /** The game's living-entity flags, which its watchers and the player itself are sent: 1 while using, 2 off hand. */
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BYTE);
    private static final double GRAVITY = 0.08;
    private static final double AIR_FRICTION = 0.91;
    private static final double GROUND_FRICTION = 0.6;
    /** The frost speed modifier's id, the game's powder snow slowness. */
    private static final ResourceLocation FROST_ID = ResourceLocation.withDefaultNamespace("powder_snow");

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** The attribute modifiers of what each slot held at the last equipment check. */
    private final Map<EquipmentSlot, ItemAttributeModifiers> equipped = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private int arrowCount;
    private int lastHurtByMobTimestamp;
    private int lastHurtByPlayerTime;
    private final Brain<?> brain = new Brain<>();
    protected boolean dead;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    private LivingEntity lastHurtMob;
    @Nullable
    private Player lastHurtByPlayer;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private float speed;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type).createMap();
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
    }

    /** A client's copy starts and stops its use as the server's flags say. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (!level().isClientSide || !DATA_LIVING_ENTITY_FLAGS.equals(accessor)) return;
        byte flags = entityData.get(DATA_LIVING_ENTITY_FLAGS);
        if ((flags & 1) == 0) {
            stopUsingItem();
        } else if (!isUsingItem()) {
            startUsingItem((flags & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        }
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT);
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        updatingUsingItem();
        detectEquipmentUpdates();
        tickEffects();
        aiStep();
        if (isDeadOrDying() && !isRemoved()) tickDeath();
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (!jumping) {
            noJumpDelay = 0;
        } else if (onGround() && noJumpDelay == 0 && getAttributeValue(Attributes.JUMP_STRENGTH) > 1.0E-5) {
            // A body without jump strength does not leave the ground.
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, getAttributeValue(Attributes.JUMP_STRENGTH), motion.z);
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        Vec3 input = new Vec3(xxa, yya, zza);
        if (getControllingPassenger() instanceof Player rider && isAlive()) {
            // Steered by its rider, as the game's ridden travel does: moved by the ridden input at the ridden speed
            // where it is controlled, held still elsewhere.
            input = getRiddenInput(rider, input);
            tickRidden(rider, input);
            if (isControlledByLocalInstance()) setSpeed(getRiddenSpeed(rider));
            else setDeltaMovement(Vec3.ZERO);
        }
        travel(input);
        if (!level().isClientSide) freeze();
        pushEntities();
    }

    /**
     * The game's freezing, on the server: the frozen ticks grow by 1 in powder snow (up to what freezes the body)
     * and thaw by 2 elsewhere, down to 0; a body that can freeze is slowed by the frost modifier, -0.05 speed times
     * how frozen it is, and takes 1 freeze damage every 40 ticks while fully frozen.
     */
    private void freeze() {
        if (!isDeadOrDying()) {
            setTicksFrozen(isInPowderSnow && canFreeze() ? Math.min(getTicksRequiredToFreeze(), getTicksFrozen() + 1)
                    : Math.max(0, getTicksFrozen() - 2));
        }
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            if (getTicksFrozen() > 0 && canFreeze()) {
                speed.addOrUpdateTransientModifier(new AttributeModifier(FROST_ID, -0.05 * getPercentFrozen(),
                        AttributeModifier.Operation.ADD_VALUE));
            } else {
                speed.removeModifier(FROST_ID);
            }
        }
        if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) hurt(damageSources().freeze(), 1.0F);
    }

    /**
     * The body pushes the pushable bodies it overlaps (spectators are not pushed): on the server every such body, on
     * a client only the players, which that client moves itself.
     */
    protected void pushEntities() {
        Class<? extends Entity> pushed = level().isClientSide ? Player.class : Entity.class;
        for (Entity other : level().getEntitiesOfClass(pushed, getBoundingBox(),
                other -> other != this && other.isPushable() && !other.isSpectator())) {
            doPush(other);
        }
    }

    /**
     * Where this side moves the body: the movement input (strafe, up, forward) turned by the facing and scaled by the
     * speed on the ground (0.02 in the air), the move, then gravity and the friction of air (0.91) or ground (0.6 of
     * it), as the game's walking bodies do.
     */
    public void travel(Vec3 travelVector) {
        if (!isControlledByLocalInstance()) return;
        boolean grounded = onGround();
        double length = travelVector.lengthSqr();
        if (length > 1.0E-7) {
            Vec3 input = (length > 1.0 ? travelVector.normalize() : travelVector).scale(grounded ? getSpeed() : 0.02F);
            float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD);
            float cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
            setDeltaMovement(getDeltaMovement().add(input.x * cos - input.z * sin, input.y, input.z * cos + input.x * sin));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double friction = grounded ? GROUND_FRICTION * AIR_FRICTION : AIR_FRICTION;
        double y = isNoGravity() ? motion.y : motion.y - GRAVITY;
        setDeltaMovement(motion.x * friction, y * 0.98, motion.z * friction);
    }

    /// The game's equipment check each tick: what left a slot takes its attribute modifiers for that slot off the
    /// body, what came into it puts its own on.
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            ItemAttributeModifiers now = stack.isEmpty() ? ItemAttributeModifiers.EMPTY
                    : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            ItemAttributeModifiers before = equipped.getOrDefault(slot, ItemAttributeModifiers.EMPTY);
            if (now.equals(before)) continue;
            equipped.put(slot, now);
            for (ItemAttributeModifiers.Entry entry : before.modifiers()) {
                AttributeInstance attribute = getAttribute(entry.attribute());
                if (attribute != null && entry.slot().name().equals(slot.name())) {
                    attribute.removeModifier(entry.modifier().id());
                }
            }
            for (ItemAttributeModifiers.Entry entry : now.modifiers()) {
                AttributeInstance attribute = getAttribute(entry.attribute());
                if (attribute != null && entry.slot().name().equals(slot.name())) {
                    attribute.addOrUpdateTransientModifier(entry.modifier());
                }
            }
        }
    }

    /** Twenty ticks after death the server takes the body away, its watchers shown the death poof (event 60). */
    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    /** A living body's own events: 30 its shield breaking (the shield-break sound), 60 its death poof. */
    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            case 30 -> playSound(SoundEvents.SHIELD_BREAK, 0.8F, 0.8F + level().random.nextFloat() * 0.4F);
            case 60 -> makePoofParticles();
            default -> super.handleEntityEvent(id);
        }
    }

    /** Twenty poof particles at random points of the body, drifting slightly. */
    public void makePoofParticles() {
        AABB box = getBoundingBox();
        for (int i = 0; i < 20; i++) {
            level().addParticle(ParticleTypes.POOF, Mth.lerp(random.nextDouble(), box.minX, box.maxX),
                    Mth.lerp(random.nextDouble(), box.minY, box.maxY),
                    Mth.lerp(random.nextDouble(), box.minZ, box.maxZ),
                    random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }

    // Attributes.

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    /** A living body's size follows its scale attribute, where it has one. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getAttribute(Attributes.SCALE) == null ? super.getDimensions(pose)
                : super.getDimensions(pose).scale(getScale());
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean canSprint() {
        return false;
    }

    // Health and damage.

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float absorptionAmount) {
        this.absorptionAmount = Math.max(0.0F, absorptionAmount);
    }

    public int getArrowCount() {
        return arrowCount;
    }

    public void setArrowCount(int arrowCount) {
        this.arrowCount = arrowCount;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /// ContactCaptureMixin as woven: opens the hit, posts the incoming event and takes its amount at HEAD, and
    /// closes the hit wherever hurt returns.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        weave("begin", null, this, source, amount);
        if ((Boolean) weave("incoming", false, this, source, amount)) {
            weave("end", null, this, source);
            return false;
        }
        amount = (Float) weave("incomingAmount", amount, this, source, amount);
        boolean hurt = hurtWithCooldown(source, amount);
        weave("end", null, this, source);
        return hurt;
    }

    /// The game's hurt: a raised shield facing the source blocks, inside the hurt cooldown a hit deals only what
    /// exceeds the last one, and a hit that lands marks the body hurt.
    private boolean hurtWithCooldown(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            // Forge's shield event, which the mixin redirects to its shield hook.
            ShieldBlockEvent shield = (ShieldBlockEvent) weave("shield", null, this, source, amount);
            if (shield == null) shield = ForgeEventFactory.onShieldBlock(this, source, amount);
            if (!shield.isCanceled()) {
                // The mixin's shield damage hook gives the wear the hit recorded for the shield.
                if (shield.shieldTakesDamage()) {
                    hurtCurrentlyUsedShield((Float) weave("shieldDamage", amount, this, amount));
                }
                amount -= Math.min(amount, shield.getBlockedDamage());
                if (source.getDirectEntity() instanceof LivingEntity attacker) attacker.blockedByShield(this);
                blocked = amount <= 0.0F;
            }
        }
        boolean fresh = invulnerableTime <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
        if (!fresh) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
            // A fresh hit that lands is heard: the death sound where it kills, else the hurt sound.
            if (!blocked) voice(isDeadOrDying() ? getDeathSound() : getHurtSound(source));
        }
        // A hit that lands marks the body, so its motion (the knockback that follows) goes to its own client too.
        if (!blocked) hurtMarked = true;
        // A fresh hit from somewhere (its attacker's place) knocks the body back from there by 0.4.
        Vec3 from = source.getSourcePosition();
        if (fresh && from != null) knockback(0.4, from.x - getX(), from.z - getZ());
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) setLastHurtByPlayer(player);
            attacker.setLastHurtMob(this);
        }
        if (!blocked) gameEvent(GameEvent.ENTITY_DAMAGE, source.getEntity());
        if (isDeadOrDying()) die(source);
        return !blocked;
    }

    /// The mixin's redirects: its hurt hook where Forge posts the hurt event, its Pre phase on the damage after magic
    /// absorption, its final damage hook where Forge posts the damage event, and its Post phase at the tail. Between
    /// the hurt hook and magic absorption, armour and its toughness take their share of damage that does not bypass
    /// armour, as the game's rule has it.
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = (Float) weave("hurt", amount, this, source, amount);
        if (amount <= 0.0F) return;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            amount *= 1.0F - Math.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F) / 25.0F;
        }
        amount = getDamageAfterMagicAbsorb(source, amount);
        amount = (Float) weave("pre", amount, this, source, amount);
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float damage = (Float) weave("finalDamage", amount - absorbed, this, source, amount - absorbed);
        if (damage != 0.0F) setHealth(getHealth() - damage);
        weave("post", null, this, source);
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        return amount;
    }

    /** Runs the mod's damage hook of that name, as the woven game does; without the mod, gives {@code unwoven}. */
    @Nullable
    private static Object weave(String hook, @Nullable Object unwoven, Object... args) {
        if (damageHooks == null) {
            Map<String, Method> hooks = new HashMap<>();
            try {
                for (Method method : Class.forName(DAMAGE_HOOK, false, LivingEntity.class.getClassLoader()).getMethods()) {
                    if (Modifier.isStatic(method.getModifiers())) hooks.put(method.getName(), method);
                }
            } catch (ClassNotFoundException e) {
                // not woven: the game's own calls
            }
            damageHooks = hooks;
        }
        Method method = damageHooks.get(hook);
        if (method == null) return unwoven;
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException failure) throw failure;
            if (e.getCause() instanceof Error failure) throw failure;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The kill command's damage, so the death goes through hurt and its events. */
    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        if (source.getEntity() instanceof LivingEntity killer) killer.setLastHurtMob(this);
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
        gameEvent(GameEvent.ENTITY_DIE);
    }

    /**
     * Forge's death drops: what the body drops as it dies (no loot tables here) is captured and posted in
     * LivingDropsEvent, which drops it unless cancelled; where a player hurt it in the last 100 ticks, its experience
     * reward is posted in LivingExperienceDropEvent and what that leaves is dropped as an orb.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime <= 100;
        Collection<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        dropCustomDeathLoot(level, source, recentlyHit);
        captureDrops(null);
        if (recentlyHit) {
            LivingExperienceDropEvent experience =
                    new LivingExperienceDropEvent(this, lastHurtByPlayer, getBaseExperienceReward());
            MinecraftForge.EVENT_BUS.post(experience);
            ExperienceOrb.award(level, position(), experience.getDroppedExperience());
        }
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit))) {
            drops.forEach(level::addFreshEntity);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    protected void blockedByShield(LivingEntity defender) {
    }

    protected void hurtCurrentlyUsedShield(float damage) {
    }

    /** Whether a raised shield faces the source's position. */
    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (!isBlocking() || from == null) return false;
        Vec3 view = getViewVector(1.0F);
        Vec3 toSource = from.subtract(position());
        toSource = new Vec3(toSource.x, 0.0, toSource.z).normalize();
        return toSource.dot(view) > 0.0;
    }

    /** A landing hurts the body, on the server, by the blocks fallen past 3 times the multiplier, rounded up. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        int damage = Mth.ceil((distance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        if (!level().isClientSide) hurt(source, damage);
        return true;
    }

    /**
     * A push away from the direction ({@code x}, {@code z}) points to: Forge's knockback event first, whose listeners
     * may change it or cancel it, then its strength less by the knockback resistance.
     */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        x = event.getRatioX();
        z = event.getRatioZ();
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        hasImpulse = true;
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5) return;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x / length * strength, 0.0, z / length * strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) this.lastHurtMob = living;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
        setLastHurtByMob(player);
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    /** A voice varies a little about its pitch. */
    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    /** A sound of the body's voice, at its sound volume and voice pitch. */
    private void voice(@Nullable SoundEvent sound) {
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator())) && target.isAlive();
    }

    /** A living body is pushed about while it lives, unless it is a spectator. */
    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /** A living body can be aimed at while it is in the world. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** The game's sight: a ray from eye to eye, within 128 blocks, that no block's collision shape stops. */
    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = entity.getEyePosition();
        return from.distanceToSqr(to) <= 128.0 * 128.0 && level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** How much of this body {@code looker} sees (1 in plain view); mods scale it through LivingVisibilityEvent. */
    public double getVisibilityPercent(@Nullable Entity looker) {
        LivingEvent.LivingVisibilityEvent event = new LivingEvent.LivingVisibilityEvent(this, looker, 1.0);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getVisibilityModifier();
    }

    // Effects.

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        if (old != null && old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration()) return false;
        forceAddEffect(effect, source);
        return true;
    }

    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (activeEffects.put(effect.getEffect(), effect) == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect);
        if (old == null) return false;
        onEffectRemoved(old);
        return true;
    }

    /// Durations count down on both sides; an effect runs out on the server, which tells the client.
    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance effect = it.next();
            if (!effect.tick(this) && !level().isClientSide) {
                it.remove();
                onEffectRemoved(effect);
            }
        }
    }

    /// An effect's attribute modifiers are put on by the server; the client gets them with the attributes' sync.
    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        if (!level().isClientSide) effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean forced, @Nullable Entity source) {
        if (forced && !level().isClientSide) {
            MobEffect value = effect.getEffect().value();
            value.removeAttributeModifiers(attributes);
            value.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        if (!level().isClientSide) effect.getEffect().value().removeAttributeModifiers(attributes);
    }

    // Hands, equipment and item use.

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
        useItemRemaining = stack.getUseDuration(this);
        if (!level().isClientSide) {
            entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (hand == InteractionHand.OFF_HAND ? 3 : 1));
        }
    }

    /**
     * The held use, each tick: it goes on with the stack now in the hand while that is the same item (stopping
     * otherwise), the item hears the tick, and the use stops when its time runs out.
     */
    private void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(usedItemHand);
        if (!ItemStack.isSameItem(held, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = held;
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) stopUsingItem();
    }

    /** The use let go: the item hears it with the ticks left, then the use stops. */
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        if (!level().isClientSide) entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.getItem() instanceof ShieldItem;
    }

    // Riding.

    protected void tickRidden(Player player, Vec3 movementInput) {
    }

    protected Vec3 getRiddenInput(Player player, Vec3 movementInput) {
        return movementInput;
    }

    protected float getRiddenSpeed(Player player) {
        return getSpeed();
    }

    // Rotation.

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }
}
