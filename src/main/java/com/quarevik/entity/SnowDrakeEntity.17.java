package com.quarevik.entity;

import com.quarevik.arena.DrakeNestEncounters;
import com.quarevik.combat.AuthoredBossControl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private static final int HEAD_TURN_DEGREES = 55;

    /** Synced ground-gait: 0 idle, 1 walk, 2 run. */
    private static final EntityDataAccessor<Integer> GAIT =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> WALK_START =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> WALK_RATE_OFFSET =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);

    private final SnowDrakePartEntity[] parts;
    /** Yaw held while a layered ground move plays. */
    private float layerYaw;
    private int chargeCooldown = 160;
    private BlockPos encounterHome;
    private ResourceKey<Level> encounterDimension;
    private float homeYaw = Float.NaN;
    private boolean combatActive;
    private boolean returningHome;
    private boolean resetAfterLoad;
    private boolean nestBound;
    private final DrakeSpikes spikes = new DrakeSpikes(this);
    private final DrakeChill chill = new DrakeChill(this);
    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    private boolean wantRun;

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override public void clientTick() {
                yBodyRot = getYRot();
                yHeadRot = yBodyRot + Math.clamp(SnowDrakeTactics.wrap(yHeadRot - yBodyRot),
                        -HEAD_TURN_DEGREES, HEAD_TURN_DEGREES);
            }
        };
    }

    public int getMaxHeadYRot() { return HEAD_TURN_DEGREES; }
    public int getHeadRotSpeed() { return 6; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canFreeze() { return false; }

    public boolean removeWhenFarAway(double distanceToPlayer) { return false; }

    @Override public void remove(RemovalReason reason) {
        super.remove(reason);
        if (level() instanceof ServerLevel server && getRemovalReason() == reason && (reason == RemovalReason.DISCARDED
                || reason == RemovalReason.UNLOADED_TO_CHUNK)) {
            spikes.clear(server);
            if (reason == RemovalReason.DISCARDED) {
                ServerLevel origin = encounterLevel();
                if (origin != null) DrakeNestEncounters.cancelDiscarded(origin, getUUID());
            }
        }
    }

    @Override public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (level() instanceof ServerLevel server) {
            RemovalReason reason = getRemovalReason();
            ultimate.onRemoved();
            spikes.clear(server);
            DrakeFrostFog.clear(this);
            DrakeIceField.get(server).clear(getUUID(), reason == null || reason.shouldDestroy()
                    ? DrakeIceField.Cause.RESET : DrakeIceField.Cause.UNLOAD);
            chill.clear(server);
            if (getRemovalReason() == RemovalReason.DISCARDED) {
                ServerLevel origin = encounterLevel();
                if (origin != null) DrakeNestEncounters.cancelDiscarded(origin, getUUID());
            }
        }
    }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return super.causeFallDamage(Math.max(0.0F, distance - 4.0F), multiplier * 0.5F, source);
    }

    public AABB getBoundingBoxForCulling() {
        AABB box = getBoundingBox().inflate(7.0, 2.5, 7.0);
        return getAction().ultimate() ? box.inflate(2.0, 0.0, 2.0).expandTowards(0.0, 10.0, 0.0) : box;
    }

    @Override public void setId(int id) {
        super.setId(id);
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DrakeBalanceVersion", 1);
        tag.putInt("ChargeCooldown", chargeCooldown);
        if (encounterHome != null) tag.putLong("DrakeHome", encounterHome.asLong());
        if (encounterDimension != null) tag.putString("DrakeNestDimension", encounterDimension.location().toString());
        if (!Float.isNaN(homeYaw)) tag.putFloat("DrakeHomeYaw", homeYaw);
        tag.putBoolean("DrakeCombatActive", combatActive); tag.putBoolean("DrakeReturningHome", returningHome);
        tag.putBoolean("DrakeNestBound", nestBound);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.getInt("DrakeBalanceVersion") < 1) {
            AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
            if (health != null && health.getBaseValue() == 480.0) {
                float fraction = getHealth() / getMaxHealth();
                health.setBaseValue(520.0); setHealth(getMaxHealth() * fraction);
            }
            AttributeInstance armor = getAttribute(Attributes.ARMOR);
            if (armor != null && armor.getBaseValue() == 10.0) armor.setBaseValue(12.0);
        }
        chargeCooldown = tag.getInt("ChargeCooldown");
        encounterHome = tag.contains("DrakeHome") ? BlockPos.of(tag.getLong("DrakeHome")) : null;
        homeYaw = tag.contains("DrakeHomeYaw") ? tag.getFloat("DrakeHomeYaw") : Float.NaN;
        nestBound = tag.getBoolean("DrakeNestBound");
        String savedDimension = tag.getString("DrakeNestDimension");
        ResourceLocation nestDimension = savedDimension.isEmpty() ? null : ResourceLocation.tryParse(savedDimension);
        encounterDimension = nestBound ? (nestDimension == null ? level().dimension()
                : ResourceKey.create(Registries.DIMENSION, nestDimension)) : null;
        resetAfterLoad = (tag.getBoolean("DrakeCombatActive") || tag.getBoolean("DrakeReturningHome"))
                && getHealth() > 0.0F;
        setNoGravity(false);
    }

    /** Ground movement that ramps speed up from a stop and down to zero rather than stepping it. */
    private static final class DrakeMoveControl extends MoveControl {
        /** Walk speed: the walk clip's speed scaled by 1.4. */
        static final double WALK = SnowDrakeMotion.clip("walk").speedPerTick() * 1.4F;
        /** Run speed taken from the run clip. */
        private static final double RUN = SnowDrakeMotion.clip("run").speedPerTick();
        private final SnowDrakeEntity drake;
        private double speed;
        /** Pace request, consumed on the next tick. */
        private boolean paced;
        private float paceYaw;
        private double paceSpeed;
        /** Creep target: walk straight to this point, then hold (see creepDone). */
        private Vec3 creep;
        private boolean creepDone;

        DrakeMoveControl(SnowDrakeEntity drake) { super(drake); this.drake = drake; }

        /** Drops any pending move target and pace request. */
        void stopRequest() { operation = Operation.WAIT; paced = false; }

        /** Turn toward the given yaw at a known speed on the next tick (pacing). */
        void pace(float yaw, double speed) { paceYaw = yaw; paceSpeed = speed; paced = true; operation = Operation.WAIT; }

        /** Current planar speed. */
        double speed() { return speed; }

        /** Walk a straight line to this point, then stop. Cleared by {@link #stopCreep}. */
        void creep(Vec3 goal) { creep = goal; operation = Operation.WAIT; }

        /** Cancel a creep. */
        void stopCreep() { creep = null; creepDone = false; }

        /** True once a creep has reached its point. */
        boolean creepDone() { return creepDone; }

        @Override public void tick() {
            mob.setSpeed(0.0F);
            mob.setZza(0.0F);
            SnowDrakeAction action = drake.getAction();
            if (action != SnowDrakeAction.LOCOMOTION) {
                operation = Operation.WAIT;
                if (action == SnowDrakeAction.CHARGE) {
                    // Fixed speed during a charge.
                    speed = 0.25;
                    return;
                }
                if (action == SnowDrakeAction.PLOUGH) {
                    // Plough speed comes from the clip's forward travel per tick.
                    speed = SnowDrakeMotion.clip("plough").speedPerTick();
                    return;
                }
                if (action == SnowDrakeAction.POUNCE || action.ultimate() && action != SnowDrakeAction.ULT_RAMPART) {
                    // Pounce and ultimates other than the rampart move the body themselves.
                    speed = 0.0;
                    return;
                }
                speed = speed * 0.55 < 0.004 ? 0.0 : speed * 0.55;
                Vec3 v = SnowDrakeTactics.offset(mob.getYRot(), speed, 0.0);
                mob.setDeltaMovement(v.x, mob.getDeltaMovement().y, v.z);
                drake.setGait(0);
                return;
            }
            double locomotionScale = DrakeFrostFog.speedMultiplier(drake);
            double desired = 0.0;
            double limit = Double.MAX_VALUE;
            if (paced) {
                paced = false;
                // Turn at most 3 degrees per tick toward the paced yaw; body follows the same yaw.
                float yaw = SnowDrakeTactics.approachYaw(mob.getYRot(), paceYaw, 3.0F);
                mob.setYRot(yaw);
                mob.yBodyRot = yaw;
                desired = paceSpeed;
            } else if (creep != null) {
                Vec3 f = SnowDrakeTactics.offset(mob.getYRot(), 1.0, 0.0);
                double remaining = (creep.x - mob.getX()) * f.x + (creep.z - mob.getZ()) * f.z;
                creepDone = remaining <= 0.03;
                desired = creepDone ? 0.0 : Math.min(WALK, Math.max(0.015, remaining * 0.35));
                limit = Math.max(0.0, remaining);
            } else if (operation == Operation.MOVE_TO) {
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX();
                double dz = wantedZ - mob.getZ();
                if (dx * dx + dz * dz > 0.3) {
                    float goal = SnowDrakeTactics.yawToward(dx, dz);
                    // Counts as running only once already faster than half the walk speed.
                    boolean run = drake.wantRun && speed > WALK * locomotionScale * 0.5;
                    // While a layered move plays, keep its yaw instead of turning toward the goal.
                    float yaw = drake.layerAge(0.0F) >= 0.0
                            ? drake.layerYaw
                            : SnowDrakeTactics.approachYaw(mob.getYRot(), goal, run ? 2.0F : 3.0F);
                    mob.setYRot(yaw);
                    mob.yBodyRot = yaw;
                    float error = Math.abs(SnowDrakeTactics.wrap(goal - yaw));
                    desired = drake.wantRun && error < 45.0F ? RUN : WALK;
                    if (error > 70.0F) desired = 0.0;
                }
            }
            desired *= locomotionScale;
            limit *= locomotionScale;
            // Accelerate by at most 0.025 and brake by at most 0.03 per tick, both scaled.
            speed += Math.clamp(desired - speed, -0.03 * locomotionScale, 0.025 * locomotionScale);
            if (speed < 0.004 && desired == 0.0) speed = 0.0;
            speed = Math.min(speed, limit);
            Vec3 v = SnowDrakeTactics.offset(mob.getYRot(), speed, 0.0);
            mob.setDeltaMovement(v.x, mob.getDeltaMovement().y, v.z);
            drake.setGait(speed > (WALK + RUN) * locomotionScale * 0.5 ? 2 : speed > 0.01 ? 1 : 0);
        }
    }

    private void setGait(int gait) {
        if (entityData.get(GAIT) == gait) return;
        if (gait == 1) {
            entityData.set(WALK_START, level().getGameTime());
            entityData.set(WALK_RATE_OFFSET, 0.0F);
        }
        entityData.set(GAIT, gait);
    }
}
