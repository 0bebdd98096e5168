// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityMountEvent;

public abstract class Entity extends CapabilityProvider<Entity> {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean isInPowderSnow;
    public float fallDistance;
    /** How far the body has walked on the ground. */
    public float moveDist;
    private float nextStep = 1.0F;
    public int invulnerableTime;
    protected boolean firstTick = true;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean addedToWorld;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Component customName;
    private double[] lerpTarget;
    private int lerpSteps;
    @Nullable
    private Collection<ItemEntity> capturedDrops;

    protected Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
        gatherCapabilities();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public void tick() {
        baseTick();
    }

    /**
     * Only the client lerp and the invulnerable and fire countdowns happen here; Minecraft's
     * baseTick also burns the entity every 20 burning ticks and handles lava, powder-snow freezing
     * and falling out of the world.
     */
    public void baseTick() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
        if (lerpSteps > 0) {
            double share = 1.0 / lerpSteps--;
            setPos(getX() + (lerpTarget[0] - getX()) * share, getY() + (lerpTarget[1] - getY()) * share,
                    getZ() + (lerpTarget[2] - getZ()) * share);
            setRot(yRot + Mth.wrapDegrees((float) lerpTarget[3] - yRot) * (float) share,
                    xRot + ((float) lerpTarget[4] - xRot) * (float) share);
        }
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
        firstTick = false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Ignores the source, so an invulnerable entity turns away all damage; Minecraft still lets
     * through damage types tagged to bypass invulnerability, and creative players.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    // Position and movement.

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(getX(), getY() - 0.2, getZ());
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public BlockState getInBlockState() {
        return level.getBlockState(blockPosition);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox();
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    /**
     * Moves by {@code movement} clipped against the block collision shapes on the way (Y, then X, then Z), stepping
     * up to {@link #maxUpStep()} onto what blocks it on the ground; sets the collision and ground flags and the fall
     * distance.
     */
    public void move(MoverType type, Vec3 movement) {
        // The mover type is ignored. Minecraft also caps piston moves, slows the entity in cobwebs
        // and similar blocks, backs sneaking players off edges and collides with entities and the
        // world border.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        Vec3 allowed = collide(movement, box);
        boolean blockedX = allowed.x != movement.x;
        boolean blockedZ = allowed.z != movement.z;
        float step = maxUpStep();
        if ((blockedX || blockedZ) && step > 0.0F && (onGround || movement.y < 0.0 && allowed.y != movement.y)) {
            Vec3 lift = collide(new Vec3(0.0, step, 0.0), box);
            Vec3 across = collide(new Vec3(movement.x, 0.0, movement.z), box.move(lift)).add(lift);
            Vec3 stepped = across.add(collide(new Vec3(0.0, movement.y - across.y, 0.0), box.move(across)));
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) allowed = stepped;
        }
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        blockedX = allowed.x != movement.x;
        blockedZ = allowed.z != movement.z;
        horizontalCollision = blockedX || blockedZ;
        verticalCollision = allowed.y != movement.y;
        setOnGround(verticalCollision && movement.y < 0.0);
        if (onGround && !isPassenger()) walked(allowed);
        checkFallDamage(allowed.y, onGround, getBlockStateOn(), getOnPos());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(blockedX ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y, blockedZ ? 0.0 : motion.z);
    }

    /// A body on the ground takes a step each block it walks: its step sound on the block under it unless that is
    /// air, and the step game event unless it steps carefully (sneaks).
    private void walked(Vec3 moved) {
        moveDist += (float) moved.horizontalDistance();
        if (moveDist < nextStep) return;
        nextStep = (int) moveDist + 1;
        BlockState on = level.getBlockState(getOnPos());
        if (!on.isAir()) playStepSound(getOnPos(), on);
        if (!isSteppingCarefully()) gameEvent(GameEvent.STEP);
    }

    /** A fall: the way down ({@code y}) while airborne adds up; landing hurts by it (the fall damage), then ends it. */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Calls causeFallDamage directly with multiplier 1; Minecraft hands landing to the block's
        // fallOn, so hay bales, beds and slime change or cancel the damage, which they cannot do
        // here.
        if (onGround) {
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            fallDistance = 0.0F;
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    /** How much of {@code movement} the box can make before it meets a block: Y first, then X, then Z. */
    private Vec3 collide(Vec3 movement, AABB box) {
        // Always clips X before Z; Minecraft takes Z first when the Z move is longer than the X
        // move.
        if (movement.lengthSqr() == 0.0) return movement;
        List<VoxelShape> shapes = level.getBlockCollisions(this, box.expandTowards(movement));
        double y = Shapes.collide(Direction.Axis.Y, box, shapes, movement.y);
        box = box.move(0.0, y, 0.0);
        double x = Shapes.collide(Direction.Axis.X, box, shapes, movement.x);
        box = box.move(x, 0.0, 0.0);
        double z = Shapes.collide(Direction.Axis.Z, box, shapes, movement.z);
        return new Vec3(x, y, z);
    }

    /** Where the server has this client copy: it goes there over {@code steps} of its ticks. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Spread over steps ticks by baseTick; Minecraft's base Entity jumps straight to the
        // target and ignores steps.
        lerpTarget = new double[] {x, y, z, yRot, xRot};
        lerpSteps = steps;
    }

    public void lerpHeadTo(float yaw, int steps) {
        setYHeadRot(yaw);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    /**
     * Two bodies that touch part: each is pushed away from the other across the ground, along the line between their
     * centres, by 0.05 a tick along the longer of that line's two ground sides when it is a block or more, less on a
     * smaller gap (by its square root); a side moves only when it is pushable and carries no rider. Bodies without
     * physics, riders of the same vehicle and bodies on the same spot are not pushed.
     */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || noPhysics || other.noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double gap = Math.max(Math.abs(dx), Math.abs(dz));
        if (gap < 0.01) return;
        double scale = 0.05 / Math.max(gap, Math.sqrt(gap));
        dx *= scale;
        dz *= scale;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }

    protected void doPush(Entity other) {
        other.push(this);
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other);
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Minecraft's base version passes the fall on to each passenger before returning false.
        return false;
    }

    public boolean isInWater() {
        // Fixed false here, as the fluid height below is fixed at 0; Minecraft tracks contact with
        // water and lava each tick.
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isInWaterOrBubble() {
        return isInWater();
    }

    public boolean isInWaterRainOrBubble() {
        return isInWater();
    }

    public double getFluidHeight(TagKey<Fluid> fluid) {
        return 0.0;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean onClimbable() {
        return false;
    }

    // Rotation.

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        // Takes any value; Minecraft's setter refuses non-finite angles.
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /**
     * Ignores partialTick; Minecraft blends the previous and current angles by it.
     */
    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    // Size.

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        // Always the standing size; Minecraft sizes by the current pose, so a crouching or
        // sleeping entity gets a smaller box.
        dimensions = getDimensions(Pose.STANDING);
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    // Removal.

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        // Minecraft lets every passenger off whatever the reason and leaves its own vehicle only
        // when the stored reason destroys; here that is the other way round, and the new reason
        // decides.
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) ejectPassengers();
        stopRiding();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void onAddedToWorld() {
        addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    public void updateDynamicGameEventListener(BiConsumer<DynamicGameEventListener<?>, ServerLevel> consumer) {
    }

    public boolean shouldBeSaved() {
        // Minecraft also skips saving a passenger, or a vehicle carrying exactly one player; here
        // only the removal reason counts.
        return removalReason == null || removalReason.shouldSave();
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return true;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return true;
    }

    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        return null;
    }

    // Passengers.

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Checks only one level up for a loop; Minecraft walks the whole vehicle chain and sets
        // the rider standing once mounted.
        if (vehicle == this || vehicle.vehicle == this || isRemoved() || vehicle.isRemoved()) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false))) return;
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean showVehicleHealth() {
        return true;
    }

    protected void addPassenger(Entity passenger) {
        // Appends without checks; Minecraft throws unless the passenger already has this as its
        // vehicle, puts a server-side player first and sends the mount game event.
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.getFirst();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 at = position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
        callback.accept(passenger, at.x, at.y, at.z);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    /** Whether this side moves the body: a body a player steers moves on the player's client, the rest here. */
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof Player rider ? rider.level().isClientSide : isEffectiveAi();
    }

    public boolean isEffectiveAi() {
        return !level.isClientSide;
    }

    // Flags and misc state.

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSilent() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    @Nullable
    public Team getTeam() {
        return null;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean is(Entity entity) {
        return this == entity;
    }

    public boolean isCurrentlyGlowing() {
        return false;
    }

    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    public boolean canFreeze() {
        return true;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    /** How frozen the body is: its frozen ticks over those that freeze it fully, at most 1. */
    public float getPercentFrozen() {
        return (float) Math.min(getTicksFrozen(), getTicksRequiredToFreeze()) / getTicksRequiredToFreeze();
    }

    public boolean isFullyFrozen() {
        return getTicksFrozen() >= getTicksRequiredToFreeze();
    }

    public void handleEntityEvent(byte id) {
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item) {
        return spawnAtLocation(new ItemStack(item));
    }

    /** Drops the stack where the entity stands; while its drops are captured (Forge), into those instead. */
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        // Minecraft gives null on the client and sets the drop's default pickup delay; this does
        // neither.
        if (stack.isEmpty()) return null;
        ItemEntity drop = new ItemEntity(level, getX(), getY(), getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(drop);
        else level.addFreshEntity(drop);
        return drop;
    }

    /** Forge's drop capture: from now on drops go into {@code drops} (none: into the level); gives the last one. */
    @Nullable
    public Collection<ItemEntity> captureDrops(@Nullable Collection<ItemEntity> drops) {
        Collection<ItemEntity> last = capturedDrops;
        capturedDrops = drops;
        return last;
    }

    /** A game event where the entity is, with {@code source} as its source. */
    public void gameEvent(Holder<GameEvent> event, @Nullable Entity source) {
        level.gameEvent(event, position, GameEvent.Context.of(source));
    }

    public void gameEvent(Holder<GameEvent> event) {
        gameEvent(event, this);
    }

    /** Heard from where the entity stands, by every player in range. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    /** The block's step sound, quietly. */
    protected void playStepSound(BlockPos pos, BlockState state) {
        SoundType sound = state.getSoundType(level, pos, this);
        playSound(sound.getStepSound(), sound.getVolume() * 0.15F, sound.getPitch());
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A player touches the entity; most entities do nothing about it. */
    public void playerTouch(Player player) {
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    // Tags and saved data.

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // No cap here; Minecraft refuses a new tag once the entity has 1024.
        return tags.add(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void load(CompoundTag tag) {
        // Minecraft reads position from a Pos list and rotation from a Rotation list, along with
        // motion, fire, air, custom name and other fields not read here.
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        ListTag tagList = tag.getList("Tags", 8);
        for (int i = 0; i < tagList.size(); i++) tags.add(tagList.getString(i));
        if (tag.contains("ForgeData")) persistentData = tag.getCompound("ForgeData");
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
