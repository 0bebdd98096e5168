package com.quarevik.entity;

import com.quarevik.arena.DrakeNestEncounters;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.VaelrimeBossBarPayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.vfx.VfxParticleOptions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Vaelrime, the snow drake boss.
 */
public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private boolean holdAim;
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("boss.bestiary_unbound.vaelrime.title"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
    private long lastVoice = -1000L;
    /** Part being hit while {@link #hurtPart} runs; null otherwise. */
    private SnowDrakePartEntity hitPart;
    private final List<Rising> rising = new ArrayList<>();
    private final List<LaterPacket> laterPackets = new ArrayList<>();
    private final List<Shrapnel> shrapnel = new ArrayList<>();
    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
    private final DrakeSpikes spikes = new DrakeSpikes(this);
    private final DrakeChill chill = new DrakeChill(this);
    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    /** Formation ids whose ice has already hit the drake. */
    private final Set<Long> ownIceHits = new HashSet<>();
    /** Own-ice hits taken this phase; capped at two. */
    private int ownIceHitsThisPhase;
    /** Follow-up the current attack chains into. */
    private enum Combo { NONE, VOLLEY, BIND, BARRAGE, HEDGE }
    private Combo combo = Combo.NONE;

    /** Local forward/right/up offsets turned into a world position. */
    public static Vec3 toWorld(Vec3 base, float yaw, double forward, double right, double up) {
        return base.add(SnowDrakeTactics.offset(yaw, forward, right)).add(0.0, up, 0.0);
    }

    List<LivingEntity> victims(Vec3 from, Vec3 to, double radius) {
        AABB cage = new AABB(from, to).inflate(radius + 0.5);
        return level().getEntitiesOfClass(LivingEntity.class, cage, e -> {
            if (e == this || !e.isAlive() || e.isSpectator() || e instanceof SnowDrakeEntity) return false;
            DrakeHitGeometry.Contact contact = DrakeHitGeometry.sweepContact(from, to, radius, e.getBoundingBox());
            if (contact == null) return false;
            Vec3 blocked = position().add(0.0, Math.clamp(
                    contact.source().y - getY(), 0.6, getBbHeight() - 0.2), 0.0);
            // Both legs must be clear: from the drake's body to the contact
            // source, and from the source to the target.
            return unobstructed(blocked, contact.source()) && unobstructed(contact.source(), contact.target());
        });
    }

    private boolean unobstructed(Vec3 start, Vec3 end) {
        return level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** Closest point of the box to {@code p}. */
    private static Vec3 closest(AABB b, Vec3 p) {
        return new Vec3(Math.clamp(p.x, b.minX, b.maxX), Math.clamp(p.y, b.minY, b.maxY), Math.clamp(p.z, b.minZ, b.maxZ));
    }

    float attackDamage() {
        return (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    DrakeSpikes spikes() {
        return spikes;
    }

    DrakeChill chill() {
        return chill;
    }

    /** Breath damage with a small push along the breath; frozen victims are not pushed. */
    void breathHurt(LivingEntity victim, float amount, Vec3 along) {
        Vec3 before = victim.getDeltaMovement();
        if (!victim.hurt(damageSources().mobAttack(this), amount)) return;
        double scale = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        Vec3 push = !chill.frozen(victim) && !(along.lengthSqr() < 1.0E-6)
                ? along.normalize().scale(0.06 * scale) : Vec3.ZERO;
        victim.setDeltaMovement(before.add(push));
        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    /**
     * Hurts the drake with its own broken ice when it stands in the fan of the
     * break. Each formation counts once, and at most two per phase.
     */
    public void struckByOwnIce(@Nullable Entity by, DrakeIceField.Formation f,
                               Vec3 from, Vec3 heading, double reach, double cone) {
        if (!isAlive() || ownIceHitsThisPhase >= 2 || !ownIceHits.add(f.id)) return;
        Vec3 nearest = closest(getBoundingBox(), from);
        Vec3 sideways = nearest.subtract(from).multiply(1.0, 0.0, 1.0);
        double distance = sideways.length();
        boolean inSilhouette = distance <= reach && (distance < 0.5
                || sideways.x * heading.x + sideways.z * heading.z
                >= distance * Math.cos(Math.toRadians(cone)));
        if (!inSilhouette) {
            Vec3 centredRay = getBoundingBox().getCenter().subtract(from)
                    .multiply(1.0, 0.0, 1.0);
            double centredDistance = centredRay.length();
            inSilhouette = centredDistance <= reach + 2.0 && centredDistance > 0.0
                    && centredRay.x * heading.x + centredRay.z * heading.z
                    >= centredDistance * Math.cos(Math.toRadians(cone));
        }
        if (!inSilhouette) {
            ownIceHits.remove(f.id);
            return;
        }
        ownIceHitsThisPhase++;
        // A breaking player is named as the attacker.
        DamageSource source = by instanceof Player p ? damageSources().playerAttack(p)
                : damageSources().generic();
        hurt(source, 12.0F);
    }

    /** Horizontal push scaled by knockback resistance; vertical motion is kept. */
    private void holdHurt(LivingEntity it, float mult, Vec3 push) {
        Vec3 keep = it.getDeltaMovement();
        if (!it.hurt(damageSources().mobAttack(this), attackDamage() * mult)) return;
        double scale = Math.max(0.0, 1.0 - it.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        it.setDeltaMovement(keep.x + push.x * scale, keep.y, keep.z + push.z * scale);
        it.hasImpulse = true;
        it.hurtMarked = true;
    }

    /** Scaled damage with resistance-scaled push and lift; upward speed is
     * capped at the larger of 0.72 and the speed before the hit. */
    void damage(LivingEntity it, float mult, Vec3 push, double lift) {
        float d = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * mult;
        double keeped = it.getDeltaMovement().y;
        if (!it.hurt(damageSources().mobAttack(this), d)) return;
        double scale = Math.max(0.0, 1.0 - it.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        Vec3 moved = it.getDeltaMovement().add(push.x * scale, lift * scale, push.z * scale);
        it.setDeltaMovement(moved.x, Math.min(moved.y, Math.max(0.72, keeped)), moved.z);
        it.hasImpulse = true;
        it.hurtMarked = true;
    }

    /** Scales damage by the part hit: head 1.25, tail tip 0.9, others 1. */
    boolean hurtPart(SnowDrakePartEntity part, DamageSource source, float amount) {
        float multiplier = switch (part.partName) {
            case "head" -> 1.25F;
            case "tail_tip" -> 0.90F;
            default -> 1.0F;
        };
        hitPart = part;
        try {
            return hurt(source, amount * multiplier);
        } finally {
            hitPart = null;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && ultimate.invulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            ultimate.blocked(source);
            return false;
        }
        // Hits land harder while the drake is down after a topple.
        if (getAction().topple() && getAction().clip().in("down", (int) clipAge(0F))) {
            amount *= 1.35F;
        }
        boolean accepted = super.hurt(source, amount);
        if (!level().isClientSide) {
            updateBossHealth();
        }
        if (accepted && !level().isClientSide && isAlive()) {
            if (source.getEntity() instanceof LivingEntity attacker
                    && getTarget() == null
                    && validTarget(attacker)) {
                setTarget(attacker);
            }
            chips(source, hitPart);
        }
        return accepted;
    }

    /**
     * Keeps the drake at 1 health while the first hunt is still available,
     * unless the damage bypasses invulnerability.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        boolean floor = !level().isClientSide && isAlive() && ultimate.firstHuntAvailable()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        super.actuallyHurt(source, amount);
        if (floor && getHealth() <= 0.0F) setHealth(1.0F);
        if (!level().isClientSide) ultimate.observeHealth();
    }

    /** Ice chips, dust and a chip sound at the point of impact. */
    private void chips(DamageSource source, SnowDrakePartEntity part) {
        if (!(level() instanceof ServerLevel world)) return;
        AABB box = part != null ? part.getBoundingBox() : getBoundingBox();
        Vec3 origin = source.getSourcePosition();
        if (source.getDirectEntity() instanceof LivingEntity striker) origin = striker.getEyePosition();
        Vec3 point = origin == null ? box.getCenter() : closest(box, origin);
        world.sendParticles(VfxParticleOptions.of(ModParticles.VFX_SHARD, 0xA9DCEC, 1.0F),
                point.x, point.y, point.z, 4, 0.15, 0.15, 0.15, 0.09);
        world.sendParticles(VfxParticleOptions.of(ModParticles.VFX_DUST, 0xEEF7FA, 1.1F),
                point.x, point.y, point.z, 2, 0.12, 0.12, 0.12, 0.02);
        playAt(point, SnowDrakeSounds.HIT_CHIP.get(), 1.3F, 1.0F);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        Packets.sendToPlayer(player, new VaelrimeBossBarPayload(bossBar.getId(), getUUID(), true));
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
        Packets.sendToPlayer(player, new VaelrimeBossBarPayload(bossBar.getId(), getUUID(), false));
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        bossBar.setName(name != null ? name : Component.translatable("boss.bestiary_unbound.vaelrime.title"));
    }

    @Override
    public void die(DamageSource cause) {
        boolean wasDead = dead;
        super.die(cause);
        if (!level().isClientSide) bossBar.setVisible(false);
        // On the first death only: clear everything the drake left in the
        // world and play the death clip.
        if (!level().isClientSide && !wasDead && dead) {
            DrakeFrostFog.clear(this);
            ServerLevel serverLevel = encounterLevel();
            if (serverLevel != null) DrakeNestEncounters.confirmDeath(
                    serverLevel, getUUID());
            ultimate.onDeath();
            if (getAction() == SnowDrakeAction.FROST_BREATH) breath.end(
                    (ServerLevel) level(), getEyePosition(), level().getGameTime());
            DrakeIceField.get((ServerLevel) level()).clear(getUUID(), DrakeIceField.Cause.DEATH);
            spikes.clear((ServerLevel) level());
            chill.clear((ServerLevel) level());
            rising.clear();
            laterPackets.clear();
            shrapnel.clear();
            start(SnowDrakeAction.DEATH);
        }
    }

    @Override
    protected void tickDeath() {
        // The body is removed 20 ticks after death.
        ++deathTime;
        if (level().isClientSide) return;
        if (deathTime >= 20 && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ── authored cues ─────────────────────────────────────────────────────

    /** True on the one tick whose shifted clip frame crosses {@code start}. */
    private boolean atClipTick(int current, int start) {
        double age = current - actionShift();
        return age >= start && age - 1.0 < start;
    }

    private void cues(SnowDrakeAction action, SnowDrakeMotion.Clip clip, int t) {
        switch (action) {
            case CHARGE_START -> {
                if (t == 1) playSound(SnowDrakeSounds.VOICE_CALL.get(), 2.5F, 1.0F);
                if (t == clip.phaseStart("launch", 11)) playSound(SoundEvents.RAVAGER_STEP, 2.0F, 0.5F);
            }
            case BITE, DOUBLE_BITE -> {
                for (SnowDrakeMotion.Hit h : clip.hits()) {
                    if (t == h.contact() - 1) {
                        playSound(SnowDrakeSounds.VOICE_BITE.get(), 1.6F, 1.0F);
                        break;
                    }
                }
            }
            case SLAM_L, SLAM_R, ICE_RAISE_L, ICE_RAISE_R -> {
                double[] gnd = clip.point("ground");
                // In a volley combo a slam's planted paw starts the lance run.
                if (combo == Combo.VOLLEY && (action == SnowDrakeAction.SLAM_L || action == SnowDrakeAction.SLAM_R)
                        && t == (gnd == null ? 15 : (int) gnd[0])) {
                    SnowDrakeMotion.Sample s = clip.hits().get(0).at(t);
                    Vec3 paw = gnd != null ? clipPoint(clip, t, gnd[1], gnd[2], 0)
                            : s != null ? clipPoint(clip, t, s.forward(), s.right(), 0) : position();
                    lanceRun(paw, false);
                }
                if (t == 15) {
                    playSound(SoundEvents.RAVAGER_STEP, 2.5F, 0.45F);
                    SnowDrakeMotion.Hit h = clip.hits().get(0);
                    SnowDrakeMotion.Sample s = h.at(t);
                    if (s != null) {
                        Vec3 at = gnd == null ? clipPoint(clip, t, s.forward(), s.right(), 0)
                                : clipPoint(clip, t, gnd[1], gnd[2], 0);
                        LivingEntity pin = holdAim && validTarget(getTarget())
                                ? getTarget() : null;
                        // With a held aim the broken ice is thrown in a cone
                        // toward the target; otherwise it breaks all round.
                        // Ice raises break nothing here.
                        Vec3 lean = pin == null ? Vec3.ZERO
                                : pin.position().subtract(at).multiply(1.0, 0.0, 1.0);
                        int spikes = action.iceRaise() ? 0 : lean.lengthSqr() > 1.0E-4
                                ? breakIce(at, 2.2, DrakeIceField.Cause.STRIKE,
                                        lean, 50.0F, 8.0F, 1.0F)
                                : breakIce(at, 2.2, DrakeIceField.Cause.STRIKE,
                                        Vec3.ZERO, 360.0F, 3.0F, 0.0F);
                        burst(at, spikes > 0 ? 18 : 6);
                    }
                }
            }
            case ICE_STAMP_L -> {
                double[] claw = clip.point("claw");
                int contact = claw == null
                        ? (clip.hits().isEmpty() ? 15 : clip.hits().get(0).contact() + 1)
                        : (int) claw[0];
                Vec3 at = claw == null ? position()
                        : clipPoint(clip, t, claw[1], claw[2], 0);
                if (action.authored() && t == clip.phaseStart("strike", -1)) {
                    playAt(at.add(0, 1.2, 0), SnowDrakeSounds.WHOOSH.get(), 1.4F, 1.1F);
                }
                if (action.authored() && t == clip.phaseStart("drag", -1)) {
                    playAt(at, SnowDrakeSounds.COLD_LINE.get(), 1.6F, 0.8F);
                }
                if (t == contact) {
                    Vec3 paw = claw == null ? raiseClaws(clip, t)
                            : clipPoint(clip, t, claw[1], claw[2], 0);
                    mediumSounds(paw);
                    burst(paw, 8);
                    if (combo == Combo.VOLLEY || combo == Combo.BIND) lanceRun(paw, combo == Combo.BIND);
                }
            }
            case CHARGE_END -> {
                if (t <= 10 && (t % 2 == 0)) burst(clipPoint(clip, t, 3.5, 0, 0), 6);
            }
            case BODY_SLAM_L, BODY_SLAM_R -> {
                if (dashClip() && atClipTick(t, clip.phaseStart("burst", 10))) playSound(SnowDrakeSounds.VOICE_DASH.get(), 2.0F, 1.0F);
            }
            case ROAR -> {
                if (atClipTick(t, clip.phaseStart("effect", 20))) playSound(SnowDrakeSounds.VOICE_ROAR.get(), 4.0F, 1.0F);
            }
            case MAUL -> {
                for (SnowDrakeMotion.Hit h : clip.hits()) {
                    if (t == h.contact()) {
                        playSound(SnowDrakeSounds.VOICE_SCREECH.get(), 1.8F, 1.0F);
                        break;
                    }
                }
            }
            case TAIL_SLAM_L, TAIL_SLAM_R -> {
                if (t == clip.phaseStart("strike", 18)) playAt(position(), SnowDrakeSounds.WHOOSH.get(), 2.2F, 0.55F);
            }
            case TAIL_SWEEP_L, TAIL_SWEEP_R -> {
                if (!action.authored()) {
                    if (t == 14) playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.45F);
                    break;
                }
                if (t == clip.phaseStart("strike", 13)) playAt(position(), SnowDrakeSounds.WHOOSH.get(), 2.0F, 0.7F);
                if (t == contactTick(clip))
                    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.4F, 0.4F);
            }
            case HIP_CHECK_L, HIP_CHECK_R -> {
                if (action.authored() && t == clip.phaseStart("strike", 8)) playAt(position(), SnowDrakeSounds.WHOOSH.get(), 1.8F, 0.6F);
                if (action.authored() && t == contactTick(clip)) playSound(SoundEvents.RAVAGER_STEP, 2.4F, 0.5F);
            }
            case TOPPLE_CRASH -> {
                if (t == clip.phaseStart("down", 18)) {
                    playSound(SnowDrakeSounds.TOPPLE.get(), 3.0F, 1.0F);
                    burst(clipPoint(clip, t, 0, 2, 0), 30);
                }
            }
            case TOPPLE_L, TOPPLE_R -> {
                if (t == 18) {
                    playSound(SoundEvents.RAVAGER_STEP, 3.0F, 0.4F);
                    burst(clipPoint(clip, t, 0, action == SnowDrakeAction.TOPPLE_R ? -2 : 2, 0), 30);
                }
            }
            case ICE_RAISE -> {
                if (action.authored() && t == clip.phaseStart("strike", -1)) {
                    playAt(raiseClaws(clip, t).add(0, 1.2, 0), SnowDrakeSounds.WHOOSH.get(), 1.6F, 0.9F);
                }
                if (t == raiseContact(clip)) {
                    playSound(SoundEvents.RAVAGER_STEP, 2.5F, 0.45F);
                    Vec3 claws = raiseClaws(clip, t);
                    mediumSounds(claws);
                    burst(claws, 10);
                }
            }
            default -> {
            }
        }
    }

    /** Crash into a wall: stun voice, an explosion and a snow burst ahead of the body. */
    private void wallImpact() {
        playSound(SnowDrakeSounds.VOICE_STUN.get(), 2.5F, 1.0F);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.7F);
        burst(position().add(SnowDrakeTactics.offset(getYRot(), 4.0, 0.0)).add(0.0, 1.2, 0.0), 40);
    }

    /** Block particles of the ground under {@code at}; snow where the ground is air. */
    void burst(Vec3 at, int count) {
        if (!(level() instanceof ServerLevel world)) return;
        BlockState ground = level().getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (ground.isAir()) ground = Blocks.SNOW_BLOCK.defaultBlockState();
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                at.x, at.y + 0.2, at.z, count, 0.8, 0.2, 0.8, 0.15);
    }

    // ── audio ────────────────────────────────────────────────────────────

    protected SoundEvent getAmbientSound() { return calm() ? SnowDrakeSounds.VOICE_AMBIENT.get() : null; }

    public int getAmbientSoundInterval() { return 320; }

    protected SoundEvent getHurtSound(DamageSource source) {
        long t = level().getGameTime();
        if (t - lastVoice < 60) return null;
        lastVoice = t;
        return SnowDrakeSounds.VOICE_HURT.get();
    }

    protected SoundEvent getDeathSound() { return SnowDrakeSounds.VOICE_DEATH.get(); }

    public float getVoicePitch() {
        return 1.0F;
    }

    /** Voice sounds play from the head; all others from the body. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && sound.getLocation().getPath().startsWith("snow_drake.voice.")) {
            Vec3 head = toWorld(position(), getYRot(), 4.2, 0.0, 2.3);
            level().playSound(null, head.x, head.y, head.z, sound, getSoundSource(), volume, pitch);
            return;
        }
        super.playSound(sound, volume, pitch);
    }

    protected float getSoundVolume() { return 2.0F; }

    protected void playStepSound(BlockPos pos, BlockState state) {
        if (getAction() == SnowDrakeAction.LOCOMOTION || getAction().turnLoop()) {
            playSound(SoundEvents.RAVAGER_STEP, 0.7F, 0.6F);
        }
    }

    // ── misc ─────────────────────────────────────────────────────────────

    boolean validTarget(LivingEntity t) {
        return t != null && t.isAlive() && !t.isSpectator()
                && !(t instanceof Player p && p.isCreative()) && t.level() == level();
    }

    /** Snaps to the server position and rotation in one step. */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int posRotationIncrements) {
        super.lerpTo(x, y, z, yaw, pitch, 1);
    }

    /** Snaps to the server head yaw in one step. */
    @Override
    public void lerpHeadTo(float yaw, int headRotationIncrements) {
        super.lerpHeadTo(yaw, 1);
    }
}
