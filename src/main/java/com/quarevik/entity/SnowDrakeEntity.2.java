package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.combat.BossControlPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/// Server AI, geometry state, animation state, and networking live in this one entity.
public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private static final int WALK_CYCLE = SnowDrakeMotion.clip("walk").length();

    // ---- Synchronised state
    private static final EntityDataAccessor<Integer> LEAD=SynchedEntityData.defineId(SnowDrakeEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GAIT=SynchedEntityData.defineId(SnowDrakeEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> LAYER_START=SynchedEntityData.defineId(SnowDrakeEntity.class,EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> WALK_START = SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.LONG);
    /// Frost-fog speed multiplier currently applied to the walk clip.
    private static final EntityDataAccessor<Float> FOG_GAIT_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WALK_RATE_OFFSET = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    /// Per-action clip offset in ticks (see ploughClipTime).
    private static final EntityDataAccessor<Float> SHIFT=SynchedEntityData.defineId(SnowDrakeEntity.class,EntityDataSerializers.FLOAT);
    /// Playback speed of the turn loops.
    private static final EntityDataAccessor<Float> TURN_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);
    /// Clip speed of the ultimate's snatch (see clipClock).
    private static final EntityDataAccessor<Float> ULT_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);
    private static final RawAnimation IDLE=RawAnimation.begin().thenLoop("animation.snow_drake.idle");
    private static final RawAnimation WALK=RawAnimation.begin().thenLoop("animation.snow_drake.walk");
    private static final RawAnimation RUN=RawAnimation.begin().thenLoop("animation.snow_drake.run");
    private static final RawAnimation CHARGE_LOOP=RawAnimation.begin().thenLoop("animation.snow_drake.charge");
    static final RawAnimation PLOUGH_LOOP=RawAnimation.begin().thenLoop("animation.snow_drake.plough");
    private static final RawAnimation TURN_LOOP_L=RawAnimation.begin().thenLoop("animation.snow_drake.turn_loop_L");
    private static final RawAnimation TURN_LOOP_R=RawAnimation.begin().thenLoop("animation.snow_drake.turn_loop_R");

    // ---- Server AI / decision state
    private enum Mode { HOLD, APPROACH, STEP_AWAY }

    private final AnimatableInstanceCache cache=GeckoLibUtil.createInstanceCache(this);
    private UUID layerTarget;
    private int attackCooldown  = 20;
    private int chargeCooldown  = 160;
    private int roarCooldown;
    private int layerCooldown   = 30;
    private int decisionTimer;
    private int pivotCooldown   = 20;
    /// Counts down only outside the spike ring and once a pounce has landed.
    private int pounceCooldown  = 120;
    private boolean pounceLanded;
    /// Spike ring centre; non-null while the ring is active.
    private Vec3 spikeRingCentre;
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("boss.bestiary_unbound.vaelrime.title"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
    private boolean engaged;
    private UUID actionTarget;
    private BlockPos encounterHome;
    private float homeYaw=Float.NaN;
    private int missingTargetTicks;
    private int rearPressureTicks;
    private boolean combatActive;
    private boolean returningHome,resetAfterLoad,homeRefacing,nestBound,iceDisplay;
    private int displayCooldown = 40;
    private int iceCooldown = 35;
    private int ploughCooldown  = 80;
    // Action the current plough chains into; null for a plain plough.
    private SnowDrakeAction ploughNext;

    /// How the frost breath is aimed: at the target directly, along an ice formation, or as a prison.
    private enum BreathAim { DIRECT, FORMATION, PRISON }

    private long  smashFormation;
    private int  hiddenTicks;
    private int  breathCooldown=100,stampCooldown=40,shoveCooldown=200,prisonCooldown=300;
    private boolean prisonFollowUp;
    private BreathAim breathAim=BreathAim.DIRECT;
    private long breathFormation;
    private final DrakeSpikes spikes=new DrakeSpikes(this);
    private final DrakeChill chill=new DrakeChill(this);
    final SnowDrakeUltimate ultimate=new SnowDrakeUltimate(this);
    private int ringCooldown=200,slamCooldown=120;
    private int fightTicks;
    private double lastTargetDistance=-1.0;
    private int volleyCooldown=140,bindCooldown=240,barrageCooldown=200,hedgeCooldown=180;
    private final List<Eruption> eruptions=new ArrayList<>();
    private int approachBan;
    private int tailFlingCooldown=100;
    private int chestCounterCooldown;
    private float turnGoal=Float.NaN;
    private boolean wantRun;
    // Partial tick of the current client frame.
    private float renderPartial;

    // ---- Synchronised accessors (GeoModel reads these) ----------------------

    public double actionShift(){return entityData.get(SHIFT);}
    public float turnRate(){return entityData.get(TURN_RATE);}
    public long walkStart(){return entityData.get(WALK_START);}

    /// Clip age warped for the ultimate's clips; every other action plays at plain age.
    public double clipClock(double age){
        double t=switch(getAction()){
            case ULT_SNATCH -> SnowDrakeUltMath.warp(age,entityData.get(ULT_RATE),3.0);
            case ULT_RAKE_L,ULT_RAKE_R -> SnowDrakeUltMath.after(age,24.0,1.6);
            default -> age;
        };
        return t;
    }
    float ultRate(){return entityData.get(ULT_RATE);}
    void setUltRate(float rate){entityData.set(ULT_RATE,rate);}
    public void renderPartial(float partial){renderPartial=partial;}
    public double clientNow(){return level().getGameTime()+renderPartial;}
    /// Walk clip time since WALK_START, scaled by the frost-fog multiplier and wrapped to the walk cycle.
    public double walkClipTime(double now){
        double t=(now-entityData.get(WALK_START)-3.357142925262451)*1.399999976158142*entityData.get(FOG_GAIT_RATE)+entityData.get(WALK_RATE_OFFSET);
        return t<=0?0:wrapTicks(t,WALK_CYCLE);
    }

    private void updateFogGaitRate(){
        float rate=(float)DrakeFrostFog.speedMultiplier(this);
        float old=entityData.get(FOG_GAIT_RATE);
        if(Math.abs(rate-old)<1.0e-4)return;
        double elapsed=level().getGameTime()-entityData.get(WALK_START)-3.357142925262451;
        // Rebase the offset so the walk phase stays continuous across the rate change.
        entityData.set(WALK_RATE_OFFSET,(float)(entityData.get(WALK_RATE_OFFSET)+elapsed*1.399999976158142*(old-rate)));
        entityData.set(FOG_GAIT_RATE,rate);
    }
    private static double wrapTicks(double value,double period){return value-period*Math.floor(value/period);}
    public double ploughClipTime(double now){
        double t=now-getActionStart()-entityData.get(LEAD)-entityData.get(SHIFT);
        return t<=0?0:wrapTicks(t,SnowDrakeMotion.clip("plough").length());
    }
    public int gait(){return entityData.get(GAIT);}

    /// Ticks since the layer started, or -1 when none is running.
    public double layerAge(float partial){
        long start=entityData.get(LAYER_START);
        if(start<0)return -1;
        double age=level().getGameTime()-start+partial;
        return age<=SnowDrakeMotion.clip("bite_move").length()?age:-1;
    }

    // ---- GeckoLib wiring -----------------------------------------------------

    /// One main controller for the loops, plus a triggerable clip for every triggered action.
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers){
        SnowDrakeController main=new SnowDrakeController(this,4,this::mainState,WALK);main.setAnimationSpeedHandler(drake->drake.getAction()==SnowDrakeAction.LOCOMOTION&&drake.gait()==1?1.399999976158142*drake.entityData.get(FOG_GAIT_RATE):drake.getAction()==SnowDrakeAction.LOCOMOTION&&drake.gait()==2?(double)drake.entityData.get(FOG_GAIT_RATE):drake.getAction().turnLoop()?(double)drake.turnRate():1.0);
        for(SnowDrakeAction action:SnowDrakeAction.values())if(action.triggered()){RawAnimation clip=RawAnimation.begin().thenPlay(action.animation());main.triggerableAnim(action.animationName(),clip);if(action.zeroEntry())main.triggerableAnim(action.animationName()+"@0",clip);}
        controllers.add(main);
    }

    private PlayState mainState(AnimationState<SnowDrakeEntity> s){
        AnimationController<SnowDrakeEntity> c=s.getController();SnowDrakeAction a=getAction();
        if(isDeadOrDying()||a==SnowDrakeAction.DEATH)return PlayState.CONTINUE;
        if(a==SnowDrakeAction.CHARGE){c.transitionLength(1);return s.setAndContinue(CHARGE_LOOP);}
        if(a==SnowDrakeAction.PLOUGH){c.transitionLength(0);return s.setAndContinue(PLOUGH_LOOP);}
        c.transitionLength(4);
        if(a==SnowDrakeAction.TURN_LOOP_L)return s.setAndContinue(TURN_LOOP_L);
        if(a==SnowDrakeAction.TURN_LOOP_R)return s.setAndContinue(TURN_LOOP_R);
        return s.setAndContinue(switch(gait()){case 1->WALK;case 2->RUN;default->IDLE;});
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache(){return cache;}

    // ---- Server AI tick -------------------------------------------------------

    @Override
    public void tick(){
        BossControlPolicy.clearExternalStops(this);
        if(!level().isClientSide)ultimate.tickAlways();
        super.tick();
        if(!level().isClientSide)updateBossHealth();
        placeParts();
    }

    @Override public boolean canBeAffected(MobEffectInstance effect){
        return !BossControlPolicy.rejectsEffect(this,effect)&&super.canBeAffected(effect);
    }

    private void updateBossHealth(){
        bossBar.setProgress(Math.clamp(getHealth()/getMaxHealth(),0,1));
        bossBar.setVisible(isAlive()&&combatActive);
    }

    /// Walking into its own ice bursts that ice, and the blocked horizontal movement is then replayed.
    @Override
    public void move(MoverType type,Vec3 movement){
        boolean bodyImpact=level() instanceof ServerLevel&&type==MoverType.SELF&&(Math.abs(movement.x)>1.0e-8||Math.abs(movement.z)>1.0e-8)
                &&!getAction().charge()&&!getAction().topple();
        Vec3 before=position();
        super.move(type,movement);
        if(!bodyImpact)return;
        ServerLevel server=(ServerLevel)level();
        DrakeIceField field=DrakeIceField.get(server);
        int standing=field.count(getUUID());
        burstOwnIceIn(server,getBoundingBox().inflate(0.05,0,0.05));
        if(field.count(getUUID())>=standing)return;
        // Something burst: move on by the horizontal part that was blocked.
        Vec3 swept=position().subtract(before);
        Vec3 rest=new Vec3(movement.x-swept.x,0,movement.z-swept.z);
        if(rest.horizontalDistanceSqr()<=1.0e-12)return;
        boolean wasGrounded=onGround();
        super.move(type,rest);
        // Stay grounded if there is still ground just below.
        if(wasGrounded&&!onGround()&&!level().noCollision(this,getBoundingBox().move(0,-0.05,0)))setOnGround(true);
    }

    @Override
    protected void customServerAiStep(){
        super.customServerAiStep();
        updateFogGaitRate();
        if(attackCooldown>0)attackCooldown--;
        if(pivotCooldown>0)pivotCooldown--;
        if(chargeCooldown>0)chargeCooldown--;
        if(roarCooldown>0)roarCooldown--;
        if(layerCooldown>0)layerCooldown--;
        if(decisionTimer>0)decisionTimer--;
        if(iceCooldown>0)iceCooldown--;
        if(displayCooldown>0)displayCooldown--;
        if(breathCooldown>0)breathCooldown--;
        if(stampCooldown>0)stampCooldown--;
        if(shoveCooldown>0)shoveCooldown--;
        if(prisonCooldown>0)prisonCooldown--;
        if(ringCooldown>0)ringCooldown--;
        if(slamCooldown>0)slamCooldown--;
        if(volleyCooldown>0)volleyCooldown--;
        if(bindCooldown>0)bindCooldown--;
        if(barrageCooldown>0)barrageCooldown--;
        if(hedgeCooldown>0)hedgeCooldown--;
        if(chestCounterCooldown>0)chestCounterCooldown--;
        if(approachBan>0)approachBan--;
        if(tailFlingCooldown>0)tailFlingCooldown--;
        if(ploughCooldown>0)ploughCooldown--;
        if(pounceCooldown>0&&spikeRingCentre==null&&(getAction()!=SnowDrakeAction.POUNCE||pounceLanded))pounceCooldown--;
        if(spikeRingCentre!=null)tickSpikeRing();
        tickRising();
        tickShrapnel();
        if(spikes.any())spikes.tick((ServerLevel)level(),level().getGameTime());
        if(chill.any((ServerLevel)level()))chill.tick((ServerLevel)level(),level().getGameTime());
        if(!eruptions.isEmpty())tickEruptions();
        ultimate.observeHealth();
        if(encounterHome==null)encounterHome=blockPosition();
        if(Float.isNaN(homeYaw))homeYaw=getYRot();
        if(resetAfterLoad){resetAfterLoad=false;resetBattle();}

        LivingEntity target=validTarget(getTarget())?getTarget():null;
        // A running layer keeps its reserved target, or is cancelled.
        if(layerAge(0)>=0){
            Entity reserved=layerTarget==null?null:((ServerLevel)level()).getEntity(layerTarget);
            if(reserved instanceof LivingEntity living&&validTarget(living)&&withinEncounterLeash(living))target=living;
            else cancelLayer();
        }
        if(target!=null&&!withinEncounterLeash(target))target=null;
        if(target!=null&&iceDisplay){iceDisplay=false;cancelAttack("display interrupted");}
        if(target==null){
            rearPressureTicks=0;
            hiddenTicks=0;
            if(smashFormation!=0)abandonSmash();
            if(getTarget()!=null)setTarget(null);
            combatActive|=engaged;
            if(combatActive&&++missingTargetTicks>=100)resetBattle();
            // A breath aimed at an ice formation, or the gust's end, may finish without a target.
            boolean gustAtIce=getAction()==SnowDrakeAction.FROST_BREATH&&breathAim!=BreathAim.DIRECT&&
                    DrakeIceField.get((ServerLevel)level()).formation(breathFormation)!=null||getAction()==SnowDrakeAction.FROST_GUST_END;
            if(!iceDisplay&&!gustAtIce&&(getAction().attack()||getAction().turnLoop()&&!returningHome))cancelAttack("no target");
            entityData.set(LAYER_START,-1L);engaged=false;lastTargetDistance=-1;
        }else{
            if(returningHome&&getAction().turnLoop())cancelAttack("target back");
            combatActive=true;fightTicks++;missingTargetTicks=0;returningHome=false;homeRefacing=false;
            getLookControl().setLookAt(target,6,20);
            senseTarget(target);
            senseCover(target);
            SnowDrakeTactics.Local rear=SnowDrakeTactics.local(target.getX()-getX(),target.getZ()-getZ(),getYRot());
            boolean behind=rear.forward()<-1.5&&rear.distance()<=8.8&&Math.abs(rear.right())<=6.2;
            rearPressureTicks=behind&&hasLineOfSight(target)?Math.min(40,rearPressureTicks+1):0;
        }
        if(!iceDisplay&&getAction().attack()&&lockedTarget()==null)cancelAttack("tell's target lost");

        if(returningHome&&target==null){
            if(getAction().turnLoop()){tickTurnLoop(getAction(),null);if(homeRefacing&&getAction()==SnowDrakeAction.LOCOMOTION){homeRefacing=false;returningHome=false;standStill();}return;}
            Vec3 home=Vec3.atBottomCenterOf(encounterHome);
            if(position().distanceToSqr(home)<1){homeRefacing=true;}
            float toward=homeRefacing?homeYaw:SnowDrakeTactics.yawToward(home.x-getX(),home.z-getZ());
            float diff=SnowDrakeTactics.wrap(toward-getYRot());
            if(Math.abs(diff)>22){standStill();turnGoal=toward;start(diff>0?SnowDrakeAction.TURN_LOOP_L:SnowDrakeAction.TURN_LOOP_R);return;}
            if(!homeRefacing){
                setMode(Mode.APPROACH);wantRun=false;Vec3 step=home.subtract(position());
                Vec3 waypoint=position().add(step.normalize().scale(Math.min(20,step.length())));
                if(tickCount%20==0||getNavigation().isDone())getNavigation().moveTo(waypoint.x,waypoint.y,waypoint.z,1.0);
                if(getNavigation().isDone())getMoveControl().setWantedPosition(waypoint.x,waypoint.y,waypoint.z,1);
                return;
            }
            homeRefacing=false;returningHome=false;standStill();
        }

        if(ultimate.tryStart(getAction(),target)){tickLayer();return;}
        if(target==null&&nestBound&&!returningHome)tickIceDisplay();

        SnowDrakeAction action=getAction();
        if(action==SnowDrakeAction.LOCOMOTION){
            tickLocomotion(target);
        }else if(action==SnowDrakeAction.CHARGE){
            tickCharge(lockedTarget(),actionAge());
        }else if(action==SnowDrakeAction.PLOUGH){
            tickPlough(lockedTarget(),actionAge());
        }else if(action.turnLoop()){
            tickTurnLoop(action,target);
        }else{
            tickAction(action,actionAge(),target);
        }

        tickLayer();
    }

    private LivingEntity lockedTarget(){Entity entity=actionTarget==null?null:((ServerLevel)level()).getEntity(actionTarget);return entity instanceof LivingEntity living&&validTarget(living)&&withinEncounterLeash(living)?living:null;}
    /// When nest-bound, the target must stay within 64 blocks and the drake within 48 blocks of the encounter home.
    boolean withinEncounterLeash(LivingEntity target){
        if(!nestBound||encounterHome==null)return true;
        Vec3 home=Vec3.atBottomCenterOf(encounterHome);
        return target.distanceToSqr(home)<=64*64&&distanceToSqr(home)<=48*48;
    }
    private void cancelAttack(String reason){
        if(getAction().attack())SnowDrakeAiLog.event(this,"cancel",getAction(),getTarget(),reason);
        if(getAction().triggered())stopTriggeredAnim("main",getAction().animationName());
        if(getAction()==SnowDrakeAction.FROST_BREATH)breath.end((ServerLevel)level(),getEyePosition(),level().getGameTime());
        abandonSmash();
        abandonShove();
        abandonRing(null);
        abandonSlam(null);
        ploughNext=null;
        prisonFollowUp=false;
        combo=Combo.NONE;
        start(SnowDrakeAction.LOCOMOTION);cancelLayer();
        attackCooldown=Math.max(attackCooldown,30);layerCooldown=Math.max(layerCooldown,30);standStill();
    }
    void cancelLayer(){entityData.set(LAYER_START,-1L);layerTarget=null;layerCooldown=Math.max(layerCooldown,30);attackCooldown=Math.max(attackCooldown,30);}

}
