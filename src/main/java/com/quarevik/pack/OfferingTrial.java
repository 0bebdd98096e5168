/*
 * Runs the offering stage of a pack quest. A player the alpha recognizes starts it near the alpha.
 * The quest is then bound to a straw feeding platter block entity the player owns. Food goes in
 * one held item at a time until the deposited count reaches the required count. The pack record
 * and per-player progress in DunereaverPactData are the shared state: every path checks them
 * against the alpha, platter and dimension, and marks the data dirty after changing it. Platters
 * are revalidated every second and unbound once the records stop matching, and legacy platter
 * entities are converted into the block form.
 */
package com.quarevik.pack;

import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverFeedingPlatterEntity;
import com.quarevik.item.DunereaverFoodItems;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Holder of static entry points only, so the constructor below is private.
 */
public final class OfferingTrial {
    private OfferingTrial() {
    }

    /**
     * Leaves everything untouched unless the hunt is complete, the alpha recognizes the player,
     * they are within 12 blocks (144 is 12 squared) with line of sight, and NightRites allows the
     * rite.
     */
    public static void begin(
            DunereaverEntity alpha,
            ServerPlayer player,
            DunereaverPactData.PackRecord pack,
            DunereaverPactData.Progress progress,
            String item,
            int count) {
        if (!validParticipants(alpha, player, pack, progress)
                || progress.stage != PackQuestState.HUNT_COMPLETE
                || !DunereaverRecognition.recognized(alpha, player)
                || alpha.distanceToSqr(player) > 144.0
                || !alpha.hasLineOfSight(player)) {
            return;
        }
        if (!NightRites.available(player.serverLevel(), player)) {
            return;
        }

        // Reserving comes before NightRites.consume so a busy pack tells the player and spends
        // nothing.
        DunereaverPactData data = DunereaverPacts.data(alpha);
        if (!data.reserve(pack, player.getUUID())) {
            DunereaverPacts.tell(player, "busy");
            return;
        }
        NightRites.consume(player.serverLevel(), player);
        // The requested count is held to 1..256, so 0 becomes 1 and 1000 becomes 256.
        progress.beginOffering(DunereaverFoodItems.normalized(item).toString(), Mth.clamp(count, 1, 256));
        // This dimension string is compared by ensureSite, placed, deposit and validate, which
        // refuse or unbind when it differs.
        pack.dimension = alpha.level().dimension().location().toString();
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;
        // The anchor stays at the alpha until bind moves it onto the platter.
        pack.anchor = alpha.blockPosition();
        OfferingEscort.begin(alpha, player, pack, progress);
        alpha.pactRoar(false);
        data.setDirty();
        describe(player, progress);
    }

    /**
     * Submitting only re-runs ensureSite: true when a platter is bound or already present.
     */
    public static boolean submit(
            DunereaverEntity alpha,
            ServerPlayer player,
            DunereaverPactData.PackRecord pack,
            DunereaverPactData.Progress progress) {
        return ensureSite(alpha, player, pack, progress);
    }

    /**
     * Returns null when no site is recorded or its chunk isn't loaded, and also when the block
     * entity at the stored position carries a different site id, as when another platter was
     * placed there.
     */
    public static @Nullable StrawFeedingPlatterBlockEntity site(ServerLevel level, DunereaverPactData.Progress progress) {
        if (progress.offeringSite == null || !level.hasChunkAt(progress.offeringPos)) {
            return null;
        }
        return level.getBlockEntity(progress.offeringPos) instanceof StrawFeedingPlatterBlockEntity platter
                && progress.offeringSite.equals(platter.siteId())
                ? platter
                : null;
    }

    /**
     * Checks the participants, the stage and the recorded dimension, and renews the reservation.
     * If no site is recorded, it binds the nearest fitting platter; otherwise it refreshes the
     * existing platter's display. The progress is normalized first, so every later step sees
     * clamped counts.
     */
    public static boolean ensureSite(
            DunereaverEntity alpha,
            ServerPlayer player,
            DunereaverPactData.PackRecord pack,
            DunereaverPactData.Progress progress) {
        if (!validParticipants(alpha, player, pack, progress)
                || !offeringStage(progress.stage)
                || !pack.dimension.equals(alpha.level().dimension().location().toString())) {
            return false;
        }
        ServerLevel level = (ServerLevel) alpha.level();
        DunereaverPactData data = DunereaverPacts.data(alpha);
        if (!data.reserve(pack, player.getUUID())) {
            return false;
        }

        normalize(progress);
        data.setDirty();
        // anyMatch stops at the first platter whose bind succeeds, so the sorted order makes the
        // nearest bindable platter win. A platter that fails bind's path or support checks is
        // skipped for the next one.
        if (progress.offeringSite == null) {
            // Bind the closest free, empty platter owned by the player
            return nearby(level, alpha.position(), 16.0).stream()
                    .filter(platter -> !platter.bound()
                            && player.getUUID().equals(platter.ownerId())
                            && platter.pantryCount() == 0)
                    .sorted(Comparator.comparingDouble(platter -> alpha.distanceToSqr(platter.center())))
                    .anyMatch(platter -> bind(alpha, player, pack, progress, platter));
        }

        // Besides the site id, the platter must still name this pack and this player before it
        // counts as the live site.
        StrawFeedingPlatterBlockEntity existing = site(level, progress);
        if (existing != null
                && pack.packId.equals(existing.packId())
                && player.getUUID().equals(existing.ownerId())) {
            existing.showOffering(progress.offeringFoods, progress.requiredCount);
            return true;
        }
        // A loaded, entity-ticking position with no matching platter means the site is gone, so it
        // is released. If the chunk is unloaded, the record is kept for a later call. Both return
        // false.
        if (level.hasChunkAt(progress.offeringPos) && level.isPositionEntityTicking(progress.offeringPos)) {
            removeSite(level, progress);
            return false;
        }
        return false;
    }

    /**
     * Tries to bind a given platter for the player's active pack, with the alpha within 16 blocks
     * of it (256 is 16 squared).
     */
    public static boolean placed(ServerPlayer player, StrawFeedingPlatterBlockEntity platter) {
        ServerLevel level = player.serverLevel();
        if (platter.getLevel() != level
                || platter.bound()
                || !player.getUUID().equals(platter.ownerId())) {
            return false;
        }
        DunereaverPactData data = DunereaverPactData.get(level);
        DunereaverPactData.PackRecord pack = data.activeFor(player.getUUID());
        DunereaverPactData.Progress progress = pack == null ? null : pack.progress.get(player.getUUID());
        if (pack == null
                || progress == null
                || !offeringStage(progress.stage)
                || !pack.dimension.equals(level.dimension().location().toString())
                || !(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha)
                || !validParticipants(alpha, player, pack, progress)
                || !DunereaverRecognition.recognized(alpha, player)
                || alpha.distanceToSqr(platter.center()) > 256.0) {
            return false;
        }
        // An existing site is checked first. If its loaded position no longer holds the platter,
        // ensureSite clears the record and this new platter can be bound. Otherwise the null check
        // below refuses.
        if (progress.offeringSite != null) {
            ensureSite(alpha, player, pack, progress);
        }
        return progress.offeringSite == null && bind(alpha, player, pack, progress, platter);
    }

    /**
     * Binds only an unbound, empty, unremoved platter owned by the player. The player must be
     * within 24 blocks (576 is 24 squared) and the alpha within 16, on ground TrialGround accepts.
     */
    private static boolean bind(
            DunereaverEntity alpha,
            ServerPlayer player,
            DunereaverPactData.PackRecord pack,
            DunereaverPactData.Progress progress,
            StrawFeedingPlatterBlockEntity platter) {
        if (!(alpha.level() instanceof ServerLevel level)
                || platter.getLevel() != level
                || progress.offeringSite != null
                || platter.bound()
                || platter.pantryCount() != 0
                || platter.isRemoved()
                || !player.getUUID().equals(platter.ownerId())
                || player.distanceToSqr(platter.center()) > 576.0
                || alpha.distanceToSqr(platter.center()) > 256.0
                || !DunereaverRecognition.recognized(alpha, player)
                || !TrialGround.platterSupport(level, platter.getBlockPos())) {
            return false;
        }
        // The alpha needs a path that reaches within 1 block of the platter; an unreachable
        // platter is refused before anything is written.
        Path path = alpha.getNavigation().createPath(platter.getBlockPos(), 1);
        if (path == null || !path.canReach()) {
            return false;
        }
        // Normalizing before platter.bind hands the platter the clamped count and the padded food
        // list.
        normalize(progress);
        platter.bind(pack.packId, player.getUUID(), progress.offeringFoods, progress.requiredCount);
        progress.offeringSite = platter.siteId();
        progress.offeringPos = platter.getBlockPos();
        // The pack anchor and the escort are moved to the platter, so OfferingEscort.begin runs
        // again with the new anchor.
        pack.anchor = progress.offeringPos;
        OfferingEscort.begin(alpha, player, pack, progress);
        DunereaverPactData.get(level).setDirty();
        return true;
    }

    /**
     * Takes one held item per call and returns CONSUME. Every mismatch returns PASS, leaving the
     * interaction to other handling.
     */
    public static InteractionResult deposit(
            StrawFeedingPlatterBlockEntity platter,
            ServerPlayer player,
            InteractionHand hand) {
        if (!(platter.getLevel() instanceof ServerLevel level)
                || player.level() != level
                || !player.isAlive()
                || player.isSpectator()
                || platter.isRemoved()
                || !platter.bound()
                || !player.getUUID().equals(platter.ownerId())) {
            return InteractionResult.PASS;
        }
        DunereaverPactData data = DunereaverPactData.get(level);
        DunereaverPactData.PackRecord pack = data.find(platter.packId());
        if (pack == null
                || pack.ownerId != null
                || !(player.getUUID().equals(pack.activePlayer))
                || !pack.dimension.equals(level.dimension().location().toString())) {
            return InteractionResult.PASS;
        }
        DunereaverPactData.Progress progress = pack.progress.get(player.getUUID());
        if (progress == null
                || progress.stage != PackQuestState.OFFERING_STARTED
                || !platter.siteId().equals(progress.offeringSite)) {
            return InteractionResult.PASS;
        }
        // The alpha must be loaded in an entity-ticking position, so deposits stop while it is out
        // of range or unloaded.
        if (!(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha)
                || !alpha.isAlive()
                || !level.isPositionEntityTicking(alpha.blockPosition())
                || !DunereaverRecognition.recognized(alpha, player)) {
            return InteractionResult.PASS;
        }
        normalize(progress);
        ItemStack held = player.getItemInHand(hand);
        // Deposits stop once the count is met, and only items DunereaverFoodItems accepts are
        // taken.
        if (progress.offeringDeposited >= progress.requiredCount || !DunereaverFoodItems.accepts(held)) {
            return InteractionResult.PASS;
        }
        // The actual item id is recorded, not the required item, so mixed accepted foods stay as
        // deposited.
        progress.offeringFoods.add(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
        held.shrink(1);
        progress.offeringDeposited++;
        platter.showOffering(progress.offeringFoods, progress.requiredCount);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        level.playSound(null, platter.getBlockPos(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.35F, 0.85F);
        // The equality fires once, on the deposit that reaches the count. With 3 required, the
        // third deposit moves the stage to OFFERING_COMPLETE, sets pendingWaveTicks to 80,
        // consumes the rite again and roars.
        if (progress.offeringDeposited == progress.requiredCount) {
            NightRites.consume(level, player);
            progress.stage = PackQuestState.OFFERING_COMPLETE;
            progress.pendingWaveTicks = 80;
            OfferingEscort.begin(alpha, player, pack, progress);
            alpha.pactRoar(false);
            DunereaverTrialRecords.event(player, "food_ready");
        }
        data.setDirty();
        return InteractionResult.CONSUME;
    }

    /**
     * Game time modulo 20 runs validation once every 20 ticks instead of on every tick.
     */
    public static void tickPlatter(StrawFeedingPlatterBlockEntity platter) {
        if (platter.getLevel() != null && platter.getLevel().getGameTime() % 20L == 0L) {
            validate(platter);
        }
    }

    /**
     * Unbinds when the pack is gone or owned, the owner isn't the active player, the stage is
     * outside offering or defense, the site id or dimension differs. Otherwise refreshes the
     * display from the normalized progress.
     */
    public static void validate(StrawFeedingPlatterBlockEntity platter) {
        if (!(platter.getLevel() instanceof ServerLevel level) || !platter.bound()) {
            return;
        }
        DunereaverPactData.PackRecord pack = DunereaverPactData.get(level).find(platter.packId());
        UUID owner = platter.ownerId();
        DunereaverPactData.Progress progress = pack == null || owner == null ? null : pack.progress.get(owner);
        // DEFENSE_STARTED is accepted here through foodStage, so the platter stays bound past the
        // offering into the defense stage.
        if (progress == null
                || pack.ownerId != null
                || !owner.equals(pack.activePlayer)
                || !foodStage(progress.stage)
                || !platter.siteId().equals(progress.offeringSite)
                || !pack.dimension.equals(level.dimension().location().toString())) {
            platter.unbind();
            return;
        }
        normalize(progress);
        platter.showOffering(progress.offeringFoods, progress.requiredCount);
    }

    /**
     * Clears the progress record only when it still points at this platter's site id, and leaves
     * the platter itself alone. BlockPos.ZERO marks the absence of a site.
     */
    public static void siteRemoved(ServerLevel level, StrawFeedingPlatterBlockEntity platter) {
        DunereaverPactData.PackRecord pack = platter.packId() == null
                ? null
                : DunereaverPactData.get(level).find(platter.packId());
        DunereaverPactData.Progress progress = pack == null || platter.ownerId() == null
                ? null
                : pack.progress.get(platter.ownerId());
        if (progress != null && platter.siteId().equals(progress.offeringSite)) {
            progress.offeringSite = null;
            progress.offeringPos = BlockPos.ZERO;
            DunereaverPactData.get(level).setDirty();
        }
    }

    /**
     * Progress stores a position but no dimension, so every level is searched. site only returns a
     * platter whose id matches, so blocks at the same position in other levels are left bound.
     */
    public static void releaseSite(ServerLevel context, DunereaverPactData.Progress progress) {
        for (ServerLevel level : context.getServer().getAllLevels()) {
            StrawFeedingPlatterBlockEntity platter = site(level, progress);
            if (platter != null) {
                platter.unbind();
            }
        }
        progress.offeringSite = null;
        progress.offeringPos = BlockPos.ZERO;
        DunereaverPactData.get(context).setDirty();
    }

    /**
     * Kept as a second name for releaseSite, with the same behaviour.
     */
    public static void removeSite(ServerLevel context, DunereaverPactData.Progress progress) {
        releaseSite(context, progress);
    }

    /**
     * Replaces a legacy platter entity with the block, facing from its yaw, only while its
     * position is entity-ticking. The entity is discarded whether or not placement worked.
     */
    public static void convertLegacy(DunereaverFeedingPlatterEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved()) {
            return;
        }
        BlockPos pos = entity.blockPosition();
        if (!level.isPositionEntityTicking(pos)) {
            return;
        }
        BlockState state = ModBlocks.STRAW_FEEDING_PLATTER.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.fromYRot(entity.getYRot()));
        // Placement needs a replaceable block that the platter can survive on. The short-circuit
        // means setBlock is only tried when both hold.
        boolean placed = level.getBlockState(pos).canBeReplaced()
                && state.canSurvive(level, pos)
                && level.setBlock(pos, state, Block.UPDATE_ALL);
        ArrayList<String> foods = new ArrayList<>();
        for (ResourceLocation food : entity.getFoodItems()) {
            foods.add(food.toString());
        }
        // On success the block entity takes over the entity's id, owner, pack, foods and required
        // count.
        if (placed && level.getBlockEntity(pos) instanceof StrawFeedingPlatterBlockEntity platter) {
            platter.adoptLegacy(entity.getUUID(), entity.getOwnerId(), entity.getPackId(), foods, entity.getRequired());
        } else {
            // Could not place the block: drop the item and detach the old site
            entity.spawnAtLocation(ModItems.STRAW_FEEDING_PLATTER.get());
            UUID packId = entity.getPackId();
            UUID owner = entity.getOwnerId();
            DunereaverPactData.PackRecord pack = packId == null ? null : DunereaverPactData.get(level).find(packId);
            DunereaverPactData.Progress progress = pack == null || owner == null
                    ? null
                    : pack.progress.get(owner);
            // The legacy entity's UUID is compared with offeringSite, so the progress is detached
            // only when that entity was the recorded site.
            if (progress != null && entity.getUUID().equals(progress.offeringSite)) {
                progress.offeringSite = null;
                progress.offeringPos = BlockPos.ZERO;
                DunereaverPactData.get(level).setDirty();
            }
        }
        entity.discard();
    }

    /**
     * Converts the search square to chunk coordinates with >>4 (16 blocks per chunk). For center x
     * 5 and radius 16: floor(-11)>>4 is -1 and floor(21)>>4 is 1, so chunks -1 to 1 are scanned.
     */
    public static List<StrawFeedingPlatterBlockEntity> nearby(ServerLevel level, Vec3 center, double radius) {
        ArrayList<StrawFeedingPlatterBlockEntity> result = new ArrayList<>();
        // Chunk coordinates covering the search square; only already loaded chunks are scanned
        int minX = Mth.floor(center.x - radius) >> 4;
        int maxX = Mth.floor(center.x + radius) >> 4;
        int minZ = Mth.floor(center.z - radius) >> 4;
        int maxZ = Mth.floor(center.z + radius) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // getChunkNow yields null for chunks that aren't loaded, so the search never loads
                // chunks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof StrawFeedingPlatterBlockEntity platter
                            && !platter.isRemoved()
                            && platter.center().distanceToSqr(center) <= radius * radius) {
                        result.add(platter);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends a fixed message key; the progress argument is not read.
     */
    public static void describe(ServerPlayer player, DunereaverPactData.Progress progress) {
        DunereaverPacts.tell(player, "offering_request");
    }

    /**
     * A null activePlayer passes, so a pack nobody has reserved yet is accepted. The progress must
     * be the same object the pack stores for this player, not just an equal one.
     */
    private static boolean validParticipants(
            DunereaverEntity alpha,
            ServerPlayer player,
            DunereaverPactData.PackRecord pack,
            DunereaverPactData.Progress progress) {
        return alpha.level() instanceof ServerLevel
                && alpha.isAlpha()
                && alpha.isAlive()
                && !alpha.isRemoved()
                && player.level() == alpha.level()
                && player.isAlive()
                && !player.isSpectator()
                && pack != null
                && pack.ownerId == null
                && pack.alphaId.equals(alpha.getUUID())
                && progress != null
                && progress == pack.progress.get(player.getUUID())
                && (pack.activePlayer == null || player.getUUID().equals(pack.activePlayer));
    }

    /**
     * Both offering states count: binding and refreshing continue after the count is met.
     */
    private static boolean offeringStage(PackQuestState stage) {
        return stage == PackQuestState.OFFERING_STARTED || stage == PackQuestState.OFFERING_COMPLETE;
    }

    private static boolean foodStage(PackQuestState stage) {
        return offeringStage(stage) || stage == PackQuestState.DEFENSE_STARTED;
    }

    /**
     * Repairs stored progress before it is used. The required item is normalized and the count
     * clamped to 1..256. The deposited count is forced to the full count at OFFERING_COMPLETE,
     * otherwise clamped to 0..required. With 4 required and 6 stored while started, deposited
     * becomes 4.
     */
    private static void normalize(DunereaverPactData.Progress progress) {
        progress.requiredItem = DunereaverFoodItems.normalized(progress.requiredItem).toString();
        progress.requiredCount = Mth.clamp(progress.requiredCount, 1, 256);
        progress.offeringDeposited = progress.stage == PackQuestState.OFFERING_COMPLETE
                ? progress.requiredCount
                : Mth.clamp(progress.offeringDeposited, 0, progress.requiredCount);
        // The copy is built before clear, since clearing first would empty the list copy reads
        // from.
        List<String> foods = DunereaverFoodItems.copy(progress.offeringFoods, progress.offeringDeposited);
        progress.offeringFoods.clear();
        progress.offeringFoods.addAll(foods);
        // Pad missing entries with the required item so the list matches the deposited count
        while (progress.offeringFoods.size() < progress.offeringDeposited) {
            progress.offeringFoods.add(progress.requiredItem);
        }
    }
}
