/*
 * Holds one drake ice cell's ownership data (owner, token, expiry game time, snow depth found
 * before the ice) and display data for the formation it belongs to. Changing ownership or expiry
 * arms a scheduled tick on the block. DrakeIceBlock.tick then calls checkExpiry, which hands the
 * cell to DrakeIceField for recovery and re-arms the tick. Display data is saved and sent to
 * clients only when a formation id is set. GeckoLib picks the rise, idle or collapse clip from
 * game time compared with born and expiresAt.
 */
package com.quarevik.block;

import com.quarevik.entity.DrakeIceField;
import com.quarevik.registry.ModBlockEntities;

import java.util.UUID;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DrakeIceBlockEntity extends BlockEntity implements GeoBlockEntity {
   public static final int RISE_TICKS = 30;
   public static final int PRISON_CLOSE_TICKS = 10;
   /**
    * The collapse clip starts this many ticks before expiresAt.
    */
   public static final int COLLAPSE_TICKS = 12;
   /**
    * One row per animation set, indexed by kind after mapping through asset. Each row holds the
    * rise or close clip, the idle clip and the collapse clip, in that order.
    */
   private static final RawAnimation[][] LIFE = {
      life("animation.drake_ice_wall.rise", "animation.drake_ice_wall.idle", "animation.drake_ice_wall.collapse"),
      life("animation.drake_ice_pillar.rise", "animation.drake_ice_pillar.idle", "animation.drake_ice_pillar.collapse"),
      life("animation.drake_ice_prison.close", "animation.drake_ice_prison.idle", "animation.drake_ice_prison.collapse"),
      life("animation.drake_ice_rampart.rise", "animation.drake_ice_rampart.idle", "animation.drake_ice_rampart.collapse")
   };
   /**
    * A static hook that maps a kind to a LIFE row, identity by default. Results outside the table
    * are clamped in lifeState, so a bad mapping falls back to the first or last row.
    */
   public static volatile IntUnaryOperator asset = kind -> kind;

   private static RawAnimation[] life(String rise, String idle, String collapse) {
      // The rise and collapse clips hold their last frame, so the ice stays fully grown or fully
      // collapsed until the state changes. The idle clip loops.
      return new RawAnimation[] {
         RawAnimation.begin().thenPlayAndHold(rise),
         RawAnimation.begin().thenLoop(idle),
         RawAnimation.begin().thenPlayAndHold(collapse)
      };
   }
   @Nullable private UUID owner;
   @Nullable private UUID token;
   private long expiresAt;
   /**
    * Ranges from 0 to 8. It becomes -1 only when a stored value is invalid, and then scheduling
    * stops and matches always fails.
    */
   private int originalSnowLayers;
   /**
    * A value of 0 means the cell is not part of a formation. isAnchor and writeDisplay both test
    * for it.
    */
   private long formation;
   private boolean anchor;
   private int kind;
   /**
    * Only X or Z is ever stored. setFormation and loadAdditional fold every other axis into X.
    */
   private Direction.Axis axis = Direction.Axis.X;
   private float yaw;
   private long born;
   private int seed;
   private int hits;
   private int hitSides;
   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

   public DrakeIceBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlockEntities.DRAKE_ICE.get(), pos, state);
   }

   @Override
public void onLoad() {
      super.onLoad();
      // Re-arms the expiry tick each time the entity loads. For a cell without an owner or token
      // the call does nothing.
      this.scheduleExpiryCheck(1);
   }

   public void assign(UUID owner, UUID token, long expiresAt, int originalSnowLayers) {
      // The same 0 to 8 range is enforced on load and in matches.
      if (originalSnowLayers < 0 || originalSnowLayers > 8) {
         throw new IllegalArgumentException("Invalid original snow depth");
      }
      this.owner = owner;
      this.token = token;
      this.expiresAt = expiresAt;
      this.originalSnowLayers = originalSnowLayers;
      this.setChanged();
      this.scheduleExpiryCheck(1);
   }

   public void setFormation(long formation, boolean anchor, int kind, Direction.Axis axis, long born, int seed) {
      this.formation = formation;
      this.anchor = anchor;
      this.kind = kind;
      // Y, like X, is stored as X.
      this.axis = axis == Direction.Axis.Z ? Direction.Axis.Z : Direction.Axis.X;
      this.born = born;
      this.seed = seed;
      this.setChanged();
   }

   public void setYaw(float yaw) {
      // A NaN or infinite yaw is stored as 0.
      this.yaw = Float.isFinite(yaw) ? yaw : 0.0F;
      this.setChanged();
   }

   public void setHits(int hits, int sides) {
      this.hits = hits;
      this.hitSides = sides;
      this.setChanged();
   }

   public void extendExpiry(long expiresAt) {
      this.expiresAt = expiresAt;
      this.setChanged();
      this.scheduleExpiryCheck(1);
   }

   public void checkExpiry() {
      // Calls on the client do nothing.
      if (!(this.level instanceof ServerLevel server)) return;
      DrakeIceField.get(server).recoverExpiredLoadedCell(this);
      // The 20-tick floor retries an overdue cell once a second rather than every tick. The guards
      // in scheduleExpiryCheck stop re-arming once this entity is removed or is no longer the one
      // at its position.
      this.scheduleExpiryCheck(20);
   }

   private void scheduleExpiryCheck(int minimumDelay) {
      // Schedules only for a loaded, assigned, valid cell that is still the live entity under a
      // DrakeIceBlock. This keeps a stale entity from ticking a position it no longer owns.
      if (!(this.level instanceof ServerLevel server)
            || this.isRemoved()
            || this.owner == null
            || this.token == null
            || this.originalSnowLayers < 0
            || this.originalSnowLayers > 8
            || !(this.getBlockState().getBlock() instanceof DrakeIceBlock)
            || !server.hasChunkAt(this.worldPosition)
            || server.getBlockEntity(this.worldPosition) != this) return;
      long remaining;
      try {
         remaining = Math.subtractExact(this.expiresAt, server.getGameTime());
      } catch (ArithmeticException ignored) {
         // This fallback runs on overflow. For example, expiresAt = Long.MIN_VALUE at game time
         // 100 overflows, and because expiry is not ahead the result is 0, meaning overdue.
         remaining = this.expiresAt > server.getGameTime() ? Long.MAX_VALUE : 0L;
      }
      // Example: expiresAt 1000 at time 100 leaves 900 ticks, so the delay is capped at 600. At
      // time 700 the remaining 300 gives a delay of 300. An overdue cell waits the minimum delay.
      // The cap also keeps the int cast in range.
      int delay = remaining <= 0L
            ? minimumDelay
            : (int)Math.min(remaining, 600L);
      server.scheduleTick(this.worldPosition, this.getBlockState().getBlock(), delay);
   }

   /**
    * The expected owner and token must be non-null. A cell with a null owner or token never
    * matches.
    */
   public boolean matches(UUID expectedOwner, UUID expectedToken, int expectedSnowLayers) {
      return expectedSnowLayers >= 0
            && expectedSnowLayers <= 8
            && expectedSnowLayers == this.originalSnowLayers
            && expectedOwner.equals(this.owner)
            && expectedToken.equals(this.token);
   }

   @Nullable public UUID ownerId() { return this.owner; }
   @Nullable public UUID ownershipToken() { return this.token; }
   public long expiresAt() { return this.expiresAt; }
   public int originalSnowLayers() { return this.originalSnowLayers; }
   public long formationId() { return this.formation; }
   /**
    * The anchor flag counts only while the cell belongs to a formation.
    */
   public boolean isAnchor() { return this.anchor && this.formation != 0L; }
   public int kind() { return this.kind; }
   public Direction.Axis axis() { return this.axis; }
   public float yaw() { return this.yaw; }
   public long born() { return this.born; }
   public int seed() { return this.seed; }
   public int hits() { return this.hits; }
   public int hitSides() { return this.hitSides; }

   @Override
protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.saveAdditional(tag, registries);
      // A null owner or token is left out, and loadAdditional reads the missing key back as null.
      if (this.owner != null) tag.putUUID("Owner", this.owner);
      if (this.token != null) tag.putUUID("Token", this.token);
      tag.putLong("ExpiresAt", this.expiresAt);
      tag.putInt("OriginalSnowLayers", this.originalSnowLayers);
      writeDisplay(tag);
   }

   @Override
protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.loadAdditional(tag, registries);
      this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
      this.token = tag.hasUUID("Token") ? tag.getUUID("Token") : null;
      this.expiresAt = tag.getLong("ExpiresAt");
      // Returns 0 when the key is absent and -1 when the stored value is unusable.
      this.originalSnowLayers = readOriginalSnowLayers(tag);
      // Display keys are absent when there was no formation. They then read as zero or false,
      // giving formation 0, axis X and yaw 0, which is the same as the unsaved defaults.
      this.formation = tag.getLong("Formation");
      this.anchor = tag.getBoolean("Anchor");
      this.kind = tag.getInt("Kind");
      // The axis is encoded as 2 for Z and 0 for X.
      this.axis = tag.getInt("Axis") == 2 ? Direction.Axis.Z : Direction.Axis.X;
      this.yaw = tag.getFloat("Yaw");
      this.born = tag.getLong("Born");
      this.seed = tag.getInt("Seed");
      this.hits = tag.getInt("Hits");
      this.hitSides = tag.getInt("HitSides");
   }

   private void writeDisplay(CompoundTag tag) {
      if (this.formation == 0L) return;
      tag.putLong("Formation", this.formation);
      tag.putBoolean("Anchor", this.anchor);
      tag.putInt("Kind", this.kind);
      tag.putInt("Axis", this.axis == Direction.Axis.Z ? 2 : 0);
      if (this.yaw != 0.0F) tag.putFloat("Yaw", this.yaw);
      tag.putLong("Born", this.born);
      tag.putInt("Seed", this.seed);
      tag.putInt("Hits", this.hits);
      tag.putInt("HitSides", this.hitSides);
   }

   @Override
public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      // The client copy leaves out owner and token. Only expiry, snow depth and display data leave
      // the server, and that is all lifeState and the render box read.
      CompoundTag tag = new CompoundTag();
      tag.putLong("ExpiresAt", this.expiresAt);
      tag.putInt("OriginalSnowLayers", this.originalSnowLayers);
      writeDisplay(tag);
      return tag;
   }

   @Override
public Packet<ClientGamePacketListener> getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }


   public static int readOriginalSnowLayers(CompoundTag tag) {
      if (!tag.contains("OriginalSnowLayers")) return 0;
      // Type id 3 is the NBT int tag. A value stored under any other type, or outside 0 to 8,
      // gives -1.
      if (!tag.contains("OriginalSnowLayers", 3)) return -1;
      int layers = tag.getInt("OriginalSnowLayers");
      return layers >= 0 && layers <= 8 ? layers : -1;
   }

   @Override
public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
      // A zero transition length means clips switch without blending.
      controllers.add(new AnimationController<>(this, "life", 0, this::lifeState));
   }

   private PlayState lifeState(AnimationState<DrakeIceBlockEntity> state) {
      // Without a level, time is taken as 0.
      long now = this.level == null ? 0L : this.level.getGameTime();
      RawAnimation[] life = LIFE[Math.clamp(asset.applyAsInt(this.kind), 0, LIFE.length - 1)];
      // Collapse is tested first, so it wins even during the rise. Example: born 80 and expiresAt
      // 100 at time 90 gives 90 >= 88, so collapse plays. A wall born at 1000 rises until 1030 and
      // then idles.
      if (now >= this.expiresAt - COLLAPSE_TICKS) return state.setAndContinue(life[2]);
      if (now < this.born + riseTicks(this.kind)) return state.setAndContinue(life[0]);
      return state.setAndContinue(life[1]);
   }

   /** Тюрьма смыкается за 10 тиков; остальные формы поднимаются за 30. */
   public static int riseTicks(int kind) {
      // The raw kind is compared here, not the value mapped through asset.
      return kind == DrakeIceField.Kind.PRISON.ordinal() ? PRISON_CLOSE_TICKS : RISE_TICKS;
   }

   @Override
public AnimatableInstanceCache getAnimatableInstanceCache() {
      return this.cache;
   }

   @Override
public AABB getRenderBoundingBox() {
      // The bounds are enlarged so models that reach past the block are not culled. Prison spans x
      // -3..+4, y -1..+4, z -1..+6 from its position. Pillar spans 3 by 5 by 3 blocks. Every other
      // kind spans 9 by 6 by 9.
      BlockPos p = this.getBlockPos();
      if (this.kind() == DrakeIceField.Kind.PRISON.ordinal()) {
         return new AABB(p.getX() - 3, p.getY() - 1, p.getZ() - 1, p.getX() + 4, p.getY() + 4, p.getZ() + 6);
      }
      if (this.kind() == DrakeIceField.Kind.PILLAR.ordinal()) {
         return new AABB(p.getX() - 1, p.getY() - 1, p.getZ() - 1, p.getX() + 2, p.getY() + 4, p.getZ() + 2);
      }
      return new AABB(p.getX() - 4, p.getY() - 1, p.getZ() - 4, p.getX() + 5, p.getY() + 5, p.getZ() + 5);
   }
}
