package com.quarevik.client.gear;

import com.quarevik.client.frost.DrakeGhosts;
import com.quarevik.client.frost.FrostFx;
import com.quarevik.client.frost.FrostHaze;
import com.quarevik.client.frost.FrostSheet;
import com.quarevik.client.frost.VeilEyes;
import com.quarevik.client.frost.VeilMist;
import com.quarevik.client.frost.VeilSight;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.gear.WhiteVeilMath;
import com.quarevik.network.VaelrimeGearFxPayload;
import com.quarevik.network.WhiteVeilPayload;
import com.mojang.blaze3d.shaders.FogShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

/**
 * The client side of the White Veil: which veils are up, where they are drawn,
 * the burst when one is cast, and the fog and fog colour under a hostile one.
 * <p>
 * Veils that stop being reported are kept for a short fade at the position
 * their caster was last seen.
 */
public final class WhiteVeilClient {

    public record Live(UUID owner, int entity, long started, long ends, boolean hostile) {}

    /** One pillar, as the renderer sees it this frame. */
    public record Drawn(Live veil, Vec3 centre, long age, float presence, boolean mine) {}

    private record Ended(Live veil, long at, Vec3 centre) {}

    private static final Map<UUID, Live> LIVE = new HashMap<>();
    private static final Map<UUID, Ended> ENDED = new HashMap<>();

    /** Where each veil's caster was seen, so it can fade after it is gone. */
    private static final Map<UUID, Vec3> SEEN = new HashMap<>();

    private static ClientLevel world;
    private static long received;

    /** The hostile pillars over the camera, eased over time. */
    private static double hostileEased;
    private static double hostileAt = Double.NaN;

    private WhiteVeilClient() {}

    public static void clear() {
        LIVE.clear();
        ENDED.clear();
        SEEN.clear();
        world = null;
        hostileEased = 0.0;
        hostileAt = Double.NaN;
        VeilMist.clear();
    }

    public static void handle(WhiteVeilPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !level.dimension().location().equals(payload.dimension())) {
                return;
            }
            if (world != level) {
                clear();
                world = level;
            }

            long now = level.getGameTime();
            Map<UUID, Live> old = new HashMap<>(LIVE);
            LIVE.clear();
            for (var entry : payload.veils()) {
                LIVE.put(entry.owner(), new Live(entry.owner(), entry.entity(),
                        entry.started(), entry.ends(), entry.hostile()));
                ENDED.remove(entry.owner());
            }
            // Anything that was up on the last packet and is not up now has
            // ended: keep it for the fade rather than letting the pillar vanish
            // in the frame it goes quiet.
            for (var entry : old.entrySet()) {
                if (!LIVE.containsKey(entry.getKey())) {
                    Vec3 at = SEEN.getOrDefault(entry.getKey(), null);
                    if (at != null) {
                        ENDED.put(entry.getKey(), new Ended(entry.getValue(), now, at));
                    }
                    SEEN.remove(entry.getKey());
                }
            }
            received = now;
        });
    }

    public static boolean active(Player player) {
        return world == player.level() && LIVE.containsKey(player.getUUID());
    }

    @Nullable
    static Live mine() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null || world != player.level() ? null : LIVE.get(player.getUUID());
    }

    /** Every pillar standing right now, with where to draw it. */
    public static List<Drawn> drawn(float partial) {
        List<Drawn> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (world == null || world != mc.level) {
            return out;
        }
        long now = world.getGameTime();
        UUID me = mc.player == null ? null : mc.player.getUUID();

        for (Live veil : LIVE.values()) {
            Entity caster = world.getEntity(veil.entity);
            if (caster == null) {
                continue;
            }
            Vec3 at = caster.getPosition(partial);
            SEEN.put(veil.owner, at);
            out.add(new Drawn(veil, at, now - veil.started, 1.0F, veil.owner.equals(me)));
        }
        for (Ended gone : ENDED.values()) {
            float presence = WhiteVeilMath.presence(now - gone.at);
            if (presence <= 0.0F) {
                continue;
            }
            Entity caster = world.getEntity(gone.veil.entity);
            Vec3 at = caster == null ? gone.centre : caster.getPosition(partial);
            out.add(new Drawn(gone.veil, at, now - gone.veil.started, presence, gone.veil.owner.equals(me)));
        }
        return out;
    }

    // --------------------------------------------------- the veil fog factor --

    /** How thick the veil is at a point: the densest of all drawn pillars there. */
    public static double density(Vec3 at, float partial) {
        double best = 0.0;
        for (Drawn drawn : drawn(partial)) {
            double column = WhiteVeilMath.column(drawn.centre.y, at.y);
            if (column <= 0.0) {
                continue;
            }
            double dome = WhiteVeilMath.density(drawn.centre.x, drawn.centre.z, at.x, at.z, drawn.age);
            best = Math.max(best, dome * column * drawn.presence);
        }
        return best;
    }

    // -------------------------------------------------------------- the tick --

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            clear();
            world = mc.level;
            return;
        }
        if (world == null || mc.isPaused()) {
            return;
        }
        long now = world.getGameTime();

        // No packet for a while: end every live veil where its caster was
        // last seen.
        if (!LIVE.isEmpty() && now - received > 60L) {
            for (Map.Entry<UUID, Live> entry : LIVE.entrySet()) {
                Vec3 at = SEEN.get(entry.getKey());
                if (at != null) {
                    ENDED.put(entry.getKey(), new Ended(entry.getValue(), now, at));
                }
            }
            LIVE.clear();
        }
        ENDED.values().removeIf(e -> now - e.at > 60L);

        if (!LIVE.isEmpty()) {
            VaelrimeGearClient.lendHounds();
        }

        VeilMist.tick(world, drawn(0.0F));
    }

    // ------------------------------------------------------------ the scythe --

    /**
     * How much the scythe glows: brighter in first person while the local
     * player's own veil is up.
     */
    static float scytheGlow(ItemDisplayContext context) {
        boolean held = context != null && context.firstPerson();
        return held && mine() != null ? 1.25F : 0.7F;
    }

    // -------------------------------------------------------- the burst, once --

    /** The Frost Veil going up around the caster. */
    static void cast(VaelrimeGearFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        Vec3 at = FrostFx.ground(p.at(), 2.0);
        RandomSource r = FrostFx.random();

        FrostFx.flip(FrostSheet.VEIL_BLOOM, at)
                .ground(r.nextFloat() * 360.0F).size(16.0F, 30.0F)
                .life(34).fadeFrom(0.55F).light(0.6F).alpha(0.8F);

        for (int i = 0; i < FrostFx.count(26); i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            double speed = 0.22 + r.nextDouble() * 0.2;
            FrostFx.puff(at.add(Math.cos(angle) * 0.6, 0.25 + r.nextDouble() * 0.5, Math.sin(angle) * 0.6))
                    .vel(Math.cos(angle) * speed, 0.02 + r.nextDouble() * 0.03, Math.sin(angle) * speed)
                    .drag(0.9F).gravity(-0.002F).size(0.6F, 2.8F).life(36 + r.nextInt(20))
                    .tint(r.nextInt(3) == 0 ? 0xA7BDCE : 0xC9DDEA).alpha(0.5F).vapor().hold(0.3F);
        }
        for (int i = 0; i < FrostFx.count(18); i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            FrostFx.glow(at.add(0.0, 0.6 + r.nextDouble(), 0.0))
                    .vel(Math.cos(angle) * 0.25, 0.02 + r.nextDouble() * 0.04, Math.sin(angle) * 0.25)
                    .drag(0.93F).size(0.14F + r.nextFloat() * 0.12F).life(20 + r.nextInt(16))
                    .tint(r.nextInt(3) == 0 ? 0xEEF7FA : 0x7FE6FF).alpha(0.9F).twinkle(0.5F).fade(30.0F, 70.0F);
        }

        DrakeGhosts.ensureModel();
        int bodies = 6;
        float phase = r.nextFloat() * 360.0F;
        for (int i = 0; i < bodies; i++) {
            double a = Math.toRadians(phase + 360.0 / bodies * i + r.nextGaussian() * 8.0);
            // A ring of phantoms 3.5 blocks out, facing away from the caster.
            Vec3 from = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
            DrakeGhosts.phantom(at.add(from.scale(3.5)), from, 0.55 + r.nextDouble() * 0.1,
                    30, 0.28F + r.nextFloat() * 0.05F, 0.75F);
        }

        FrostHaze.pulse(at.add(0.0, 1.2, 0.0), 6.0, 22, 1.0F);

        // The veil sight belongs to the caster alone.
        if (mc.player != null && p.entity() == mc.player.getId()) {
            VeilSight.cast();
        }
        VeilEyes.flare(p.entity());
    }

    // ------------------------------------------------------- the hostile fog --

    /** The density of the hostile pillars over the camera, and only those. */
    private static double hostileDensity(Vec3 camera) {
        double best = 0.0;
        for (Drawn drawn : drawn(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false))) {
            if (drawn.mine || !drawn.veil.hostile) {
                continue;
            }
            double column = WhiteVeilMath.column(drawn.centre.y, camera.y);
            if (column <= 0.0) {
                continue;
            }
            // Ramps from nothing 3 blocks outside the edge to full 3 blocks inside.
            double radius = WhiteVeilMath.radius(drawn.age);
            double depth = radius - Math.hypot(camera.x - drawn.centre.x, camera.z - drawn.centre.z);
            best = Math.max(best, Math.clamp((depth + 3.0) / 6.0, 0.0, 1.0) * column * drawn.presence);
        }
        return best;
    }

    /** The eased strength that actually drives the fog this frame. */
    private static double hostileStrength(Vec3 camera) {
        double target = hostileDensity(camera);
        double now = Util.getMillis();
        if (Double.isNaN(hostileAt) || now < hostileAt || now - hostileAt > 2000.0) {
            hostileEased = target;
            hostileAt = now;
            return target;
        }
        double dt = (now - hostileAt) / 50.0;
        // Thickens faster than it clears.
        double rate = target > hostileEased ? 0.06 : 0.03;
        hostileEased += Math.clamp(target - hostileEased, -rate * dt, rate * dt);
        hostileAt = now;
        return hostileEased;
    }

    /**
     * Fog under a hostile pillar: the far plane is pulled towards 20 blocks and
     * the near plane towards 0.4, by the eased strength, with a cylindrical
     * shape.
     */
    public static void fog(ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.NONE || world == null) {
            return;
        }
        double s = hostileStrength(event.getCamera().getPosition());
        if (s <= 0.001) {
            return;
        }
        s = s * s * (3.0 - 2.0 * s);

        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();
        event.setFarPlaneDistance((float) (far + (Math.min(far, 20.0F) - far) * s));
        event.setNearPlaneDistance((float) (near + (Math.min(near, 0.4F) - near) * s));
        event.setFogShape(FogShape.CYLINDER);
        event.setCanceled(true);
    }

    /**
     * The colour the fog fades towards under a hostile pillar or the caster's
     * own veil sight: a cold blue scaled by the brightness of the existing fog
     * colour. Left alone under Blindness or Darkness.
     */
    public static void color(ViewportEvent.ComputeFogColor event) {
        if (event.getCamera().getFluidInCamera() != FogType.NONE || world == null) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && (player.hasEffect(MobEffects.BLINDNESS)
                || player.hasEffect(MobEffects.DARKNESS))) {
            return;
        }

        double s = Double.isNaN(hostileAt) ? 0.0 : hostileEased;
        // The caster's own veil sight tints the fog a little as well.
        double own = VeilSight.strength() * 0.22;
        double k = Math.max(s * s * (3.0 - 2.0 * s), own);
        if (k <= 0.001) {
            return;
        }
        float lum = Math.max(event.getRed(), Math.max(event.getGreen(), event.getBlue()));
        // A touch above the fog's own brightness.
        float light = Math.clamp(lum * 1.15F, 0.30F, 1.0F);
        event.setRed((float) (event.getRed() + (0.17F * light - event.getRed()) * k));
        event.setGreen((float) (event.getGreen() + (0.39F * light - event.getGreen()) * k));
        event.setBlue((float) (event.getBlue() + (0.68F * light - event.getBlue()) * k));
    }
}
