/*
 * Works out where a rider sits relative to the beast by sampling the root and body bones of its
 * animation clips and pushing a seat point through the resulting bone transforms. The clips come
 * from one JSON resource, which is parsed once on first use. A gait clip sets the base pose and a
 * running finite action clip is laid over it. Whenever the action or gait changes, the instance
 * eases from the pose it last returned into the new one over three ticks, so offset should be
 * called on every frame for one beast.
 */
package com.quarevik.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Keeps a rider anchored to the beast's animated root and body pose. */
public final class DunereaverRiderAttachment {
    private static final String PREFIX = "animation.dunereaver.";
    /**
     * Radians per degree, used to convert keyframe angles and the yaw.
     */
    private static final float DEGREES = (float) (Math.PI / 180.0);

    /**
     * Tick is in game ticks, which is the file's seconds times 20.
     */
    private record Key(double tick, float x, float y, float z) {}
    /**
     * Channel keys are "root/rotation", "root/position", "body/rotation" or "body/position", and
     * length is measured in ticks.
     */
    private record Clip(double length, Map<String, List<Key>> channels) {}

    /**
     * The holder class puts off reading the resource until Clips.ALL is first used, and a read
     * failure then shows up as an ExceptionInInitializerError.
     */
    private static final class Clips {
        static final Map<String, Clip> ALL = read();
    }

    private String previousKey = "";
    private String previousAction = "";
    // World-clock timestamps (game time plus partial tick) used for pose blending.
    private double previousTime = Double.NEGATIVE_INFINITY;
    private double transitionStart;
    /**
     * Holds twelve floats in the layout that sample builds.
     */
    private float[] previousPose;
    /**
     * The pose being eased away from; null means no blend is in progress.
     */
    private float[] from;

    public Vec3 offset(DunereaverEntity beast, double riderEyeHeight, float partialTick) {
        DunereaverAction action = beast.getAction();
        String gait = action.fullBody() ? "exclusive"
                : beast.gaitMode().name().toLowerCase(Locale.ROOT);
        // The start time is part of the key, so restarting the same action counts as a new route.
        String actionKey = action.name() + ":" + beast.getActionStart();
        String routeKey = actionKey + "|" + gait;
        String bodyClip = null;
        double bodyTick = 0.0;
        if (!action.fullBody()) {
            bodyClip = gait;
            // Claw variants exist only for moving gaits; at idle the plain idle clip is used.
            if (action.claw() && !gait.equals("idle")) {
                bodyClip += action == DunereaverAction.CLAW_LEFT
                        ? "_claw_left" : "_claw_right";
            }
            bodyClip = PREFIX + bodyClip;
            double bodyLength = Clips.ALL.get(bodyClip).length();
            // Idle loops on the entity's age, so length 40 at age 95.5 gives tick 15.5; moving
            // gaits follow the stride phase instead.
            bodyTick = gait.equals("idle")
                    ? (beast.tickCount + partialTick) % bodyLength
                    : beast.strideTick(partialTick, bodyLength);
        }
        float[] pose = sample(bodyClip, bodyTick,
                action.finite() ? action.animation() : null,
                beast.animationTick(partialTick));
        double now = beast.level().getGameTime() + (double) partialTick;
        // Holds the action's age only on the first call that sees a new finite action, and -1
        // otherwise.
        double freshActionTick = action.finite() && !actionKey.equals(previousAction)
                ? beast.animationTick(partialTick) : -1.0;
        if (!routeKey.equals(previousKey)) {
            // Blend from the last pose only if it is recent; a newly entered
            // finite action starts its blend at its actual age.
            from = now >= previousTime && now - previousTime <= 2.0
                    && freshActionTick < 3.0 ? previousPose : null;
            // Backdating by the action's age means an action already 2 ticks old starts its blend
            // two thirds done.
            transitionStart = freshActionTick < 0.0
                    ? now : now - Math.max(0.0, freshActionTick);
            previousKey = routeKey;
        }
        double u = Math.clamp((now - transitionStart) / 3.0, 0.0, 1.0);
        // Smoothstep easing: u = 1/3 gives about 0.26 and u = 0.5 gives 0.5.
        double blend = u * u * (3.0 - 2.0 * u);
        if (u >= 1.0) from = null;
        if (from != null) {
            for (int i = 0; i < pose.length; i++) {
                float delta = pose[i] - from[i];
                // Components 0 to 2 and 6 to 8 are angles, so they are wrapped onto the short way
                // round; a 350 degree difference becomes -10.
                if (i % 6 < 3) delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
                pose[i] = from[i] + delta * (float) blend;
            }
        }
        // The blended pose is stored, so a transition that begins mid-blend starts from what was
        // actually shown.
        previousPose = pose;
        previousTime = now;
        previousAction = actionKey;
        return anchor(pose, riderEyeHeight, beast.renderScale(),
                Mth.rotLerp(partialTick, beast.yBodyRotO, beast.yBodyRot));
    }

    /**
     * Computes the same anchor from explicit clips and ticks, without any blending or per-instance
     * state.
     */
    static Vec3 sampleAnchor(String bodyClip, double bodyTick, String actionClip,
            double actionTick, double riderEyeHeight, float renderScale, float yaw) {
        return anchor(sample(bodyClip, bodyTick, actionClip, actionTick),
                riderEyeHeight, renderScale, yaw);
    }

    private static float[] sample(String bodyClip, double bodyTick,
            String actionClip, double actionTick) {
        // Slots 0 to 2 are root rotation, 3 to 5 root position, 6 to 8 body rotation and 9 to 11
        // body position; channels no clip sets stay zero.
        float[] pose = new float[12];
        apply(pose, bodyClip, bodyTick);
        // The action clip overwrites only the channels it defines, so the gait still drives
        // everything else.
        apply(pose, actionClip, actionTick);
        return pose;
    }

    private static void apply(float[] pose, String clipName, double tick) {
        if (clipName == null) return;
        Clip clip = Clips.ALL.get(clipName);
        if (clip == null) {
            throw new IllegalArgumentException("Missing Dunereaver seat animation: " + clipName);
        }
        double animationTick = Math.clamp(tick, 0.0, clip.length());
        for (int bone = 0; bone < 2; bone++) {
            for (int channel = 0; channel < 2; channel++) {
                List<Key> keys = clip.channels().get(
                        (bone == 0 ? "root" : "body") + "/"
                                + (channel == 0 ? "rotation" : "position"));
                if (keys == null || keys.isEmpty()) continue;
                Key previous = keys.getFirst();
                Key next = previous;
                // Finds the first key at or after the tick. With keys at 0, 10 and 20 and tick 14,
                // previous is 10, next is 20 and u is 0.4.
                for (Key key : keys) {
                    next = key;
                    if (key.tick() >= animationTick) break;
                    previous = key;
                }
                // Before the first key or past the last one, previous and next are the same key,
                // so that key is held.
                float u = previous.tick() == next.tick() ? 0f
                        : (float) Math.clamp((animationTick - previous.tick())
                        / (next.tick() - previous.tick()), 0.0, 1.0);
                int offset = bone * 6 + channel * 3;
                pose[offset] = Mth.lerp(u, previous.x(), next.x());
                pose[offset + 1] = Mth.lerp(u, previous.y(), next.y());
                pose[offset + 2] = Mth.lerp(u, previous.z(), next.z());
                if (channel == 0) {
                    // Converts degrees to radians, flipping X and Y but not Z.
                    pose[offset] *= -DEGREES;
                    pose[offset + 1] *= -DEGREES;
                    pose[offset + 2] *= DEGREES;
                }
            }
        }
    }

    private static Vec3 anchor(float[] pose, double riderEyeHeight,
            float renderScale, float yaw) {
        // Scales model units, sixteen to a block at render scale 1, into blocks.
        double scale = renderScale / 16.0;
        // Applies the root transform first and then the body transform about its pivot, which sits
        // 24 units up and 3 units along Z from the root.
        Matrix4f matrix = new Matrix4f()
                .translate(-pose[3], pose[4], pose[5])
                .rotateZYX(pose[2], pose[1], pose[0])
                .translate(-pose[9], 24f + pose[10], 3f + pose[11])
                .rotateZYX(pose[8], pose[7], pose[6]);
        // The seat is given relative to the body pivot; at scale 1 with eye height 1.0, Y is 0.91
        // × 16 − 24 = −9.44.
        Vector3f seat = matrix.transformPosition(new Vector3f(
                0f, (float) (riderEyeHeight * 0.91 / scale - 24.0),
                (float) (-0.12 / scale - 3.0)));
        // Negates X and Z back into world axes, then turns the result by the interpolated body
        // yaw.
        return new Vec3(-seat.x * scale, seat.y * scale, -seat.z * scale)
                .yRot(-yaw * DEGREES);
    }

    private static Map<String, Clip> read() {
        String path = "/assets/bestiary_unbound/animations/dunereaver.animation.json";
        try (InputStream source = DunereaverRiderAttachment.class.getResourceAsStream(path)) {
            if (source == null) throw new IllegalStateException("Missing " + path);
            JsonObject animations = JsonParser.parseReader(new InputStreamReader(
                            source, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations");
            Map<String, Clip> result = new HashMap<>();
            for (var entry : animations.entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                Map<String, List<Key>> channels = new HashMap<>();
                JsonObject bones = clip.getAsJsonObject("bones");
                for (String boneName : List.of("root", "body")) {
                    if (!bones.has(boneName)) continue;
                    JsonObject bone = bones.getAsJsonObject(boneName);
                    for (String channel : List.of("rotation", "position")) {
                        if (!bone.has(channel)) continue;
                        List<Key> keys = new ArrayList<>();
                        JsonElement value = bone.get(channel);
                        // A bare array is a constant value held as a single key at tick 0; a keyed
                        // object maps second strings to ticks, so "0.5" becomes tick 10.
                        if (value.isJsonArray()) keys.add(key(0.0, value));
                        else for (var key : value.getAsJsonObject().entrySet())
                            keys.add(key(Double.parseDouble(key.getKey()) * 20.0, key.getValue()));
                        // Sorting is needed because the object's key order is not numeric, and the
                        // lookup in apply relies on ascending ticks.
                        keys.sort(Comparator.comparingDouble(Key::tick));
                        channels.put(boneName + "/" + channel, List.copyOf(keys));
                    }
                }
                result.put(entry.getKey(), new Clip(
                        clip.get("animation_length").getAsDouble() * 20.0, Map.copyOf(channels)));
            }
            return Map.copyOf(result);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read Dunereaver seat animation", exception);
        }
    }

    /**
     * Reads only the first three array elements as x, y and z.
     */
    private static Key key(double tick, JsonElement value) {
        JsonArray xyz = value.getAsJsonArray();
        return new Key(tick, xyz.get(0).getAsFloat(), xyz.get(1).getAsFloat(),
                xyz.get(2).getAsFloat());
    }
}
