// Stand-in for the host (Minecraft's server start with Forge's mod loading): the launcher that does the host's part.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.tomlj.Toml;
import org.tomlj.TomlParseResult;
import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.api.event.impl.VanillaEntityEventHooks;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

/**
 * Loads the mod found on the class path as Forge would, fires registration and setup, starts a server with an
 * overworld and one operator player, then runs console lines: the mod's commands, {@code tick N},
 * {@code summon <id> <x> <y> <z>} and {@code quit}; {@code --biome <id>} makes the overworld that one biome
 * (plains by default), and {@code --with epicfight} loads the stand-in Epic Fight beside the mod. Tests start the mod
 * through {@link #start(boolean, String, String...)}.
 */
public final class Main {
    /** Registries whose entries others' suppliers read are filled first; the rest follow in declaration order. */
    private static final List<String> FIRST = List.of("SOUND_EVENT", "DATA_COMPONENT_TYPE", "MOB_EFFECT",
            "PARTICLE_TYPE", "ARMOR_MATERIAL", "BLOCK", "ITEM", "ENTITY_TYPE", "BLOCK_ENTITY_TYPE");
    /** The weave's part: the mod's mixin sends each entity tick through this hook. */
    private static final String TICK_HOOK = "com.quarevik.forge.event.ForgeCombatHooks";
    private static final String DEFAULT_BIOME = "minecraft:plains";
    /** Chunks, each way, that the launcher generates around a player. */
    private static final int VIEW_DISTANCE = 8;
    /** How far a player reaches, as the stand-in's {@code Player.canInteractWithEntity} has it. */
    private static final double REACH = 4.5;
    /** The block the client's player is breaking and how far it got, and the ticks before it breaks the next one. */
    private static BlockPos destroyBlockPos;
    private static float destroyProgress;
    private static int destroyDelay;

    public final EventBus modBus = new EventBus();
    public final MinecraftServer server = new MinecraftServer(new ServerTickRateManager());
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final ServerLevel level;
    /** The operator: the player on the launcher's connection, a new one after each respawn. */
    public ServerPlayer player;
    public final boolean client;
    private final Consumer<Entity> ticker;
    /** The chunk each player stood in when the chunks around it were last loaded. */
    private final Map<ServerPlayer, ChunkPos> loadedAround = new java.util.WeakHashMap<>();

    private Main(boolean client, String biome, String... with) throws ReflectiveOperationException, IOException {
        this.client = client;
        for (String mod : with) {
            ModList.get().setLoaded(mod, true);
        }
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<Class<?>> classes = modClasses();
        List<ModContainer> mods = new ArrayList<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                mods.add(new ModContainer(mod.value()));
                type.getConstructor(FMLJavaModLoadingContext.class)
                        .newInstance(new FMLJavaModLoadingContext(mods.getLast(), modBus));
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
        for (ResourceKey<? extends Registry<?>> key : registryKeys()) {
            modBus.post(new RegisterEvent(key));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus.post(new SpawnPlacementRegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        // Each tab's contents: its own display items, then what Forge's contents event adds to it.
        Registry<CreativeModeTab> tabs = BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB);
        for (ResourceKey<CreativeModeTab> key : tabs.registryKeySet()) {
            CreativeModeTab tab = tabs.get(key);
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters());
            BuildCreativeModeTabContentsEvent contents = new BuildCreativeModeTabContentsEvent(key);
            modBus.post(contents);
            contents.getEntries().forEach(item -> tab.getDisplayItems().add(new ItemStack(item)));
        }
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
            modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
            RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
            modBus.post(reload);
            modBus.post(new RegisterShadersEvent(id -> java.util.Optional.empty()));
            // The client's first resource load makes the renderers (then Forge lets mods add layers to the
            // players') and runs the mods' reload listeners; one that fails (on art not shipped) is reported.
            EntityRenderDispatcher renderers = minecraft.getEntityRenderDispatcher();
            renderers.onResourceManagerReload(minecraft.getResourceManager());
            minecraft.getBlockEntityRenderDispatcher().onResourceManagerReload(minecraft.getResourceManager());
            modBus.post(new EntityRenderersEvent.AddLayers(renderers.getSkinMap()));
            // Epic Fight beside the mod registers its patched renderers, letting mods modify the player's.
            if (ModList.get().isLoaded("epicfight")) {
                EpicFightClientEventHooks.Registry.MODIFY_PATCHED_ENTITY.post(new RegisterPatchedRenderersEvent
                        .ModifyEntity(Map.of(EntityType.PLAYER, new PatchedLivingEntityRenderer())));
            }
            for (var listener : reload.listeners()) {
                try {
                    listener.onResourceManagerReload(minecraft.getResourceManager());
                } catch (RuntimeException e) {
                    System.err.println("Resource reload listener failed: " + e);
                }
            }
        }

        loadServerConfigs(mods);
        // The overworld is the game's single-biome world: flat ground, one biome, structures from the structure sets.
        Holder<Biome> worldBiome = BuiltInRegistries.registry(Registries.BIOME)
                .getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biome)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown biome " + biome));
        level = new ServerLevel(server, Level.OVERWORLD, new ChunkGenerator(new FixedBiomeSource(worldBiome)));
        server.addLevel(Level.OVERWORLD, level);
        PlayerList players = new PlayerList();
        server.setPlayerList(players);
        ServerLifecycleHooks.setCurrentServer(server);
        player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Operator"));
        Connection connection = new Connection();
        level.setDefaultSpawnPos(new BlockPos(0, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0), 0.0F);
        player.setPos(0.5, level.getSharedSpawnPos().getY(), 0.5);
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer fresh && fresh.connection == player.connection) {
                player = fresh;
            }
        });
        players.placeNewPlayer(connection, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        loadAround(player);
        if (client) joinClient(connection);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Epic Fight's own listener, while it is loaded beside the mod: damage coming in reaches its hooks.
        MinecraftForge.EVENT_BUS.addListener((LivingAttackEvent event) -> {
            if (ModList.get().isLoaded("epicfight")) {
                VanillaEntityEventHooks.onDamageIncomes(event.getEntity(), event.getSource(), event.getAmount());
            }
        });
        Method tick = Class.forName(TICK_HOOK).getMethod("tick", Entity.class);
        ticker = entity -> {
            try {
                tick.invoke(null, entity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
            }
        };
    }

    /**
     * The client joins the server as the operator, as the host's client does: its own level, and in it its own
     * player (the operator's profile, id and place) on the client's end of the operator's in-memory connection.
     */
    private void joinClient(Connection connection) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerChunkCache chunks = level.getChunkSource();
        minecraft.level = new ClientLevel(Level.OVERWORLD) {
            /** The chunks the server sends: the ground its generator lays, under the blocks it sends since. */
            @Override
            protected BlockState generated(BlockPos pos) {
                return chunks.getGenerator().getBaseColumn(pos.getX(), pos.getZ(), this, chunks.randomState())
                        .getBlock(pos.getY());
            }
        };
        minecraft.player = new LocalPlayer(minecraft.level,
                new ClientPacketListener(connection, player.getGameProfile()));
        minecraft.player.setId(player.getId());
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        minecraft.level.addFreshEntity(minecraft.player);
    }

    /**
     * Forge's part at a server start: each SERVER config is read from {@code serverconfig/<file name>} under the
     * game directory, the file written with the defaults and comments where absent; a value missing, of the wrong
     * type, out of its range or refused by its validator is set back to its default and the file saved.
     */
    @SuppressWarnings("unchecked")
    private static void loadServerConfigs(List<ModContainer> mods) throws IOException {
        Path folder = FMLPaths.GAMEDIR.get().resolve("serverconfig");
        for (ModConfig config : mods.stream().flatMap(mod -> mod.getConfigs().stream()).toList()) {
            if (config.getType() != ModConfig.Type.SERVER) continue;
            Path file = folder.resolve(config.getFileName());
            boolean save = !Files.exists(file);
            TomlParseResult toml = save ? Toml.parse("") : Toml.parse(file);
            if (toml.hasErrors()) throw new IOException(file + ": " + toml.errors().getFirst());
            for (ForgeConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                ForgeConfigSpec.ValueSpec spec = config.getSpec().get(value.getPath());
                Object read = toml.get(value.getPath());
                if (read instanceof Long number && number == number.intValue() && spec.getDefault() instanceof Integer) {
                    read = number.intValue();
                }
                if (!spec.test(read)) {
                    read = spec.getDefault();
                    List<String> comment = new ArrayList<>();
                    if (spec.getComment() != null) comment.add(spec.getComment());
                    if (spec.getRange() != null) comment.add("Range: " + spec.getRange());
                    toml.set(value.getPath(), read);
                    if (!comment.isEmpty()) toml.setCommentAbove(value.getPath(), comment);
                    save = true;
                }
                ((ForgeConfigSpec.ConfigValue<Object>) value).set(read);
            }
            if (save) {
                Files.createDirectories(folder);
                Files.writeString(file, toml.toToml());
            }
        }
    }

    public static Main start(boolean client) throws ReflectiveOperationException, IOException {
        return start(client, DEFAULT_BIOME);
    }

    /**
     * Starts with the overworld made of the one biome {@code biome} (an id such as {@code minecraft:desert}) and the
     * stand-in mods {@code with} (such as {@code epicfight}) loaded beside this one.
     */
    public static Main start(boolean client, String biome, String... with)
            throws ReflectiveOperationException, IOException {
        return new Main(client, biome, with);
    }

    /**
     * One server tick: the chunks around each player, the tick events, then every entity of each level through the
     * mod's tick hook; with the client, then one client tick: its tick events around the clicks of the attack and use
     * keys and its own level's tick, whose entities go through the same hook (its own player's tick events around it),
     * and its particles' tick; then one frame.
     */
    public void tick() {
        server.setTickCount(server.getTickCount() + 1);
        for (ServerLevel world : server.getAllLevels()) {
            world.players().forEach(this::loadAround);
        }
        for (ServerPlayer each : server.getPlayerList().getPlayers()) {
            post(new TickEvent.PlayerTickEvent.Pre(each));
        }
        for (ServerLevel each : server.getAllLevels()) {
            each.tick(ticker);
        }
        for (ServerPlayer each : server.getPlayerList().getPlayers()) {
            post(new TickEvent.PlayerTickEvent.Post(each));
        }
        for (ServerLevel each : server.getAllLevels()) {
            post(new TickEvent.LevelTickEvent.Post(each));
        }
        post(new TickEvent.ServerTickEvent.Post(server));
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            post(new TickEvent.ClientTickEvent.Pre());
            if (minecraft.screen != null) minecraft.screen.tick(); // the open screen ticks with the client
            if (minecraft.player != null) handleKeybinds(minecraft.options, minecraft.player);
            if (minecraft.player != null) post(new TickEvent.PlayerTickEvent.Pre(minecraft.player));
            minecraft.level.tick(ticker);
            if (minecraft.player != null) post(new TickEvent.PlayerTickEvent.Post(minecraft.player));
            minecraft.particleEngine.tick();
            post(new TickEvent.ClientTickEvent.Post());
            minecraft.gameRenderer.render(minecraft.getTimer(), true);
        }
    }

    /**
     * The client's part of the attack and use keys, as the game's: while its player uses an item, letting go of the
     * use key releases the use (sent to the server too) and clicks do nothing; else each click is one attack or use,
     * and the attack key held breaks on the block under the crosshair.
     */
    private static void handleKeybinds(Options options, LocalPlayer player) {
        // Each click of the perspective key (F5) turns the camera to its next view.
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                player.connection.send(new ReleaseUseItem());
                player.releaseUsingItem();
            }
            while (options.keyAttack.consumeClick()) {
                // taken by the held use
            }
            while (options.keyUse.consumeClick()) {
                // taken by the held use
            }
            return;
        }
        while (options.keyAttack.consumeClick()) attack(player, options.keyAttack);
        while (options.keyUse.consumeClick()) use(player, options.keyUse);
        continueAttack(player, options.keyAttack);
    }

    /**
     * An attack click, as the game's: Forge's interaction event, then, unless it is cancelled, the client sends the
     * server the attack on the entity (or part) under the crosshair, or starts to break the block under it; the hand
     * swings unless the event says not to.
     */
    private static void attack(LocalPlayer player, KeyMapping key) {
        var event = new InputEvent.InteractionKeyMappingTriggered(0, key, InteractionHand.MAIN_HAND);
        HitResult hit = MinecraftForge.EVENT_BUS.post(event) ? null : pick(player);
        if (hit instanceof EntityHitResult on) {
            player.connection.send(new Attack(on.getEntity().getId()));
        } else if (hit instanceof BlockHitResult on && hit.getType() == HitResult.Type.BLOCK) {
            startDestroyBlock(player, on.getBlockPos());
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * The client starts to break a block, as the game's: the server is told (and told to leave off the block it broke
     * before); a player in creative, or one that breaks the block in one tick, breaks it at once there, and the next
     * block waits 5 ticks; else the client breaks on.
     */
    private static void startDestroyBlock(LocalPlayer player, BlockPos pos) {
        if (pos.equals(destroyBlockPos)) return;
        if (destroyBlockPos != null) player.connection.send(new DestroyBlock(DestroyBlock.ABORT, destroyBlockPos));
        player.connection.send(new DestroyBlock(DestroyBlock.START, pos));
        boolean atOnce = player.isCreative()
                || player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos) >= 1.0F;
        destroyBlockPos = atOnce ? null : pos;
        destroyProgress = 0.0F;
        destroyDelay = atOnce ? 5 : 0;
    }

    /**
     * The attack key held, as the game's: on the block under the crosshair (Forge's interaction event first; cancelled,
     * nothing more) the client breaks on, adding the block's destroy progress each tick, and the hand swings; once the
     * block is broken whole, the server is told to break it, and the next block waits 5 ticks. On another block it
     * starts that one; let go, or with the crosshair off any block, it leaves off.
     */
    private static void continueAttack(LocalPlayer player, KeyMapping key) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return;
        }
        if (!(key.isDown() && pick(player) instanceof BlockHitResult on && on.getType() == HitResult.Type.BLOCK)) {
            if (destroyBlockPos != null) player.connection.send(new DestroyBlock(DestroyBlock.ABORT, destroyBlockPos));
            destroyBlockPos = null;
            return;
        }
        var event = new InputEvent.InteractionKeyMappingTriggered(0, key, InteractionHand.MAIN_HAND);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        if (!on.getBlockPos().equals(destroyBlockPos)) {
            startDestroyBlock(player, on.getBlockPos());
        } else if ((destroyProgress += player.level().getBlockState(destroyBlockPos)
                .getDestroyProgress(player, player.level(), destroyBlockPos)) >= 1.0F) {
            player.connection.send(new DestroyBlock(DestroyBlock.STOP, destroyBlockPos));
            destroyBlockPos = null;
            destroyDelay = 5;
        }
        player.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * A use click, as the game's: the main hand, then the off hand where the main hand's use passed. For each hand,
     * Forge's interaction event (cancelled, the click ends), then the entity or block under the crosshair, then the
     * item itself; each step is sent to the server, which carries it out with the hand named, and taken on the client
     * too, whose result decides whether the click goes on.
     */
    private static void use(LocalPlayer player, KeyMapping key) {
        HitResult hit = pick(player);
        for (InteractionHand hand : InteractionHand.values()) {
            var event = new InputEvent.InteractionKeyMappingTriggered(1, key, hand);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            if (hit.getType() != HitResult.Type.MISS && use(player, hand, hit)) return;
            if (!player.getItemInHand(hand).isEmpty() && use(player, hand, null)) return;
        }
    }

    /** One step of a use click on the client: sent to the server, taken here; whether it took the click. */
    private static boolean use(LocalPlayer player, InteractionHand hand, @Nullable HitResult hit) {
        player.connection.send(new Use(hand, hit));
        InteractionResult result = Use.take(player, hand, hit);
        if (result == InteractionResult.SUCCESS) player.swing(hand);
        return result.consumesAction();
    }

    /** What the crosshair is on, as the game's pick: the nearest entity in reach before any block, else the block. */
    private static HitResult pick(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 ray = player.getViewVector(1.0F).scale(REACH);
        BlockHitResult block = player.level().clip(new ClipContext(eye, eye.add(ray), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, block.getLocation(),
                player.getBoundingBox().expandTowards(ray).inflate(1.0),
                each -> !each.isSpectator() && each.isPickable(), eye.distanceToSqr(block.getLocation()));
        return entity != null ? entity : block;
    }

    /** The attack a click sends the server: its player strikes the entity, or the multipart entity's part, named. */
    private record Attack(int id) implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            Entity target = listener.player.serverLevel().getEntityOrPart(id);
            if (target != null) listener.player.attack(target);
        }
    }

    /**
     * One step of a use click, which the server's player carries out with the hand the client names: on the entity
     * (or part) hit, on the block hit, or, with no hit, with the held item itself.
     */
    private record Use(InteractionHand hand, @Nullable HitResult hit) implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            ServerPlayer player = listener.player;
            if (!(hit instanceof EntityHitResult on)) {
                take(player, hand, hit);
                return;
            }
            Entity target = player.serverLevel().getEntityOrPart(on.getEntity().getId());
            if (target != null) take(player, hand, new EntityHitResult(target, on.getLocation()));
        }

        /**
         * The step on either side, as the game's: the entity is interacted with; the block is used with the held item
         * (the block first, then, where it passes to its default, the block's own use with the main hand, then the
         * item on it); the item itself is used, the hand taking what the use gives back. An item that cools down is
         * neither used on the block nor used itself.
         */
        static InteractionResult take(Player player, InteractionHand hand, @Nullable HitResult hit) {
            Level world = player.level();
            ItemStack stack = player.getItemInHand(hand);
            if (hit instanceof EntityHitResult on) return on.getEntity().interact(player, hand);
            if (hit instanceof BlockHitResult on) {
                BlockState state = world.getBlockState(on.getBlockPos());
                if (!stack.isEmpty()) {
                    ItemInteractionResult result = state.useItemOn(stack, world, player, hand, on);
                    if (result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                        return result == ItemInteractionResult.SUCCESS ? InteractionResult.SUCCESS
                                : InteractionResult.CONSUME;
                    }
                }
                InteractionResult result = hand == InteractionHand.MAIN_HAND ? state.useWithoutItem(world, player, on)
                        : InteractionResult.PASS;
                if (result.consumesAction() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) {
                    return result;
                }
                return stack.getItem().useOn(new UseOnContext(player, hand, on));
            }
            if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
            InteractionResultHolder<ItemStack> used = stack.getItem().use(world, player, hand);
            player.setItemInHand(hand, used.getObject());
            return used.getResult();
        }
    }

    /**
     * The game's player actions on a block: the server's player starts breaking it, stops (having broken it whole) or
     * leaves off. At the start a player in creative, or one that breaks the block in one tick, breaks it at once; at
     * the stop it breaks where the progress over the ticks since the start, this one counted, comes to 70 % of the
     * block or more (room for the client's own count).
     */
    private record DestroyBlock(int action, BlockPos pos) implements Packet<ServerGamePacketListenerImpl> {
        private static final int START = 0;
        private static final int STOP = 1;
        private static final int ABORT = 2;
        /** The block each server player is breaking, and the game time it started. */
        private static final Map<ServerPlayer, Map.Entry<BlockPos, Long>> BREAKING = new java.util.WeakHashMap<>();

        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            ServerPlayer player = listener.player;
            ServerLevel level = player.serverLevel();
            BlockState state = level.getBlockState(pos);
            Map.Entry<BlockPos, Long> started = BREAKING.remove(player);
            if (action == START && !state.isAir()) {
                if (player.isCreative() || state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyBlock(player, pos);
                } else {
                    BREAKING.put(player, Map.entry(pos, level.getGameTime()));
                }
            } else if (action == STOP && started != null && started.getKey().equals(pos) && !state.isAir()
                    && state.getDestroyProgress(player, level, pos) * (level.getGameTime() - started.getValue() + 1)
                    >= 0.7F) {
                destroyBlock(player, pos);
            }
        }

        /**
         * The server's player breaks the block, as the game's: the block hears it first ({@code playerWillDestroy}),
         * then it is removed and, but in creative, drops its drops.
         */
        private static void destroyBlock(ServerPlayer player, BlockPos pos) {
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(pos);
            BlockState state = level.getBlockState(pos);
            state = state.getBlock().playerWillDestroy(level, pos, state, player);
            if (level.removeBlock(pos, false) && !player.isCreative()) {
                Block.dropResources(state, level, pos, blockEntity);
            }
        }
    }

    /** The use key let go while the player used an item: the server's player lets go of its use. */
    private record ReleaseUseItem() implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            listener.player.releaseUsingItem();
        }
    }

    /** Runs one console line and gives back what it printed. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) tick();
                return "ticked " + count + " (game time " + level.getGameTime() + ")";
            }
            case "summon" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(words[1]));
                Entity entity = type == null ? null : type.create(level);
                if (entity == null) return "Unknown entity type " + words[1];
                entity.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                // As the game's summon command: a mob is finalized as spawned by a command.
                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                            net.minecraft.world.entity.MobSpawnType.COMMAND, null);
                }
                level.addFreshEntity(entity);
                return "Summoned " + words[1] + " #" + entity.getId();
            }
            default -> {
                CommandSourceStack source = new CommandSourceStack(level, player.position(), 4);
                StringBuilder out = new StringBuilder();
                try {
                    int result = dispatcher.execute(line.trim(), source);
                    out.append("result ").append(result);
                } catch (CommandSyntaxException e) {
                    out.append("error: ").append(e.getMessage());
                }
                for (CommandSourceStack.Sent sent : source.sent()) {
                    out.append('\n').append(sent.failure() ? "failure: " : "").append(sent.message().getString());
                }
                return out.toString();
            }
        }
    }

    /** As the game loads the chunks in view of a player: each is generated to full once the player comes near. */
    private void loadAround(ServerPlayer player) {
        ChunkPos at = player.chunkPosition();
        if (at.equals(loadedAround.put(player, at))) return;
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                player.serverLevel().getChunk(at.x + x, at.z + z, ChunkStatus.FULL);
            }
        }
    }

    /** The client leaves its level, then the server stops, unloading each of its levels. */
    public void stop() {
        if (client) post(new LevelEvent.Unload(Minecraft.getInstance().level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel each : server.getAllLevels()) post(new LevelEvent.Unload(each));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    private static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    @SuppressWarnings("unchecked")
    private static Set<ResourceKey<? extends Registry<?>>> registryKeys() throws IllegalAccessException {
        Map<String, ResourceKey<? extends Registry<?>>> declared = new java.util.LinkedHashMap<>();
        for (Field field : Registries.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                declared.put(field.getName(), (ResourceKey<? extends Registry<?>>) field.get(null));
            }
        }
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>();
        FIRST.stream().map(declared::get).filter(java.util.Objects::nonNull).forEach(keys::add);
        keys.addAll(declared.values());
        return keys;
    }

    /** The classes in the folder the mod was built into, as the host scans mods for their annotations. */
    private static List<Class<?>> modClasses() throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        Path root;
        try {
            root = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                    try {
                        classes.add(Class.forName(name.substring(0, name.length() - 6), false,
                                Main.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError e) {
                        // not loadable here: not a mod class
                    }
                }
            }
        }
        return classes;
    }

    public static void main(String[] args) throws Exception {
        int biome = List.of(args).indexOf("--biome");
        int with = List.of(args).indexOf("--with");
        Main main = start(List.of(args).contains("--client"), biome >= 0 ? args[biome + 1] : DEFAULT_BIOME,
                with >= 0 ? new String[] {args[with + 1]} : new String[0]);
        System.out.println("Bestiary Unbound started" + (main.client ? " with the client" : "")
                + (with >= 0 ? " beside " + args[with + 1] : "") + "; commands: bestiary_unbound ..., tick N, summon <id> <x> <y> <z>, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            try {
                System.out.println(main.run(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        main.stop();
    }
}
