package com.quarevik.client;

import com.quarevik.client.frost.FrostFog;
import com.quarevik.client.frost.FrostVisualObservation;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.entity.DrakeFrostFogMath;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.DrakeFrostFogPayload;
import com.mojang.blaze3d.shaders.FogShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Client side of the drakes' frost fog clouds.
 *
 * <p>Keeps the clouds the server last sent, fades out the ones it stopped sending over
 * {@link #FADE_TICKS}, and thickens the view fog and tints it blue while the camera is inside one.</p>
 */
public final class DrakeFrostFogClient {

    /** The fog colour, scaled by the sky's own brightness. */
    private static final float BLUE_R = 0.17f, BLUE_G = 0.39f, BLUE_B = 0.68f;

    /** Far and near fog distances reached at full strength. */
    private static final float FAR = 20f;
    private static final float NEAR = 0.4f;
    /** Ticks a cloud takes to fade out once the server stops sending it. */
    private static final int FADE_TICKS = 60;

    /** The clouds the server last sent, keyed by owner. */
    private static final Map<UUID, DrakeFrostFog.Area> AREAS = new HashMap<>();
    private static final Map<UUID, Ended> ENDED = new HashMap<>();
    private static ClientLevel world;
    private static long received;

    /** A cloud the server stopped sending, kept while it fades out. */
    private record Ended(DrakeFrostFog.Area area, long at) {}

    /** One cloud and how much of it should be drawn, 0..1. */
    public record Drawn(DrakeFrostFog.Area area, float presence) {}

    private DrakeFrostFogClient() {}

    public static void handle(final DrakeFrostFogPayload payload, final PayloadContext context) {
        context.enqueueWork(() -> {
            final ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !level.dimension().location().equals(payload.dimension())) return;
            if (world != level) {
                clear();
                world = level;
            }
            final Map<UUID, DrakeFrostFog.Area> old = new HashMap<>(AREAS);
            AREAS.clear();
            for (final DrakeFrostFog.Area area : payload.areas()) {
                AREAS.put(area.owner(), area);
                // Sent again, so it is standing: cancel any fade it had.
                ENDED.remove(area.owner());
            }
            final long now = level.getGameTime();
            // Clouds missing from this broadcast fade out instead of vanishing at once.
            for (final Map.Entry<UUID, DrakeFrostFog.Area> e : old.entrySet()) {
                if (!AREAS.containsKey(e.getKey())) ENDED.put(e.getKey(), new Ended(e.getValue(), now));
            }
            received = now;
        });
    }

    /** Forgets every cloud and resets the fog easing. */
    public static void clear() {
        AREAS.clear();
        ENDED.clear();
        FrostFog.clear();
        world = null;
        stepped = Long.MIN_VALUE;
        eased = 0;
        easedAt = Double.NaN;
    }

    public static boolean inside(final SnowDrakeEntity drake) {
        if (world != drake.level() || !drake.isAlive()) return false;
        final DrakeFrostFog.Area area = AREAS.get(drake.getUUID());
        return area != null && area.contains(drake.position(), world.getGameTime());
    }

    /**
     * Every cloud to draw: the live ones at full presence and the fading ones at what is left of
     * their fade.
     */
    public static List<Drawn> drawn() {
        final List<Drawn> out = new ArrayList<>();
        if (world == null || world != Minecraft.getInstance().level) return out;
        final long now = world.getGameTime();
        for (final DrakeFrostFog.Area area : AREAS.values()) out.add(new Drawn(area, 1f));
        for (final Ended e : ENDED.values()) {
            final float presence = 1f - (now - e.at()) / (float) FADE_TICKS;
            if (presence > 0) out.add(new Drawn(e.area(), presence));
        }
        return out;
    }

    /**
     * How much cloud is at {@code point}, 0..1: the strongest of the live clouds and of the fading
     * ones scaled by what is left of their fade.
     */
    public static double density(final Vec3 point) {
        if (world == null || world != Minecraft.getInstance().level) return 0;
        double strength = 0;
        final long now = world.getGameTime();
        for (final DrakeFrostFog.Area area : AREAS.values()) strength = Math.max(strength, area.density(point, now));
        for (final Ended e : ENDED.values()) {
            final double presence = 1.0 - (now - e.at()) / (double) FADE_TICKS;
            if (presence > 0) strength = Math.max(strength, e.area().density(point, now) * presence);
        }
        return strength;
    }

    /** Starts fading clouds the server has stopped refreshing, drops finished fades, and steps {@link FrostFog}. */
    public static void tick(final TickEvent.ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            clear();
            return;
        }
        if (world == null || mc.player == null || mc.isPaused()) return;
        final long now = world.getGameTime();

        if (!AREAS.isEmpty() && now - received > FADE_TICKS) {
            for (final Map.Entry<UUID, DrakeFrostFog.Area> e : AREAS.entrySet()) {
                ENDED.put(e.getKey(), new Ended(e.getValue(), now));
            }
            AREAS.clear();
        }
        ENDED.values().removeIf(e -> now - e.at() > FADE_TICKS);

        // FrostFog is stepped at most once per game tick.
        if (now == stepped) return;
        stepped = now;
        FrostFog.tick(world, drawn());
    }

    /** The game tick FrostFog was last stepped on. */
    private static long stepped = Long.MIN_VALUE;

    // Eased on the real clock with asymmetric rates (see cameraStrength). NaN = not yet seen.
    private static double eased;
    private static double easedAt = Double.NaN;

    /**
     * How much the camera is inside cloud, 0..1, smoothed on the real clock so walking through a
     * cloud's edge does not make the fog distance jump.
     */
    private static double cameraStrength(final Vec3 camera) {
        final double target = cameraDensity(camera);
        final double millis = Util.getMillis();
        if (Double.isNaN(easedAt) || millis < easedAt || millis - easedAt > 2000) {
            eased = target;
            easedAt = millis;
            return eased;
        }
        final double tick = (millis - easedAt) / 50.0;
        easedAt = millis;
        if (tick <= 0) return eased;
        // Close fast and open slowly: the view clears at half the speed it fogs over.
        final double rate = target > eased ? 0.06 : 0.03;
        eased += Math.clamp(target - eased, -rate * tick, rate * tick);
        return eased;
    }

    /** Pulls the fog in towards {@link #NEAR} and {@link #FAR} while the camera is in cloud. */
    public static void fog(final ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.NONE || world == null) return;
        final double strength = cameraStrength(event.getCamera().getPosition());
        if (strength <= 0.001) return;
        final double s = strength * strength * (3 - 2 * strength);
        final float far = event.getFarPlaneDistance();
        event.setFarPlaneDistance((float) (far + (Math.min(far, FAR) - far) * s));
        final float near = event.getNearPlaneDistance();
        event.setNearPlaneDistance((float) (near + (Math.min(near, NEAR) - near) * s));
        event.setFogShape(FogShape.CYLINDER);
        event.setCanceled(true);
        FrostVisualObservation.bossFog(strength,
                event.getNearPlaneDistance(), event.getFarPlaneDistance());
    }

    /**
     * Tints the fog blue while you are in cloud, keeping roughly its brightness. Blindness and
     * darkness are left alone.
     */
    public static void color(final ViewportEvent.ComputeFogColor event) {
        if (event.getCamera().getFluidInCamera() != FogType.NONE || world == null) return;
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && (player.hasEffect(MobEffects.BLINDNESS)
                || player.hasEffect(MobEffects.DARKNESS))) return;
        // Uses the eased strength once easing has started, the raw density before that.
        final double strength = Double.isNaN(easedAt) ? cameraDensity(event.getCamera().getPosition()) : eased;
        if (strength <= 0.001) return;
        final double s = strength * strength * (3 - 2 * strength);
        final float lum = Math.max(event.getRed(), Math.max(event.getGreen(), event.getBlue()));
        // The sky's brightness, raised a little and kept between 0.3 and 1.
        final float light = Math.clamp(lum * 1.15f, 0.3f, 1.0f);
        event.setRed((float) (event.getRed() + (BLUE_R * light - event.getRed()) * s));
        event.setGreen((float) (event.getGreen() + (BLUE_G * light - event.getGreen()) * s));
        event.setBlue((float) (event.getBlue() + (BLUE_B * light - event.getBlue()) * s));
    }

    /**
     * How much cloud is at the camera, 0..1, over every drawn cloud including the fading ones,
     * each scaled by its presence.
     */
    private static double cameraDensity(final Vec3 camera) {
        if (world == null) return 0;
        final long now = world.getGameTime();
        double strength = 0;
        for (final Drawn e : drawn()) {
            final DrakeFrostFog.Area area = e.area();
            final double column = DrakeFrostFogMath.cameraColumn(area.center().y, camera.y);
            if (column <= 0) continue;
            final long age = now - area.started();
            if (age < 0) continue; // a cloud from a tick not reached yet
            final double r = DrakeFrostFogMath.radius(
                    Math.hypot(area.origin().x - area.center().x, area.origin().z - area.center().z),
                    26.0, age);
            // How far the camera is inside both the field's full radius and the cloud's current reach.
            final double depth = Math.min(26.0
                            - Math.hypot(camera.x - area.center().x, camera.z - area.center().z),
                    r - Math.hypot(camera.x - area.origin().x, camera.z - area.origin().z));
            final double flat = Math.clamp((depth + 4) / 7, 0, 1);
            strength = Math.max(strength, flat * column * e.presence());
        }
        return strength;
    }

    /** Draws the clouds after particles (see {@link FrostFog#render}). */
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null || world != Minecraft.getInstance().level) return;
        final List<Drawn> areas = drawn();
        if (areas.isEmpty()) return;
        FrostFog.render(event, world, areas);
    }
}
