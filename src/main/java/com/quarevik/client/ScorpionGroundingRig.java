/*
 * Corrects a scorpion model's leg, root, body and tail bones on the client after the animation has
 * posed them, so the feet land on real block surfaces while the animated pose stays the starting
 * point. apply runs after animation each frame and saves each bone value before changing it, and
 * beforeAnimation writes those values back before the next animation pass, so the two calls must
 * alternate. Each entity's state sits in a weak map and advances only when the entity's tick count
 * moves forward. On such ticks, contact tracks, body heave and step planning are updated, and
 * every leg is then solved with ScorpionDeltaIk toward the target its track gives. Ground comes
 * from vertical block ray probes, and a debug JSON snapshot is built while a timed capture window
 * is open.
 */
package com.quarevik.client;

import static com.quarevik.client.ScorpionDeltaIk.supportedRetreat;
import static com.quarevik.client.ScorpionLegMath.boneTransform;
import static com.quarevik.client.ScorpionLegMath.footNormal;
import static com.quarevik.client.ScorpionLegMath.forward;
import static com.quarevik.client.ScorpionLegMath.legBoneStem;

import com.quarevik.client.ScorpionLegMath.BonePose;
import com.quarevik.client.ScorpionLegMath.ForwardPose;
import com.quarevik.client.ScorpionLegMath.LegGeometry;
import com.quarevik.client.ScorpionLegMath.Quaternion;
import com.quarevik.client.ScorpionLegMath.Transform;
import com.quarevik.client.ScorpionLegMath.Vec3;
import com.quarevik.client.locomotion.AlternatingTetrapodGaitPlanner.LegId;
import com.quarevik.client.locomotion.ScorpionAttackFootProfile;
import com.quarevik.client.massmotion.AuthoredRootMotionPolicy;
import com.quarevik.client.massmotion.MassMotionMath;
import com.quarevik.client.massmotion.MassMotionPoseMath;
import com.quarevik.combat.ScorpionMotionTracks;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.entity.ScorpionMediumRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;

import software.bernie.geckolib.cache.object.GeoBone;

/** Client-only contact correction; every authored bone remains the baseline. */
public final class ScorpionGroundingRig {
	/**
	 * Converts model units to blocks at 32 units per block; toWorld multiplies by this and
	 * fromWorld by 32, so the two must stay exact inverses.
	 */
	private static final double SCALE=1.0/32.0;
	/**
	 * Indexed by leg 0..7, the same index used by legBoneStem and by every per-leg array in State.
	 */
	private static final LegGeometry[] GEOMETRY=ScorpionLegMath.allGeckoPoseGeometries();
	/**
	 * Weak keys let state be dropped once an entity is no longer referenced; there is one State
	 * per entity.
	 */
	private static final Map<CrystalScorpionEntity,State> STATES=new WeakHashMap<>();
	/**
	 * Bone values captured before this class changed them, keyed by bone name, so beforeAnimation
	 * can put them back.
	 */
	private static final Map<ScorpionModel,Map<String,float[]>> RESTORE=new WeakHashMap<>();

	private ScorpionGroundingRig(){}
	/**
	 * Global multiplier kept in 0..1 by setWeight; it is multiplied by the entity's emergence
	 * grounding weight.
	 */
	private static double weight=1.0;
	/**
	 * One of all, r1 or off; in r1 only leg index 0 gets procedural correction.
	 */
	private static String mode="all";
	/**
	 * Last debug JSON from any entity; each State also keeps its own copy.
	 */
	private static String debug="{}";
	private static final long DEBUG_CAPTURE_NANOS=5_000_000_000L;
	/**
	 * Deadline on the System.nanoTime clock, with 0 meaning no capture; setting the system
	 * property opens a five-second window when the class loads.
	 */
	private static volatile long debugCaptureUntil=Boolean.getBoolean("bestiary_unbound.scorpionGroundingDiagnostics")
			?System.nanoTime()+DEBUG_CAPTURE_NANOS:0L;

	/**
	 * Writes back the values saved by the last apply. Removing the entry makes each saved set
	 * restore at most once, and bones the model no longer has are skipped.
	 */
	public static void beforeAnimation(ScorpionModel model){
		var bones=RESTORE.remove(model);
		if(bones!=null)bones.forEach((name,v)->model.getBone(name).ifPresent(b->{
			b.setRotX(v[0]);b.setRotY(v[1]);b.setRotZ(v[2]);
			b.setPosX(v[3]);b.setPosY(v[4]);b.setPosZ(v[5]);
		}));
	}

	/**
	 * Runs once per rendered frame after animation. Tick-rate work (tracks, mass motion, step
	 * planning, history) runs only when advance is true, while the IK solve and bone writes run
	 * every frame using partial for interpolation.
	 */
	public static void apply(ScorpionModel model,CrystalScorpionEntity entity,float partial){
		double effectiveWeight=weight*entity.getEmergenceGroundingWeight(partial);
		// An emerging entity at zero weight drops its state and leaves all bones authored, so it
		// starts fresh once grounding weight returns.
		if(entity.isEmerging()&&effectiveWeight<=0){STATES.remove(entity);return;}
		State s=STATES.computeIfAbsent(entity,e->new State());
		// The render position is interpolated for drawing, while worldPosition is the raw tick
		// position used to measure velocity between ticks.
		Vec3 render=new Vec3(Mth.lerp(partial,entity.xo,entity.getX()),Mth.lerp(partial,entity.yo,entity.getY()),Mth.lerp(partial,entity.zo,entity.getZ()));
		Vec3 worldPosition=new Vec3(entity.getX(),entity.getY(),entity.getZ());
		long tick=entity.tickCount;
		// A State made by computeIfAbsent has an empty level reference, so its first use always
		// replaces it with one bound to the current level. A level change or a render jump of more
		// than 4 blocks also restarts all contact history.
		if(s.level.get()!=entity.level()||s.position!=null&&s.position.distanceTo(render)>4.0){s=new State();s.level=new WeakReference<>(entity.level());STATES.put(entity,s);}
		// True on the first call, because tick starts at Long.MIN_VALUE, and then once per new
		// game tick; later frames in the same tick only reinterpolate.
		boolean advance=tick>s.tick;
		double renderYaw=Math.toRadians(Mth.rotLerp(partial,entity.yBodyRotO,entity.yBodyRot));
		// Maps model space into world space by turning PI minus the body yaw about Y.
		Quaternion world=Quaternion.fromAxisAngle(Vec3.Y_AXIS,Math.PI-renderYaw);
		ScorpionAnim action=ScorpionAnim.byOrdinal(entity.getServerAttackOrdinal());
		int elapsed=entity.getServerAttackElapsedTicks();
		// Only epoch actions still inside their length count as timed; past the end the frame
		// falls back to idle.
		boolean timedAction=action.isEpochAction()&&elapsed<action.lengthTicks();
		boolean emergenceActing=entity.isEmerging()&&effectiveWeight>0;
		// Attacks and emergence keep their authored foot motion, and feet near the floor are only
		// pulled down onto it.
		boolean authoredFloorActing=timedAction||emergenceActing;
		ScorpionAttackFootProfile.ActionFrame frame=timedAction?ScorpionAttackFootProfile.frame(action.id(),
				elapsed,action.lengthTicks(),entity.getServerAttackStartGameTime(),true):ScorpionAttackFootProfile.idle(0L);
		boolean aerial=ScorpionMotionTracks.airborne(action,elapsed)||
				entity.getServerMedium()==ScorpionMediumRuntime.Medium.AIRBORNE&&!entity.onGround();
		boolean submergedUnsupported=entity.getServerMedium()==ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED;
		// Body and tail bones are captured now; leg bones are added by snapshot just before each
		// leg is changed.
		Map<String,float[]> saved=new HashMap<>();
		for(String name:List.of("root","body_main","prosoma","tail_03","tail_04","tail_05","telson"))
			model.getBone(name).ifPresent(b->saved.put(name,capture(b)));
		GeoBone root=model.getBone("root").orElseThrow();
		var rootPose=pose(root);
		// Emergence strips root motion by its own animation id rather than the server attack id.
		String footVisualAction=entity.isEmerging()?"animation.codex_crystal_scorpion.emergence":action.id();
		var authoredRoot=AuthoredRootMotionPolicy.strip(
				footVisualAction,new AuthoredRootMotionPolicy.RootTranslation(
						rootPose.position().x(),rootPose.position().y(),rootPose.position().z()));
		// pose() negates X when reading, so the stripped X is negated again to store it back in
		// bone convention.
		root.setPosX((float)-authoredRoot.x());root.setPosY((float)authoredRoot.y());root.setPosZ((float)authoredRoot.z());
		if(advance){
			s.previousMass=s.mass;
			// Mass motion resets in any state where authored, airborne or disabled motion owns the
			// body, and otherwise advances with the landings flagged on the last advancing frame.
			s.mass=(authoredFloorActing||aerial||submergedUnsupported||effectiveWeight==0||mode.equals("off"))
					?MassMotionMath.reset(tick):MassMotionMath.advance(s.mass,tick,s.pendingLandings);
			s.pendingLandings=0;
		}
		// Heave and tail pitch blend between the previous and current mass states by partial, so
		// motion stays smooth between ticks; both are zero during authored-floor actions.
		double heave=authoredFloorActing?0:Mth.lerp(partial,s.previousMass.bodyHeaveBlocks(),
				s.mass.bodyHeaveBlocks())*effectiveWeight;
		double tailDroop=authoredFloorActing?0:Mth.lerp(partial,s.previousMass.tailPitchRadians(),
				s.mass.tailPitchRadians())*effectiveWeight;
		var body=model.getBone("body_main").orElseThrow();
		body.setPosY((float)MassMotionPoseMath.bodyPositionY(body.getPosY(),heave,0.5));
		String[] tailBones={"tail_03","tail_04","tail_05","telson"};
		// Distribute the tail sag across the tail segments.
		for(int i=0;i<tailBones.length;i++){
			var tail=model.getBone(tailBones[i]).orElseThrow();
			rotation(tail,pose(tail).rotation().multiply(Quaternion.fromAxisAngle(
					Vec3.X_AXIS,MassMotionPoseMath.tailPitchContribution(tailDroop,i))));
		}
		// Compose root, body and prosoma into the legs' parent frame.
		Transform parent=Transform.identity();
		for(String segment:List.of("root","body_main","prosoma")){
			var bone=model.getBone(segment).orElseThrow();
			parent=parent.compose(boneTransform(new Vec3(
					bone.getPivotX(),bone.getPivotY(),bone.getPivotZ()),pose(bone)));
		}
		// A step whose timer has run out is finished at the animated foot's world position before
		// any leg is processed, so support counts this frame already include it.
		boolean[] landed=new boolean[8];
		if(advance){for(int i=0;i<8;i++)if(s.feet[i].stepping()&&s.feet[i].remainingTicks(tick)<=0){
			String stem=legBoneStem(i);
			ForwardPose animated=forward(parent,GEOMETRY[i],pose(model.getBone(stem+"_coxa").orElseThrow()),
					pose(model.getBone(stem+"_tibia").orElseThrow()),pose(model.getBone(stem+"_tarsus").orElseThrow()));
			landed[i]=s.feet[i].finishStep(tick,toWorld(animated.foot(),render,world));
			if(landed[i])s.orientations[i].land();
		}}
		// Comparing by subtraction keeps the deadline check correct if nanoTime wraps.
		boolean collectDebug=debugCaptureUntil!=0&&System.nanoTime()-debugCaptureUntil<0;
		var feet=collectDebug?new JsonArray():null;
		int supported=0,actualStepping=0;
		for(ScorpionContactTrack foot:s.feet)if(foot.stepping())actualStepping++;
		// Ticks since the last advance, at least 1; it is 1 on the first advance because no
		// history exists yet.
		double dt=s.tick==Long.MIN_VALUE?1.0:Math.max(1,tick-s.tick);
		// Speed is in blocks per tick; on frames that do not advance, the stored value is reused.
		double speed=advance&&s.position!=null?worldPosition.distanceTo(s.position)/dt:s.speed;
		Vec3 velocity=advance&&s.position!=null?worldPosition.subtract(s.position).multiply(1/dt):s.velocity;
		double yaw=Math.toRadians(entity.yBodyRot);
		// atan2 of sin and cos wraps the yaw change into -PI..PI, so turning from 179 to -179
		// degrees gives +2 degrees, not -358.
		double yawRate=advance&&s.position!=null?Math.atan2(Math.sin(yaw-s.yaw),Math.cos(yaw-s.yaw))/dt:s.yawRate;
		// Yaw rate is turned into an equivalent speed so turning in place still counts as
		// locomotion; 0.01 rad per tick adds 0.058, above the 0.04 threshold.
		double turningAssist=Math.abs(yawRate)*5.8;
		double locomotionSpeed=speed+turningAssist;
		// Up to 4 legs may step at once while moving and 2 when still; moving also adds 4 ticks to
		// the landing lookahead.
		int stepLimit=locomotionSpeed>0.04?4:2;
		double steeredHorizon=locomotionSpeed>0.04?4:0;
		if(advance&&locomotionSpeed>0.04)s.lastLocomotionTick=tick;
		// Gait stays on for 8 ticks after the last moving tick, so a brief stop does not freeze
		// steps mid-stride.
		boolean locomotionGait=!authoredFloorActing&&(locomotionSpeed>0.04||tick-s.lastLocomotionTick<8);
		if(advance){
			int steppingLegs=0;
			// Bitmask with bit i set for each leg currently stepping.
			for(int i=0;i<8;i++)if(s.feet[i].stepping())steppingLegs|=1<<i;
			s.turnSteps.update(steppingLegs);
		}
		// Visit legs from the step cursor, longest-supported and most-stretched first.
		int first=s.stepCursor;ArrayList<Integer> order=new ArrayList<>(8);
		for(int i=0;i<8;i++)order.add((first+i)%8);
		// Effectively final alias for the sort lambdas, because s may have been reassigned above.
		State sampled=s;
		order.sort(Comparator
						.comparingLong((Integer i)->sampled.feet[i].supportAge(tick)).reversed()
						.thenComparing(Comparator.comparingDouble((Integer i)->sampled.reach[i]).reversed()));
		for(int sampledIndex=0;sampledIndex<order.size();sampledIndex++){
			int i=order.get(sampledIndex);
			String stem=legBoneStem(i);
			var coxa=model.getBone(stem+"_coxa").orElseThrow();var tibia=model.getBone(stem+"_tibia").orElseThrow();
			var tarsus=model.getBone(stem+"_tarsus").orElseThrow();
			// Saved before any change so beforeAnimation can undo this leg's rotations.
			snapshot(saved,coxa,tibia,tarsus);
			var c=pose(coxa);var t=pose(tibia);var sdf=pose(tarsus);
			var source=forward(parent,GEOMETRY[i],c,t,sdf);
			var sourceNormal=footNormal(parent,GEOMETRY[i],c,t,sdf);
			// World orientation of the animated tarsus, used as the authored foot orientation
			// target.
			var authoredOrientation=world.multiply(parent.rotation()).multiply(c.rotation())
					.multiply(t.rotation()).multiply(sdf.rotation());
			Vec3 animated=toWorld(source.foot(),render,world);
			// Foot position with identity coxa, tibia and tarsus poses; it serves as the resting
			// foot home.
			Vec3 neutralFoot=toWorld(forward(parent,GEOMETRY[i],BonePose.identity(),
					BonePose.identity(),BonePose.identity()).foot(),render,world);
			// Beam actions skip this branch and take the procedural path even while authored-floor
			// acting.
			if(authoredFloorActing&&!action.isBeamAction()){
				// Tracks are released here so procedural contact restarts from free feet once the
				// action ends.
				if(advance){s.feet[i].release(animated,tick);s.wasSupporting[i]=false;}
				Surface ground=probe(entity,animated);
				double gap=ground==null?Double.POSITIVE_INFINITY:animated.y()-ground.point.y();
				// Attack and emergence poses stay authored; only feet near the
				// floor are pulled down onto it.
				boolean correctSupport=entity.isAlive()&&effectiveWeight>0&&!mode.equals("off")
						&&!aerial&&!submergedUnsupported&&ground!=null&&gap<0.30&&gap>-0.8;
				Vec3 contact=correctSupport?new Vec3(animated.x(),ground.point.y(),animated.z()):
						animated;
				// Solving at weight 0 when no correction is wanted gives back the authored
				// rotations unchanged.
				var solved=ScorpionDeltaIk.solve(parent,GEOMETRY[i],c,t,sdf,
						fromWorld(contact,render,world),world.inverse().multiply(authoredOrientation),
						correctSupport?effectiveWeight:0);
				// Solutions needing 30 degrees or more are discarded, and the authored pose stays.
				boolean accepted=correctSupport&&solved.reached()
						&&solved.maxCorrectionRadians()<Math.toRadians(30);
				if(accepted){rotation(coxa,solved.rotations().coxa());rotation(tibia,solved.rotations().tibia());
					rotation(tarsus,solved.rotations().tarsus());}
				Vec3 applied=toWorld(forward(parent,GEOMETRY[i],pose(coxa),pose(tibia),
						pose(tarsus)).foot(),render,world);
				// The floor counts as met when the final foot is within 0.05 blocks of the surface
				// height.
				boolean floorValid=ground!=null&&Math.abs(applied.y()-ground.point.y())<0.05;
				if(floorValid)supported++;
				if(collectDebug){
					var foot=new JsonObject();
					foot.addProperty("id",LegId.values()[i].name());foot.addProperty("phase","AUTHORED_FLOOR");
					foot.addProperty("contactValid",floorValid);foot.addProperty("continuityValid",true);
					foot.addProperty("correctionDegrees",accepted?Math.toDegrees(solved.maxCorrectionRadians()):0.0);
					foot.addProperty("error",applied.distanceTo(contact));
					if(Double.isFinite(gap))foot.addProperty("groundClearance",gap);
					foot.add("source",vector(animated));foot.add("target",vector(contact));
					foot.add("actual",vector(applied));feet.add(foot);
				}
				// Authored-floor legs skip all procedural contact logic below.
				continue;
			}
			// During authored-floor actions the landing home is the animated foot;
			// otherwise it is the neutral-pose foot.
			Vec3 sourceFoot=authoredFloorActing?source.foot()
					:fromWorld(neutralFoot,render,world);
			// Used only for the debug output.
			double authoredLift=animated.y()-neutralFoot.y();
			boolean correctionEnabled=entity.isAlive()&&effectiveWeight>0&&!mode.equals("off")&&(mode.equals("all")||i==0);
			var track=s.feet[i];var orientation=s.orientations[i];
			boolean justLanded=landed[i];
			// Clearance and contact intent are refreshed once per tick; contact is wanted during
			// gait or inside an attack's procedural planting window.
			if(advance){Surface traversed=probe(entity,animated);
				s.clearance[i]=traversed==null?Double.POSITIVE_INFINITY:
						animated.y()-traversed.point.y();
				s.contactIntent[i]=track.wantsContact(s.clearance[i],locomotionGait||
						(timedAction&&frame.profile().allowsProceduralPlanting(elapsed)));}
			boolean physicalSupport=correctionEnabled&&!aerial&&!submergedUnsupported;
			// A supporting foot may step even without contact intent when four or fewer feet are
			// supporting.
			boolean anchorOverload=track.supporting()&&supportCount(s)<=4;
			boolean mayStep=physicalSupport&&(s.contactIntent[i]||track.stepping()||anchorOverload);
			if(advance){
				s.slipping[i]=false;
				// A foot with no anchor seeds its landing search 4 ticks ahead along velocity and
				// yaw; an anchored foot searches at the current pose.
				Vec3 acquisitionSource=velocity.multiply(track.anchor()==null?4:0);
				Quaternion acquisitionWorld=futureWorld(renderYaw,yawRate,track.anchor()==null?4:0);
				Vec3 acquisitionSeed=toWorld(sourceFoot,render.add(acquisitionSource),
						acquisitionWorld);
				s.floor[i]=findLanding(entity,parent,GEOMETRY[i],c,t,sdf,acquisitionSeed,
						render.add(acquisitionSource),acquisitionWorld);
				Surface trackedSurface=track.anchor()==null?null:probe(entity,track.anchor());
				// The anchor's own surface is kept while it lies within 0.08 blocks of the anchor;
				// footFloor keeps the freshly found landing for update and stepping.
				boolean hasTrackedSurface=trackedSurface!=null&&
						Math.abs(trackedSurface.point.y()-track.anchor().y())<0.08;
				Surface footFloor=s.floor[i];if(hasTrackedSurface)s.floor[i]=trackedSurface;
				boolean wasStepping=track.stepping();
				ScorpionContactTrack.Phase beforePhase=track.phase();
				// Captured before update so enter and release can blend from the orientation the
				// foot had this tick.
				var previousWorld=s.orientations[i].target(authoredOrientation,track,tick,0);
				track.update(tick,animated,footFloor==null?null:footFloor.point,mayStep,hasTrackedSurface);
				// A foot that turns from stepping to supporting during update also counts as
				// landed.
				justLanded|=wasStepping&&track.supporting();
				if(wasStepping&&track.supporting())s.orientations[i].land();
				// ENTER blends toward a ground orientation: the authored orientation tilted to the
				// floor normal when authored-floor acting, otherwise the neutral leg orientation.
				if(track.phase()==ScorpionContactTrack.Phase.ENTER&&beforePhase!=track.phase()&&footFloor!=null)
					s.orientations[i].enter(authoredOrientation,previousWorld,
							authoredFloorActing?groundOrientation(authoredOrientation,world.rotate(sourceNormal),
									footFloor.normal):neutralOrientation(parent,GEOMETRY[i],world,footFloor.normal));
				if(track.phase()==ScorpionContactTrack.Phase.RELEASE&&beforePhase!=track.phase())
					s.orientations[i].release(authoredOrientation,previousWorld);
				// Keeps the stepping count current so later legs in this pass see the true step
				// budget.
				if(wasStepping&&!track.stepping())actualStepping--;
				boolean continuityTaper=false;
				// A reach ratio above 0.86 or a correction above 75 degrees asks for a step; being
				// unreachable or above 0.94 means support is exhausted.
				if(track.supporting()){
					var supportBase=world.inverse().multiply(
							s.orientations[i].target(authoredOrientation,track,tick,0));
					var support=ScorpionDeltaIk.solve(parent,GEOMETRY[i],c,t,sdf,
							fromWorld(track.anchor(),render,world),supportBase,1);
					boolean supportExhausted=!support.reached()||support.reachRatio()>0.94;
					continuityTaper=supportExhausted||support.reachRatio()>0.86||
							support.maxCorrectionRadians()>Math.toRadians(75);
					// Sliding is allowed only when support is exhausted, the foot may step,
					// stepping cannot relieve it (four or fewer supports or the step budget full),
					// and the found floor is within 0.04 blocks of the anchor height.
					if(supportExhausted&&mayStep&&(supportCount(s)<=4||actualStepping>=stepLimit)
							&&footFloor!=null&&Math.abs(footFloor.point.y()-track.anchor().y())<0.04){
						// Slide an overstretched anchor back to a reachable supported point.
						var sourceAnchor=track.anchor();
						var retreat=toWorld(supportedRetreat(parent,GEOMETRY[i],c,t,sdf,
										fromWorld(sourceAnchor,render,world),fromWorld(footFloor.point,render,world),
										supportBase),render,world);
						Surface supportFloor=probe(entity,retreat);
						// The slide is made only if the retreat point lies on a floor within 0.04
						// blocks of its height.
						if(supportFloor!=null&&Math.abs(supportFloor.point.y()-retreat.y())<0.04){
							track.slideAnchor(supportFloor.point);
						// A slide shorter than 0.001 blocks does not count as slipping.
						s.slipping[i]=sourceAnchor.distanceTo(supportFloor.point)>0.001;}
					}
				}
				ScorpionAttackFootProfile.StepSlot attackSlot=timedAction?
						frame.profile().stepSlotFor(LegId.values()[i],elapsed):null;
				// Joining the attack start time with the slot start tick makes each slot fire once
				// per attack instance, recorded in consumedSlots.
				String slotId=attackSlot==null?"":entity.getServerAttackStartGameTime()+":"+attackSlot.startTick();
				boolean attackStartRequested=attackSlot!=null&&!slotId.equals(s.consumedSlots[i]);
				// Requiring more than four supporting feet, this one included, means at least four
				// others still support when it lifts.
				if(mayStep&&footFloor!=null&&track.supporting()&&supportCount(s)>4&&
						actualStepping<stepLimit&&(!locomotionGait||s.turnSteps.canStart(i))&&(attackStartRequested||
						continuityTaper||track.needsStep(animated)||locomotionGait&&locomotionSpeed>0.04)){
					// Landing lookahead is 8 ticks, or 12 while moving.
					Vec3 sourceLead=velocity.multiply(8+steeredHorizon);
					var leadWorld=futureWorld(renderYaw,yawRate,8+steeredHorizon);
					Vec3 predictedAnimated=toWorld(sourceFoot,render.add(sourceLead),leadWorld);
					// The attack slot's local X/Z offset is rotated into the predicted world
					// frame.
					if(attackSlot!=null)predictedAnimated=predictedAnimated.add(
							leadWorld.rotate(new Vec3(attackSlot.offsetX(),0,attackSlot.offsetZ())));
					Surface planned=findLanding(entity,parent,GEOMETRY[i],c,t,sdf,predictedAnimated,
							render.add(sourceLead),leadWorld);
					// With no landing found ahead, the foot steps onto its current floor.
					if(planned==null)planned=footFloor;
					s.predictedLanding[i]=planned==null?null:planned.point;
					// While moving, the landing is pulled toward the current floor until a blend
					// is reachable from the root 8 ticks ahead.
					if(speed>0.04)planned=stopSafeLanding(entity,parent,GEOMETRY[i],c,t,sdf,planned,footFloor,
							render.add(velocity.multiply(8)),futureWorld(renderYaw,yawRate,8));
					s.acceptedLanding[i]=planned==null?null:planned.point;
					var beforeWorld=s.orientations[i].target(authoredOrientation,track,tick,0);
					// startStep may refuse, and then no counters, cursor or slot change.
					if(planned!=null&&track.startStep(tick,animated,planned.point)){
						s.orientations[i].step(beforeWorld,
								neutralOrientation(parent,GEOMETRY[i],leadWorld,planned.normal));
						// The cursor moves to the next leg, so equal-priority legs take turns.
						actualStepping++;s.stepCursor=(i+1)%8;
						if(locomotionGait)s.turnSteps.started(i);
						if(attackStartRequested)s.consumedSlots[i]=slotId;
					}
				}
				// While moving, re-aim an in-flight step at the predicted landing.
				if(mayStep&&track.stepping()&&locomotionSpeed>0.04){
					// The horizon is the step's remaining ticks plus the steering lookahead, so
					// the re-aim predicts where the body will be at touchdown.
					double updatedHorizon=track.remainingTicks(tick)+steeredHorizon;
					Vec3 updatedSource=velocity.multiply(updatedHorizon);
					var updatedWorld=futureWorld(renderYaw,yawRate,updatedHorizon);
					Surface updated=findLanding(entity,parent,GEOMETRY[i],c,t,sdf,
							toWorld(sourceFoot,render.add(updatedSource),
									updatedWorld),render.add(updatedSource),updatedWorld);
					if(speed>0.04)updated=stopSafeLanding(entity,parent,GEOMETRY[i],c,t,sdf,updated,
							footFloor,render.add(velocity.multiply(track.remainingTicks(tick))),
							futureWorld(renderYaw,yawRate,track.remainingTicks(tick)));
					if(updated!=null)track.adjustLanding(updated.point);
				}
			}
			// When correction is off the animated foot is the target, and the solve below runs at
			// weight 0.
			Vec3 target=correctionEnabled?track.target(animated,tick,partial):animated;
			Surface floor=s.floor[i];double contactWeight=track.weight(tick,partial);
			var desiredWorld=correctionEnabled?s.orientations[i].target(authoredOrientation,track,tick,partial):authoredOrientation;
			var delta=ScorpionDeltaIk.solve(parent,GEOMETRY[i],c,t,sdf,fromWorld(target,render,world),
					world.inverse().multiply(desiredWorld),correctionEnabled?effectiveWeight:0);
			// Stored for next frame's leg order, which visits more stretched legs first.
			s.reach[i]=delta.reachRatio();
			var r=delta.rotations();
			if(correctionEnabled){
				// Only changed rotations are written, so unchanged bones skip the Euler round
				// trip.
				if(!r.coxa().equals(c.rotation()))rotation(coxa,r.coxa());
				if(!r.tibia().equals(t.rotation()))rotation(tibia,r.tibia());
				if(!r.tarsus().equals(sdf.rotation()))rotation(tarsus,r.tarsus());
			}
			var applied=forward(parent,GEOMETRY[i],pose(coxa),pose(tibia),pose(tarsus));
			Vec3 actual=toWorld(applied.foot(),render,world);
			var appliedNormal=world.rotate(footNormal(parent,GEOMETRY[i],pose(coxa),
					pose(tibia),pose(tarsus)));
			double error=actual.distanceTo(target);
			// Clamped to -1..1 for the acos in the debug output; it is 1 with no floor, though
			// stable also needs a floor.
			double normalError=floor==null?1:Math.max(-1,Math.min(1,appliedNormal.dot(floor.normal)));
			boolean floorContact=floor!=null;
			// A foot counts as grounded only when supported, reached, close to its
			// target and aligned with the floor normal.
			boolean stable=correctionEnabled&&track.supporting()&&delta.reached()&&
					error<0.04&&floorContact&&normalError>0.98;
			if(stable)supported++;
			// Sets leg i's bit, which the next advancing frame passes to MassMotionMath.advance
			// and then clears.
			if(advance&&justLanded&&stable)s.pendingLandings|=1<<i;
			if(advance){
				// Stance travel and rotation are measured only when the foot was supporting on
				// both this tick and the previous one.
				boolean measuredTravel=track.supporting()&&s.wasSupporting[i];
				s.stanceTravel[i]=measuredTravel&&s.lastFoot[i]!=null?actual.distanceTo(s.lastFoot[i]):0;
				s.lastFoot[i]=actual;s.wasSupporting[i]=track.supporting();
				Surface actualFloor=probe(entity,actual);
				s.actualClearance[i]=actualFloor==null?Double.NaN:actual.y()-actualFloor.point.y();
				var upper=world.multiply(parent.rotation()).multiply(pose(coxa).rotation());
				var lower=upper.multiply(pose(tibia).rotation());var sole=lower.multiply(pose(tarsus).rotation());
				s.stanceRotation[i]=measuredTravel&&s.previousSole[i]!=null?
						Math.toDegrees(ScorpionDeltaIk.angle(s.previousSole[i].inverse().multiply(sole))):0;
				s.previousSole[i]=sole;
				// Largest angle change of the upper or lower leg segment since the last advance,
				// in degrees per tick; it is 0 on the first sample.
				s.jointTravel[i]=s.upper[i]==null?0:Math.toDegrees(Math.max(
						ScorpionDeltaIk.angle(s.upper[i].inverse().multiply(upper)),
						ScorpionDeltaIk.angle(s.lower[i].inverse().multiply(lower))))/dt;
				s.upper[i]=upper;s.lower[i]=lower;
			}
			if(advance){
				// Three advancing ticks in a row with the target unreached and over 0.12 blocks of
				// error release the foot from support.
				s.infeasibleTicks[i]=!delta.reached()&&error>0.12?s.infeasibleTicks[i]+1:0;
				if(s.infeasibleTicks[i]>=3&&track.supporting()){
					var prior=s.orientations[i].target(authoredOrientation,track,tick,0);
					track.release(animated,tick);
					s.orientations[i].release(authoredOrientation,prior);
				}
			}
			// Per-foot diagnostics, collected only while the capture window is open.
			if(collectDebug){var foot=new JsonObject();foot.addProperty("id",LegId.values()[i].name());
			foot.addProperty("phase",track.phase().name());foot.addProperty("contactValid",stable);
			foot.addProperty("continuityValid",delta.maxCorrectionRadians()<=ScorpionDeltaIk.MAX_CORRECTION_RADIANS+1.0e-6);foot.addProperty("error",error);
			foot.addProperty("clampReason",delta.reason());foot.addProperty("sourceLift",authoredLift);
			foot.addProperty("reachRatio",delta.reachRatio());
			foot.addProperty("normalErrorDegrees",Math.toDegrees(Math.acos(normalError)));
			foot.addProperty("contactSlipping",s.slipping[i]);
			foot.addProperty("jointTravelDegreesPerTick",s.jointTravel[i]);
			foot.addProperty("stanceTravelBlocks",s.stanceTravel[i]);
			foot.addProperty("stanceRotationDegrees",s.stanceRotation[i]);
			foot.addProperty("supportAgeTicks",track.supportAge(tick));
			if(s.predictedLanding[i]!=null)foot.add("predictedLanding",vector(s.predictedLanding[i]));
			if(s.acceptedLanding[i]!=null)foot.add("acceptedLanding",vector(s.acceptedLanding[i]));
			if(Double.isFinite(s.actualClearance[i]))foot.addProperty("actualGroundClearance",s.actualClearance[i]);
			foot.add("knee",vector(toWorld(applied.knee(),render,world)));
			if(Double.isFinite(s.clearance[i]))foot.addProperty("groundClearance",s.clearance[i]);
			foot.addProperty("correctionDegrees",Math.toDegrees(delta.maxCorrectionRadians()));
			foot.addProperty("ownershipWeight",contactWeight);
			foot.addProperty("stepAttemptId",track.attempts());
			foot.add("source",vector(animated));foot.add("target",vector(target));foot.add("actual",vector(actual));feet.add(foot);}
		}
		// Must run every time apply reaches this point, or beforeAnimation cannot undo this
		// frame's edits.
		RESTORE.put(model,saved);
		// Motion history is stored only on advancing frames, so speed and yaw rate are per tick,
		// not per frame.
		if(advance){s.tick=tick;s.position=worldPosition;s.speed=speed;s.velocity=velocity;s.yaw=yaw;s.yawRate=yawRate;}
		// Entity summary; supportStable means at least four feet are grounded.
		if(collectDebug){var data=new JsonObject();data.addProperty("mode",mode);data.addProperty("algorithm","animation-relative-delta");
		data.addProperty("tick",tick);data.addProperty("entityId",entity.getId());data.addProperty("linearSpeed",s.speed);
		data.addProperty("groundedCount",supported);data.addProperty("supportStable",supported>=4);
		data.addProperty("yawRateDegrees",Math.toDegrees(yawRate));
		data.addProperty("locomotionSpeed",locomotionSpeed);
		data.addProperty("bodyHeaveBlocks",heave);
		data.addProperty("tailSagRadians",tailDroop);
		data.addProperty("actionId",action.id());data.addProperty("attackActive",timedAction);
		data.addProperty("actionElapsed",elapsed);data.addProperty("environment",entity.getServerMedium().name());
		data.add("feet",feet);debug=data.toString();s.debug=debug;}
	}

	/**
	 * Counts feet whose track reports supporting, including any that changed earlier in this pass.
	 */
	private static int supportCount(State state){int support=0;
		for(var foot:state.feet)if(foot.supporting())support++;return support;}

	/**
	 * The predicted turn is clamped to ±0.8 rad, so yawRate 0.1 over 12 ticks gives 0.8, not 1.2.
	 */
	private static Quaternion futureWorld(double currentYaw,double yawRate,double horizonTicks){
		return Quaternion.fromAxisAngle(Vec3.Y_AXIS,Math.PI-currentYaw-
				Math.max(-0.8,Math.min(0.8,yawRate*horizonTicks)));
	}

	/**
	 * Probes the predicted spot and points moved up to 1.25 blocks toward the hip. It returns the
	 * first comfortable landing (reach below 0.72 and under 55 degrees), otherwise the
	 * lowest-scoring reachable landing under 70 degrees, or null.
	 */
	private static Surface findLanding(CrystalScorpionEntity entity,Transform parent,
			LegGeometry geometry,BonePose coxa,BonePose tibia,BonePose tarsus,Vec3 predicted,
			Vec3 root,Quaternion worldRotation){
		Vec3 coxaWorld=toWorld(forward(parent,geometry,coxa,tibia,tarsus).hip(),root,worldRotation);
		// Horizontal direction toward the hip; when the hip is directly above, it is zero and
		// every inset probes the same spot.
		Vec3 radial=new Vec3(coxaWorld.x()-predicted.x(),0,coxaWorld.z()-predicted.z())
				.normalizedOr(Vec3.ZERO);
		Surface acceptable=null;double bestScore=Double.POSITIVE_INFINITY;
		for(double inset:new double[]{0,0.25,0.50,0.75,1.0,1.25}){
			Surface surface=probe(entity,predicted.add(radial.multiply(inset)));
			if(surface==null)continue;
			var solved=ScorpionDeltaIk.solve(parent,geometry,coxa,tibia,tarsus,
					fromWorld(surface.point,root,worldRotation),worldRotation.inverse().multiply(
							neutralOrientation(parent,geometry,worldRotation,surface.normal)),1);
			if(!solved.reached())continue;
			double correction=solved.maxCorrectionRadians();
			// Reach past 0.70 costs most; reach 0.8, correction 0.2 rad and inset 0.5 score
			// 2.0+0.02+0.025=2.045.
			double score=Math.max(0,solved.reachRatio()-0.70)*20+correction*0.1+inset*0.05;
			if(correction<Math.toRadians(70)&&score<bestScore){acceptable=surface;bestScore=score;}
			if(solved.reachRatio()<0.72&&correction<Math.toRadians(55))return surface;
		}
		return acceptable;
	}

	/**
	 * Blends from the predicted landing toward the current one in quarter steps and returns the
	 * first that stays flat within 0.04 blocks and is reachable with reach below 0.90 and under 70
	 * degrees; otherwise the current one. With either input null, the predicted one is returned.
	 */
	private static Surface stopSafeLanding(CrystalScorpionEntity entity,Transform parent,
			LegGeometry geometry,BonePose coxa,BonePose tibia,BonePose tarsus,Surface predicted,
			Surface current,Vec3 root,Quaternion worldRotation){
		if(predicted==null||current==null)return predicted;
		for(double blend:new double[]{0,0.25,0.5,0.75,1}){
			Vec3 candidate=predicted.point.multiply(1-blend).add(current.point.multiply(blend));
			Surface surface=probe(entity,candidate);
			if(surface==null||Math.abs(surface.point.y()-candidate.y())>0.04)continue;
			var solved=ScorpionDeltaIk.solve(parent,geometry,coxa,tibia,tarsus,
					fromWorld(surface.point,root,worldRotation),worldRotation.inverse().multiply(
							neutralOrientation(parent,geometry,worldRotation,surface.normal)),1);
			if(solved.reached()&&solved.reachRatio()<0.90&&solved.maxCorrectionRadians()<Math.toRadians(70))
				return surface;
		}
		return current;
	}

	/**
	 * Turns the leg orientation by the shortest rotation that takes the authored foot normal onto
	 * the ground normal.
	 */
	private static Quaternion groundOrientation(Quaternion legOrientation,Vec3 authoredNormal,
			Vec3 groundNormal){
		return Quaternion.fromTo(authoredNormal,groundNormal).multiply(legOrientation).normalized();
	}

	/**
	 * Ground-aligned orientation of the leg frame in its identity pose, used as the planted goal
	 * for new steps and landings.
	 */
	private static Quaternion neutralOrientation(Transform parent,LegGeometry geometry,
			Quaternion world,Vec3 groundNormal){
		Vec3 authored=world.rotate(footNormal(parent,geometry,BonePose.identity(),
				BonePose.identity(),BonePose.identity()));
		return groundOrientation(world.multiply(parent.rotation()),authored,groundNormal);
	}

	/**
	 * Casts from 1.05 above to 1.80 below the point against block colliders, ignoring fluids and
	 * the entity. Only upward-facing faces count, so side and underside hits give null.
	 */
	private static Surface probe(CrystalScorpionEntity entity,Vec3 point){
		var hit=entity.level().clip(new ClipContext(mc(point.add(new Vec3(0,1.05,0))),
				mc(point.add(new Vec3(0,-1.80,0))),ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,entity));
		if(hit.getType()!=net.minecraft.world.phys.HitResult.Type.BLOCK||hit.getDirection().getStepY()<=0)return null;
		var p=hit.getLocation();var n=hit.getDirection().getNormal();
		return new Surface(new Vec3(p.x,p.y,p.z),new Vec3(n.getX(),n.getY(),n.getZ()));
	}
	private static net.minecraft.world.phys.Vec3 mc(Vec3 v){return new net.minecraft.world.phys.Vec3(v.x(),v.y(),v.z());}
	/**
	 * toWorld and fromWorld are inverses: scale and rotate model offsets into blocks, or the
	 * reverse.
	 */
	private static Vec3 toWorld(Vec3 p,Vec3 position,Quaternion world){return position.add(world.rotate(p).multiply(SCALE));}
	private static Vec3 fromWorld(Vec3 p,Vec3 position,Quaternion world){return world.inverse().rotate(p.subtract(position).multiply(32));}
	/**
	 * X position is negated between bone values and the math pose; rotation and writing back must
	 * match this.
	 */
	private static BonePose pose(GeoBone b){return new BonePose(new Vec3(-b.getPosX(),b.getPosY(),b.getPosZ()),Quaternion.fromEulerZyx(b.getRotX(),b.getRotY(),b.getRotZ()),new Vec3(b.getScaleX(),b.getScaleY(),b.getScaleZ()));}
	/**
	 * Rotations are written as ZYX Euler angles, the same order pose() reads.
	 */
	private static void rotation(GeoBone b,Quaternion q){var e=q.toEulerZyx();b.setRotX((float)e.rotX());b.setRotY((float)e.rotY());b.setRotZ((float)e.rotZ());}
	private static float[] capture(GeoBone b){return new float[]{b.getRotX(),b.getRotY(),b.getRotZ(),b.getPosX(),b.getPosY(),b.getPosZ()};}
	private static void snapshot(Map<String,float[]> saved,GeoBone... bones){for(var b:bones)saved.put(b.getName(),capture(b));}
	private static JsonArray vector(Vec3 v){var a=new JsonArray();a.add(v.x());a.add(v.y());a.add(v.z());return a;}
	/**
	 * Each request restarts the five-second capture window, so regular polling keeps diagnostics
	 * on.
	 */
	public static String getDebugStatus(){requestDebugCapture();return debug;}
	/**
	 * Linear search of live states by entity id, returning an empty object when none matches.
	 */
	public static String getDebugStatusForEntity(int id){requestDebugCapture();for(var e:STATES.entrySet())if(e.getKey().getId()==id)return e.getValue().debug;return "{}";}
	public static void requestDebugCapture(){debugCaptureUntil=System.nanoTime()+DEBUG_CAPTURE_NANOS;}
	public static void reset(){STATES.clear();}
	/**
	 * Any accepted change clears all per-entity state, so contacts restart under the new mode.
	 */
	public static void setMode(String value){if(!List.of("all","r1","off").contains(value))throw new IllegalArgumentException("mode must be all, r1 or off");mode=value;reset();}
	/**
	 * Rejects NaN, infinities and values outside 0..1, then clears all state.
	 */
	public static void setWeight(double value){if(!Double.isFinite(value)||value<0||value>1)throw new IllegalArgumentException("weight must be finite and in 0..1");weight=value;reset();}
	private record Surface(Vec3 point,Vec3 normal){}
	/**
	 * Per-entity history; every array is indexed by leg 0..7, and tick starts at Long.MIN_VALUE so
	 * the first frame advances.
	 */
	private static final class State{WeakReference<Object> level=new WeakReference<>(null);long tick=Long.MIN_VALUE;Vec3 position;double speed;double yaw;double yawRate;Vec3 velocity=Vec3.ZERO;String debug="{}";int stepCursor;
		boolean[] contactIntent=new boolean[8], slipping=new boolean[8];
		int[] infeasibleTicks=new int[8];double[] reach=new double[8];double[] clearance=new double[8];int pendingLandings;long lastLocomotionTick=-1000;ScorpionTurnSteps turnSteps=new ScorpionTurnSteps();
		ScorpionFootOrientation[] orientations=new ScorpionFootOrientation[8];
		Quaternion[] previousSole=new Quaternion[8];double[] stanceRotation=new double[8];Vec3[] lastFoot=new Vec3[8];boolean[] wasSupporting=new boolean[8];
		Vec3[] predictedLanding=new Vec3[8]; Vec3[] acceptedLanding=new Vec3[8];double[] stanceTravel=new double[8];
		double[] actualClearance=new double[8];MassMotionMath.State mass=MassMotionMath.reset(Long.MIN_VALUE);
		MassMotionMath.State previousMass=mass;Quaternion[]upper=new Quaternion[8],lower=new Quaternion[8];double[]jointTravel=new double[8];
		ScorpionContactTrack[]feet=new ScorpionContactTrack[8];Surface[]floor=new Surface[8];String[]consumedSlots=new String[8];
		{for(int i=0;i<8;i++){feet[i]=new ScorpionContactTrack();orientations[i]=new ScorpionFootOrientation();}}
	}
}
