/*
 * Collects the mod's custom payload types into one registrar and attaches the handler each type
 * runs on arrival. Clientbound handlers live in volatile static fields that start as no-ops, and
 * the install methods replace them. initialize reads each field once and hands that object to the
 * registrar, so an install takes effect only if it runs before the setup work does. Serverbound
 * handlers are fixed here; they defer through context.enqueueWork and act only when the sender is
 * a ServerPlayer. register(IEventBus) hooks common setup, which queues initialize; queued extra
 * registrations run after the built-in ones and before finish().
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.forge.network.PayloadHandler;
import com.quarevik.forge.network.PayloadRegistrar;
import com.quarevik.gear.Rimewall;
import com.quarevik.item.HalberdDashController;
import com.quarevik.pack.PackControlRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public final class ModPayloads {

    /**
     * Extra registrations, applied to the registrar in the order they were added; guarded by the
     * class lock together with initialized.
     */
    private static final List<Consumer<PayloadRegistrar>> ADDITIONAL = new ArrayList<>();
    /**
     * Set at the start of initialize; once true, both registerAdditional and a second initialize
     * throw IllegalStateException.
     */
    private static boolean initialized;
    /**
     * Guards register(IEventBus) so the setup listener is added at most once.
     */
    private static boolean listenerInstalled;
    /**
     * registerFromInstalledHandler reads this field when the setup event fires, so
     * installClientHandler must run before then for its handler to be registered. It is volatile
     * so a value written on another thread is visible to the setup work.
     */
    private static volatile PayloadHandler<CrystalVfxPayload> clientHandler = ModPayloads::discardClientEvent;
    /**
     * Each handler field below starts as a lambda that ignores its payload, so every payload type
     * is registered with a callable handler even if its install method is never called.
     */
    private static volatile PayloadHandler<QuarryFracturePayload> fractureHandler = (payload, context) -> {};
    private static volatile PayloadHandler<LithaculeusBossBarPayload> bossHudHandler = (payload, context) -> {};
    private static volatile PayloadHandler<VaelrimeBossBarPayload> vaelrimeHudHandler = (payload, context) -> {};
    private static volatile PayloadHandler<HalberdDashPayload> dashHandler = (payload, context) -> {};
    private static volatile PayloadHandler<HuntMarkPayload> huntMarkHandler = (payload, context) -> {};
    private static volatile PayloadHandler<TrialRecordPayload> trialRecordHandler = (payload, context) -> {};
    private static volatile PayloadHandler<DuelBoundaryPayload> duelBoundaryHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<ResonanceRevealPayload> resonanceRevealHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<DrakeIcePayload> drakeIceHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<DrakeBreathPayload> drakeBreathHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<DrakeSpikePayload> drakeSpikeHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<DrakeChillPayload> drakeChillHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<DrakeFrostFogPayload> drakeFogHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<VaelrimeGearFxPayload> gearFxHandler =
            (payload, context) -> {};
    private static volatile PayloadHandler<WhiteVeilPayload> whiteVeilHandler =
            (payload, context) -> {};

    /**
     * Each install method rejects null with NullPointerException, which keeps every field non-null
     * for initialize. Installing after initialize has run changes the field but not the handler
     * object already passed to the registrar.
     */
    public static void installFractureHandler(PayloadHandler<QuarryFracturePayload> handler) {
        fractureHandler = Objects.requireNonNull(handler, "quarry fracture handler");
    }

    public static void installBossHudHandler(PayloadHandler<LithaculeusBossBarPayload> handler) {
        bossHudHandler = Objects.requireNonNull(handler, "Lithaculeus HUD handler");
    }

    public static void installVaelrimeHudHandler(PayloadHandler<VaelrimeBossBarPayload> handler) {
        vaelrimeHudHandler = Objects.requireNonNull(handler, "Vaelrime HUD handler");
    }

    public static void installDashHandler(PayloadHandler<HalberdDashPayload> handler) {
        dashHandler = Objects.requireNonNull(handler);
    }

    public static void installHuntMarkHandler(PayloadHandler<HuntMarkPayload> handler) {
        huntMarkHandler = Objects.requireNonNull(handler);
    }

    public static void installTrialRecordHandler(PayloadHandler<TrialRecordPayload> handler) {
        trialRecordHandler = Objects.requireNonNull(handler);
    }

    public static void installDuelBoundaryHandler(PayloadHandler<DuelBoundaryPayload> handler) {
        duelBoundaryHandler = Objects.requireNonNull(handler);
    }

    public static void installResonanceRevealHandler(PayloadHandler<ResonanceRevealPayload> handler) {
        resonanceRevealHandler = Objects.requireNonNull(handler);
    }

    public static void installDrakeChillHandler(PayloadHandler<DrakeChillPayload> handler) {
        drakeChillHandler = Objects.requireNonNull(handler);
    }

    public static void installDrakeSpikeHandler(PayloadHandler<DrakeSpikePayload> handler) {
        drakeSpikeHandler = Objects.requireNonNull(handler);
    }

    public static void installDrakeBreathHandler(PayloadHandler<DrakeBreathPayload> handler) {
        drakeBreathHandler = Objects.requireNonNull(handler);
    }

    public static void installDrakeIceHandler(PayloadHandler<DrakeIcePayload> handler) {
        drakeIceHandler = Objects.requireNonNull(handler);
    }

    public static void installDrakeFogHandler(PayloadHandler<DrakeFrostFogPayload> handler) {
        drakeFogHandler = Objects.requireNonNull(handler);
    }

    public static void installGearFxHandler(PayloadHandler<VaelrimeGearFxPayload> handler) {
        gearFxHandler = Objects.requireNonNull(handler);
    }

    public static void installWhiteVeilHandler(PayloadHandler<WhiteVeilPayload> handler) {
        whiteVeilHandler = Objects.requireNonNull(handler);
    }

    private ModPayloads() {}

    public static void installClientHandler(PayloadHandler<CrystalVfxPayload> handler) {
        clientHandler = Objects.requireNonNull(handler, "client payload handler");
    }

    /**
     * Queues an extra registration to run on the shared registrar. Closed once the channel
     * has been initialized.
     */
    public static synchronized void registerAdditional(Consumer<PayloadRegistrar> registration) {
        if (initialized) throw new IllegalStateException("Payload registration is closed");
        // requireNonNull rejects a null registration here instead of letting it fail later inside
        // initialize.
        ADDITIONAL.add(Objects.requireNonNull(registration));
    }

    /** Installs the common-setup listener that initializes the payload channel; allowed once. */
    public static synchronized void register(IEventBus modEventBus) {
        if (listenerInstalled) throw new IllegalStateException("Payload setup listener already installed");
        listenerInstalled = true;
        // The listener receives FMLCommonSetupEvent and does not initialize at once; it queues
        // initialize through the event's enqueueWork.
        modEventBus.addListener(ModPayloads::registerFromInstalledHandler);
    }

    private static void registerFromInstalledHandler(FMLCommonSetupEvent event) {
        // Passes the clientHandler field's value at the moment the event fires.
        register(event, clientHandler);
    }

    /**
     * Public path for callers that supply the crystal handler directly. The parameter shadows the
     * static field, and initialize still refuses a second run.
     */
    public static void register(
            FMLCommonSetupEvent event, PayloadHandler<CrystalVfxPayload> clientHandler) {
        // Defers initialize to the event's work queue instead of running it inside the listener.
        event.enqueueWork(() -> initialize(clientHandler));
    }

    private static synchronized void initialize(PayloadHandler<CrystalVfxPayload> clientHandler) {
        // initialized is set before any registration, so a failure partway through still blocks a
        // second run. A registration consumer that calls registerAdditional from inside the loop
        // also gets IllegalStateException, because the lock is reentrant and the flag is already
        // set.
        if (initialized) throw new IllegalStateException("Payload channel already initialized");
        initialized = true;
        final PayloadRegistrar registrar = new PayloadRegistrar(QuareVik.id("main"), 22);
        // Serverbound bash: the handler defers to enqueueWork and calls Rimewall.bash only when
        // the context player is a ServerPlayer; otherwise it does nothing.
        registrar.playToServer(
                RimewallBashPayload.TYPE,
                RimewallBashPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) Rimewall.bash(player);
                }));
        // Clientbound registrations pass each field's current value; these reads happen once,
        // here.
        registrar.playToClient(
                VaelrimeGearFxPayload.TYPE, VaelrimeGearFxPayload.STREAM_CODEC, gearFxHandler);
        registrar.playToClient(
                WhiteVeilPayload.TYPE, WhiteVeilPayload.STREAM_CODEC, whiteVeilHandler);
        registrar.playToClient(
                VaelrimeBossBarPayload.TYPE,
                VaelrimeBossBarPayload.STREAM_CODEC,
                vaelrimeHudHandler);
        registrar.playToClient(
                DrakeFrostFogPayload.TYPE, DrakeFrostFogPayload.STREAM_CODEC, drakeFogHandler);
        registrar.playToClient(
                DrakeSpikePayload.TYPE, DrakeSpikePayload.STREAM_CODEC, drakeSpikeHandler);
        registrar.playToClient(
                DrakeChillPayload.TYPE, DrakeChillPayload.STREAM_CODEC, drakeChillHandler);
        registrar.playToClient(DrakeIcePayload.TYPE, DrakeIcePayload.STREAM_CODEC, drakeIceHandler);
        registrar.playToClient(
                DrakeBreathPayload.TYPE, DrakeBreathPayload.STREAM_CODEC, drakeBreathHandler);
        registrar.playToClient(
                ResonanceRevealPayload.TYPE,
                ResonanceRevealPayload.STREAM_CODEC,
                resonanceRevealHandler);
        // Bird orders go to ResonanceBirdControlPayload.handle, whose apply checks the sender,
        // owner, range and input rate itself.
        registrar.playToServer(
                ResonanceBirdControlPayload.TYPE,
                ResonanceBirdControlPayload.STREAM_CODEC,
                ResonanceBirdControlPayload::handle);
        registrar.playToClient(
                DuelBoundaryPayload.TYPE, DuelBoundaryPayload.STREAM_CODEC, duelBoundaryHandler);
        registrar.playToClient(
                TrialRecordPayload.TYPE, TrialRecordPayload.STREAM_CODEC, trialRecordHandler);
        registrar.playToServer(
                PackControlPayload.TYPE, PackControlPayload.STREAM_CODEC, PackControlRequests::handle);
        // Uses the clientHandler parameter, not the static field of the same name.
        registrar.playToClient(
                CrystalVfxPayload.TYPE, CrystalVfxPayload.STREAM_CODEC, clientHandler);
        registrar.playToClient(
                QuarryFracturePayload.TYPE, QuarryFracturePayload.STREAM_CODEC, fractureHandler);
        registrar.playToClient(
                LithaculeusBossBarPayload.TYPE,
                LithaculeusBossBarPayload.STREAM_CODEC,
                bossHudHandler);
        registrar.playToClient(
                HalberdDashPayload.TYPE, HalberdDashPayload.STREAM_CODEC, dashHandler);
        registrar.playToClient(
                HuntMarkPayload.TYPE, HuntMarkPayload.STREAM_CODEC, huntMarkHandler);
        // Dash completion passes castId to HalberdDashController.complete inside the enqueued
        // work, again only for a ServerPlayer sender.
        registrar.playToServer(
                HalberdDashCompletePayload.TYPE,
                HalberdDashCompletePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        HalberdDashController.complete(player, payload.castId());
                    }
                }));
        // Extras run after every built-in type, in the order registerAdditional queued them,
        // against the same registrar.
        for (final var additional : ADDITIONAL) additional.accept(registrar);
        // finish() runs last, after every built-in and extra type has been added.
        registrar.finish();
    }

    /**
     * No-op default for crystal effect payloads; it is public, so it can also be passed as a
     * method reference to register(event, handler).
     */
    public static void discardClientEvent(CrystalVfxPayload payload, PayloadContext context) {}
}
