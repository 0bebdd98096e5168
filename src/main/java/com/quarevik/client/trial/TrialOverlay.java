/*
 * Draws the client-side trial HUD and plays its sounds from trial records sent by the server.
 * handle takes each TrialRecordPayload on the main thread and feeds it to one shared
 * TrialPresenter. tick advances the presenter once per unpaused client tick, passing whether the
 * player is looking at the alpha entity. render draws three layers from the presenter's state: a
 * corner tracker, a notice near the bottom, and a centred card. The static fields world,
 * heardSerial and heardAge tie these three entry points together. A change of level clears the
 * presenter so records from an old level never show, and cue plays each card beat exactly once,
 * whichever entry point reaches it first.
 */
package com.quarevik.client.trial;

import com.quarevik.QuareVik;
import com.quarevik.forge.client.gui.RenderGuiEvent;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.TrialRecordPayload;
import com.quarevik.pack.PackQuestState;
import com.quarevik.registry.DunereaverSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

public final class TrialOverlay {
    private static final ResourceLocation MARK = QuareVik.id("trial/mark");
    private static final ResourceLocation MARK_GLOW = QuareVik.id("trial/mark_glow");
    private static final ResourceLocation MARK_COMPLETE = QuareVik.id("trial/mark_complete");
    private static final ResourceLocation MARK_PENDING = QuareVik.id("trial/mark_pending");
    private static final ResourceLocation DIAMOND = QuareVik.id("trial/diamond");
    /**
     * The claw sheet is 94 by 40 pixels. Its top row holds five 13 by 27 claw cells, so cell i
     * starts at u = i * 13. The sealing swipe strip sits below them at v = 27 and is 94 wide and
     * 13 tall.
     */
    private static final ResourceLocation CLAWS = QuareVik.id("textures/gui/trial_claws_pixel.png");
    private static final int CLAW_WIDTH = 13;
    private static final int CLAW_HEIGHT = 27;
    private static final int CLAWS_WIDTH = 94;
    private static final int CLAWS_HEIGHT = 40;

    /**
     * Palette values are plain 0xRRGGBB with no alpha byte; color() or sprite() adds the opacity
     * when drawing.
     */
    private static final int BONE = 0xF2E6CF;
    private static final int SAND = 0xCDB48A;
    private static final int GOLD = 0xEBC471;
    private static final int EMBER = 0xF29A5C;
    private static final int ASH = 0xA89F92;
    private static final int DIM = 0x6B5A44;
    private static final int TEXT = 0xE9DCC4;

    /**
     * Holds all trial display state; every method here reads it, and only handle, tick and the
     * level resets change it.
     */
    private static final TrialPresenter PRESENTER = new TrialPresenter();

    /**
     * The level the presenter's state belongs to; a mismatch with the client's current level means
     * the state is stale.
     */
    private static ClientLevel world;
    /**
     * The serial of the card whose sounds cue last played; 0 after a reset so the next card counts
     * as new.
     */
    private static int heardSerial;
    /**
     * The highest card age whose beat has already played for heardSerial; -1 means not even beat 0
     * has sounded.
     */
    private static int heardAge;

    private TrialOverlay() {}

    /**
     * Runs on the main thread through enqueueWork. A record is dropped when there is no level or
     * player, the player is dead, or its dimension string differs from the current dimension's
     * resource location.
     */
    public static void handle(TrialRecordPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null || client.player == null || !client.player.isAlive()
                || !client.level.dimension().location().toString().equals(payload.dimension())) {
                return;
            }
            // Clear before accepting, so a record for the new level never merges with presenter
            // state left from the previous one.
            if (world != client.level) {
                PRESENTER.clear();
                world = client.level;
                heardSerial = 0;
            }
            // Narrations returned by accept are spoken at once, interrupting whatever the narrator
            // was saying.
            for (TrialPresenter.Narration line : PRESENTER.accept(payload)) {
                client.getNarrator().sayNow(narration(line));
            }
            // Called here as well as in tick so a card's age-0 sound plays as soon as the record
            // arrives; heardAge stops it playing twice.
            cue(client);
        });
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Resets on a level change, or when the player is missing or dead. world is updated in the
        // same step, so on a later tick with a live player this passes and ticking resumes.
        if (world != client.level || client.player == null || !client.player.isAlive()) {
            PRESENTER.clear();
            world = client.level;
            heardSerial = 0;
            return;
        }
        // While paused the presenter is not ticked, so card ages and timers stand still and cue
        // has no new beats to play.
        if (client.isPaused()) {
            return;
        }
        Entity alpha = alpha(client);
        // The look flag can only be true when the alpha entity is resolved in the level and the
        // view check passes.
        PRESENTER.tick(alpha != null && lookingAt(client, alpha));
        cue(client);
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is drawn without a snapshot, on a level other than the tracked one, behind an
        // open screen, with the GUI hidden, or in spectator mode.
        if (PRESENTER.snapshot() == null || client.level != world || client.player == null
            || client.screen != null || client.options.hideGui || client.player.isSpectator()) {
            return;
        }
        GuiGraphics gui = event.getGuiGraphics();
        // The partial tick is added to the card age below, so card animations move smoothly
        // between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Entity alpha = alpha(client);
        // Proximity to the alpha: 1 within 32 blocks, 0 at 48 or beyond, linear between. For
        // example, at 40 blocks (48 - 40) / 16 = 0.5. It is 0 when the alpha is not loaded, which
        // hides the tracker and notice but not the card.
        float near = alpha == null ? 0.0f
            : Mth.clamp((48.0f - client.player.distanceTo(alpha)) / 16.0f, 0.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (near * PRESENTER.trackerAlpha() > 0.02f && PRESENTER.objective() != null) {
            tracker(gui, client.font, near * PRESENTER.trackerAlpha());
        }
        if (PRESENTER.notice() != 0 && near > 0.02f) {
            notice(gui, client.font, near);
        }
        if (PRESENTER.card() != null) {
            card(gui, client.font, PRESENTER.card(), PRESENTER.cardAge() + partial);
        }
        // Restore the shader colour so later GUI drawing is not tinted or faded by the last sprite
        // or claw.
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }

    private static void tracker(GuiGraphics gui, Font font, float alpha) {
        TrialRecordPayload snapshot = PRESENTER.snapshot();
        PackQuestState stage = TrialCopy.stage(snapshot);
        TrialCopy.Objective objective = PRESENTER.objective();
        int done = TrialCopy.completed(stage);
        // At full alpha the panel sits at x = 6. As it fades it slides up to 10 pixels left,
        // reaching x = -4 at alpha 0.
        float slide = (1.0f - alpha) * 10.0f;
        int x = Math.round(6.0f - slide);
        int y = 6;
        String rite = Component.translatable(TrialCopy.riteKey(stage)).getString();
        String goal = Component.translatable(objective.key()).getString();
        int textX = x + 45;
        int width = Math.max(font.width(rite), font.width(goal)) + 70;
        // The panel is 110 pixels wider than the longer line of text, and 8 pixels taller when a
        // progress row is shown.
        corner(gui, width + 40, objective.required() > 0 ? 50 : 42, 0.70f * alpha);

        long time = Minecraft.getInstance().level.getGameTime();
        // Four marks spaced 9 pixels apart. Marks before index done are complete, the one at done
        // is current and glows, and later ones are pending. When done is 4, every mark is
        // complete, none glows, and the rite text turns SAND instead of GOLD.
        for (int i = 0; i < 4; i++) {
            int mx = x + 4 + i * 9;
            int my = y + 2;
            if (i == done) {
                sprite(gui, MARK, mx, my, 8, 13, 0xFFFFFF, alpha);
                // The glow breathes between 0.02 and 0.18 opacity, following game time rather than
                // render frames.
                float breathe = 0.10f + 0.08f * Mth.sin(time * 0.18f);
                sprite(gui, MARK_GLOW, mx, my, 8, 13, 0xFFFFFF, breathe * alpha);
            } else {
                sprite(gui, i < done ? MARK_COMPLETE : MARK_PENDING, mx, my, 8, 13, 0xFFFFFF, alpha);
            }
        }

        gui.drawString(font, rite, textX, y + 1,
            color(done < 4 ? GOLD : SAND, alpha), true);
        gui.drawString(font, goal, textX, y + 12, color(TEXT, alpha), true);
        if (objective.required() > 0) {
            dots(gui, font, textX, y + 25, objective, alpha);
        }
    }

    private static void dots(GuiGraphics gui, Font font, int x, int y, TrialCopy.Objective objective, float alpha) {
        // More than 16 steps would make the dot row too wide, so the count is shown as text
        // instead, e.g. "7 / 20".
        if (objective.required() > 16) {
            gui.drawString(font, objective.progress() + " / " + objective.required(),
                x, y - 1, color(SAND, alpha), true);
            return;
        }
        int pulse = PRESENTER.progressPulse();
        // Each step gets a 4-pixel dark backing square on a 6-pixel stride. A filled step covers
        // the square in colour; an empty step is inset by one pixel, leaving a 2 by 2 dim centre.
        for (int i = 0; i < objective.required(); i++) {
            int dx = x + i * 6;
            boolean filled = i < objective.progress();
            // Only the most recently filled dot flashes. Its colour is GOLD blended toward white
            // by pulse / 12: pure white at pulse 12, halfway at 6, and plain GOLD once pulse
            // reaches 0.
            boolean fresh = filled && i == objective.progress() - 1 && pulse > 0;
            int rgb = fresh ? lerp(GOLD, 0xFFFFFF, pulse / 12.0f)
                : filled ? GOLD : DIM;
            gui.fill(dx, y, dx + 4, y + 4, color(0x1A130C, alpha * 0.8f));
            gui.fill(dx + (filled ? 0 : 1), y + (filled ? 0 : 1),
                dx + (filled ? 4 : 3), y + (filled ? 4 : 3), color(rgb, alpha));
        }
    }

    private static void notice(GuiGraphics gui, Font font, float near) {
        // Age counts up from 0 when noticeTicks is 70. Opacity rises over the first 4 ticks of age
        // and falls over the last 14 remaining ticks. With noticeTicks at 7 and near at 1, alpha
        // is min(1, 0.5) = 0.5.
        int age = 70 - PRESENTER.noticeTicks();
        float alpha = near * Math.min(Math.min(1.0f, age / 4.0f), PRESENTER.noticeTicks() / 14.0f);
        if (alpha < 0.03f) {
            return;
        }
        String text = Component.translatable(TrialCopy.noticeKey(PRESENTER.notice())).getString();
        int w = font.width(text) + 12;
        int cx = gui.guiWidth() / 2;
        int y = gui.guiHeight() - 86;
        band(gui, cx, y + 4, w / 2 + 34, 11, 0.55f * alpha);
        sprite(gui, DIAMOND, cx - w / 2 - 2, y + 1, 5, 5, SAND, alpha);
        gui.drawString(font, text, cx - w / 2 + 8, y, color(SAND, alpha), true);
    }

    private static void card(GuiGraphics gui, Font font, TrialCopy.Card card, float age) {
        boolean finale = card.tone() == TrialCopy.Tone.FINALE;
        // Finale cards hold their title back for 24 ticks while the claw marks play. Both t and
        // the remaining duration are measured from the end of that lead.
        float lead = finale ? 24.0f : 0f;
        float t = age - lead;
        float duration = card.duration() - lead;
        float appear = smooth(Math.clamp(t / 10.0f, 0.0f, 1.0f));
        // Fade-out covers the last 16 ticks. For a 100-tick non-finale card, out starts falling at
        // t = 84 and reaches 0 at t = 100.
        float out = 1.0f - smooth(Math.clamp((t - (duration - 16.0f)) / 16.0f, 0.0f, 1.0f));
        float alpha = Math.min(appear, out);
        int cx = gui.guiWidth() / 2;
        int top = Math.round(gui.guiHeight() * (finale ? 0.22f : 0.19f));
        // The marks are drawn 63 pixels above top, so a top of at least 76 keeps them on screen.
        if (finale) {
            // Leave room above the card for the finale marks.
            top = Math.max(76, top);
        }
        int accent = switch (card.tone()) {
            case SUCCESS, FINALE -> GOLD;
            case WARNING -> EMBER;
            case FAILURE -> ASH;
            default -> SAND;
        };
        int titleColor = switch (card.tone()) {
            case SUCCESS, FINALE -> GOLD;
            case WARNING -> EMBER;
            case FAILURE -> ASH;
            default -> BONE;
        };
        String title = Component.translatable(card.titleKey()).getString();
        String subtitle = Component.translatable(card.subtitleKey()).getString();
        float scale = card.major() ? 2.0f : 1.5f;
        if (finale) {
            // Drawn before the alpha check and with the raw age, so the marks play during the
            // lead, while the title's alpha is still 0.
            finaleMarks(gui, cx, top - 63, age, out);
        }
        if (alpha < 0.02f) {
            return;
        }

        // Over the first 12 ticks the title's letter spacing tightens from 3.4 to 0.8, and it
        // settles 5 pixels downward into place.
        float tracking = 0.8f
            + 2.6f * (1.0f - smooth(Math.clamp(t / 12.0f, 0.0f, 1.0f)));
        float rise = 5.0f * (1.0f - smooth(Math.clamp(t / 12.0f, 0.0f, 1.0f)));
        // Measured with the final tracking and multiplied by scale, because the title is drawn
        // under a scaled pose.
        int titleWidth = Math.round(tracked(font, title, tracking) * scale);
        // The subtitle wraps at 300 pixels; each wrapped line takes 10 pixels of height.
        List<FormattedCharSequence> lines = font.split(Component.literal(subtitle), 300);
        int subtitleWidth = lines.stream().mapToInt(font::width).max().orElse(0);
        int overline = card.major() ? 12 : 0;
        int titleY = top + overline + 7;
        int subtitleY = titleY + Math.round(9.0f * scale) + 6;

        // The band height adds up the overline, the scaled title height, gaps, and the subtitle
        // lines. The band is drawn 14 pixels taller than this, starting 8 pixels above top, and
        // 150 pixels wider than the widest text.
        int bandHeight = overline + Math.round(9.0f * scale) + 14 + lines.size() * 10 + 6;
        int band = Math.max(titleWidth, subtitleWidth) + 150;
        band(gui, cx, top - 8 + (bandHeight + 14) / 2, band / 2, (bandHeight + 14) / 2, 0.5f * alpha);
        // The rules grow outward from the centre over 8 ticks and shrink back with the fade-out.
        // Each side reaches at least 60 pixels, or half the title plus 24 if that is more, and
        // minor cards use 60% of that. A 5-pixel gap on each side leaves room for the diamond.
        float reach = smooth(Math.clamp(t / 8.0f, 0.0f, 1.0f)) * out
            * (card.major() ? 1.0f : 0.6f) * Math.max(60, titleWidth / 2 + 24);
        int ruleY = top + (card.major() ? 10 : 3);
        gui.fill(Math.round(cx - reach), ruleY, cx - 5, ruleY + 1, color(accent, alpha * 0.8f));
        gui.fill(cx + 5, ruleY, Math.round(cx + reach), ruleY + 1, color(accent, alpha * 0.8f));
        sprite(gui, DIAMOND, cx - 4, ruleY - 4, 9, 9, accent, alpha);
        if (card.major()) {
            String over = Component.translatable(card.overlineKey()).getString();
            int ow = Math.round(tracked(font, over, 1.2f));
            drawTracked(gui, font, over, cx - ow / 2.0f, top - 4, color(SAND, alpha * 0.9f), 1.2f);
        }
        PoseStack pose = gui.pose();
        pose.pushPose();
        // titleWidth is already scaled, so shifting left by half of it centres the title before
        // the pose scale applies.
        pose.translate(cx - titleWidth / 2.0f, titleY + rise, 0.0f);
        pose.scale(scale, scale, 1.0f);
        drawTracked(gui, font, title, 0.0f, 0.0f, color(titleColor, alpha), tracking);
        pose.popPose();

        // The subtitle starts fading in 8 ticks after the title and reaches full opacity at t =
        // 16.
        float subAlpha = alpha * Math.clamp((t - 8.0f) / 8.0f, 0.0f, 1.0f);
        if (subAlpha > 0.02f) {
            for (int line = 0; line < lines.size(); line++) {
                int w = font.width(lines.get(line));
                gui.drawString(font, lines.get(line), cx - w / 2, subtitleY + line * 10,
                    color(0xD8C9AE, subAlpha), true);
            }
        }
    }

    /**
     * Draws the finale claw marks, each revealed top-down through a scissor
     * window, then the sealing swipe revealed from left to right.
     */
    private static void finaleMarks(GuiGraphics gui, int cx, int y, float age, float out) {
        // impact is only queried from age 24 on. The shake swings by up to twice impact pixels,
        // following a sine of the time since age 24.
        float impact = age >= 24.0f ? PactFinale.impact(age) : 0.0f;
        int shake = Math.round((float) Math.sin((age - 24.0f) * 2.8) * impact * 2.0f);
        int baseY = y + shake;
        int tall = CLAW_HEIGHT * 2;

        // Five claws drawn at double size (26 by 54), 30 pixels apart, starting 73 pixels left of
        // centre. The scissor bottom grows with carve, so each claw appears top-down; a claw whose
        // carve is zero or less is skipped.
        for (int i = 0; i < 5; i++) {
            float carve = PactFinale.carve(age, i);
            if (carve <= 0.0f) {
                continue;
            }
            int x = cx - 73 + i * 30;
            gui.enableScissor(x - 2, baseY - 3, x + 30,
                baseY + Math.round(tall * carve));
            claw(gui, x, baseY, CLAW_WIDTH * 2, tall,
                i * CLAW_WIDTH, 0, CLAW_WIDTH, CLAW_HEIGHT, out);
            gui.disableScissor();
        }

        float seal = PactFinale.seal(age);
        if (seal <= 0.0f) {
            return;
        }
        // The swipe strip is drawn at double size, 188 by 26, centred on cx. Its scissor widens
        // with seal, revealing it from left to right.
        int left = cx - CLAWS_WIDTH;
        int width = CLAWS_WIDTH * 2;
        int swipeY = baseY + 18;
        band(gui, cx, baseY + 29, 113, 34, impact * 0.18f * out);
        gui.enableScissor(left, swipeY - 4, left + Math.round(width * seal),
            swipeY + 26);
        claw(gui, left, swipeY, width, 26,
            0, CLAW_HEIGHT, CLAWS_WIDTH, 13, out);
        gui.disableScissor();

        // While the swipe is still moving, a short bone-coloured bar marks its leading edge.
        if (seal < 1.0f) {
            int tip = left + Math.round(width * seal);
            gui.fill(tip - 2, swipeY + 7, tip + 2, swipeY + 18, color(BONE, 0.85f * out));
        }
    }

    /**
     * Draws a region of the claw sheet stretched to the given size. The alpha is applied through
     * the shader colour because blit takes no colour argument.
     */
    private static void claw(GuiGraphics gui, int x, int y, int width, int height,
                             int u, int v, int sourceWidth, int sourceHeight, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.setColor(1.0f, 1.0f, 1.0f, alpha);
        gui.blit(CLAWS, x, y, width, height, u, v,
            sourceWidth, sourceHeight, CLAWS_WIDTH, CLAWS_HEIGHT);
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void cue(Minecraft client) {
        TrialCopy.Card card = PRESENTER.card();
        if (card == null) {
            return;
        }
        int age = PRESENTER.cardAge();
        // A new card serial restarts the beat count at -1, so the new card's beat 0 will play.
        if (PRESENTER.cardSerial() != heardSerial) {
            heardSerial = PRESENTER.cardSerial();
            heardAge = -1;
        }
        // Every age not yet heard is played in order. If both handle and tick reach the same age,
        // or the age jumps several ticks, each beat still sounds exactly once.
        for (int beat = heardAge + 1; beat <= age; beat++) {
            beat(client, card, beat);
        }
        // Kept with max so a smaller age for the same card never replays beats.
        heardAge = Math.max(heardAge, age);
    }

    private static void beat(Minecraft client, TrialCopy.Card card, int age) {
        // Minor cards get only a single soft drum at age 0, whatever their tone.
        if (!card.major()) {
            if (age == 0) {
                play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.70f, 0.30f);
            }
            return;
        }
        switch (card.tone()) {
            case FINALE -> {
                // Claw strikes, each a little higher in pitch than the last.
                if (PactFinale.strikeBeat(age)) {
                    // The pitch rises by 0.007 per tick of age, so a strike at age 10 plays at
                    // 0.97.
                    play(client, DunereaverSounds.CLAW.get(), 0.9f + age * 0.007f, 0.7f);
                    play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.72f, 0.55f);
                }
                // Seal: anvil, drum and sweep together.
                if (age == 24) {
                    play(client, SoundEvents.ANVIL_LAND, 0.55f, 0.50f);
                    play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 1.0f);
                    play(client, SoundEvents.PLAYER_ATTACK_SWEEP, 0.65f, 1.0f);
                }
                if (age == 30) {
                    play(client, SoundEvents.NOTE_BLOCK_BELL.value(), 0.85f, 0.6f);
                }
            }
            case SUCCESS -> {
                if (age == 0) {
                    play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.70f, 0.45f);
                }
                if (age == 4) {
                    play(client, SoundEvents.NOTE_BLOCK_BELL.value(), 0.60f, 0.35f);
                }
            }
            case WARNING -> {
                // Three drum beats, falling in pitch.
                if (age == 0 || age == 3 || age == 6) {
                    // Pitches 0.50, 0.47 and 0.44 for ages 0, 3 and 6.
                    play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f - age * 0.01f, 0.55f);
                }
            }
            case FAILURE -> {
                if (age == 0) {
                    play(client, SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.50f);
                }
            }
            case RITE -> {
                // Two measured drum strikes.
                if (age == 0) {
                    play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.60f, 0.50f);
                }
                if (age == 5) {
                    play(client, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.45f);
                }
            }
            default -> {
            }
        }
    }

    private static void play(Minecraft client, SoundEvent sound, float pitch, float volume) {
        // forUI takes pitch before volume, and the sound is not positioned in the world.
        client.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private static Entity alpha(Minecraft client) {
        TrialRecordPayload snapshot = PRESENTER.snapshot();
        if (snapshot == null || client.level == null) {
            return null;
        }
        // Resolved by network id, then confirmed by UUID, so a different entity holding the same
        // numeric id is ignored.
        Entity entity = client.level.getEntity(snapshot.alphaEntityId());
        return entity != null && entity.getUUID().equals(snapshot.packId()) ? entity : null;
    }

    private static boolean lookingAt(Minecraft client, Entity alpha) {
        LocalPlayer player = client.player;
        Vec3 eye = player.getEyePosition();
        Vec3 target = alpha.getBoundingBox().getCenter();
        Vec3 to = target.subtract(eye);
        double distance = to.length();
        // Beyond 32 blocks the player never counts as looking. Closer than 0.5 blocks they always
        // do, which also avoids dividing by a near-zero distance below.
        if (distance > 32.0 || distance < 0.5) {
            return distance < 0.5;
        }
        // The view cone is at least 8 degrees, and wider for large, close targets. For a target
        // 0.6 wide at distance 2, atan2(0.36, 2) gives about 10.2 degrees.
        double allowed = Math.max(Math.toRadians(8.0),
            Math.atan2(Math.max(0.3, alpha.getBbWidth() * 0.6), distance));
        if (player.getViewVector(1.0f).dot(to.scale(1.0 / distance)) < Math.cos(allowed)) {
            return false;
        }
        // The look counts only if a ray from the eye to the target's centre hits no block
        // collider; fluids are ignored.
        return client.level.clip(new ClipContext(eye, target,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    private static Component narration(TrialPresenter.Narration line) {
        // With exactly three arguments and a String first, that first argument is a translation
        // key. It is translated, and the other two are passed as they are.
        if (line.args().length == 3 && line.args()[0] instanceof String key) {
            return Component.translatable(line.key(),
                Component.translatable(key), line.args()[1], line.args()[2]);
        }
        return Component.translatable(line.key(), line.args());
    }

    private static void sprite(GuiGraphics gui, ResourceLocation sprite, int x, int y, int w, int h,
                               int rgb, float alpha) {
        // Skips sprites that would be invisible. The colour is unpacked into shader tint channels,
        // and alpha is capped at 1.
        if (alpha < 0.01f) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.setColor(((rgb >> 16) & 255) / 255.0f, ((rgb >> 8) & 255) / 255.0f,
            (rgb & 255) / 255.0f, Math.min(1.0f, alpha));
        gui.blitSprite(sprite, x, y, w, h);
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** Horizontal dissolve band: wide centre, feathered edges. */
    private static void band(GuiGraphics gui, int cx, int cy, int halfWidth, int halfHeight, float alpha) {
        // Forty vertical slices across the band, each opaque in proportion to cos^0.7 of its
        // position, so the centre is full and the ends fade to 0. The top and bottom fade zones
        // are 40% of halfHeight, at least 2 pixels; a halfHeight of 11 gives 4.
        final int slices = 40;
        final int fade = Math.max(2, halfHeight * 2 / 5);
        for (int i = 0; i < slices; i++) {
            float u = (i + 0.5f) / slices * 2.0f - 1.0f;
            int a = argb(alpha * (float) Math.pow(Math.cos(u * Math.PI / 2.0), 0.7));
            int x0 = cx - halfWidth + Math.round(2.0f * halfWidth * i / slices);
            int x1 = cx - halfWidth + Math.round(2.0f * halfWidth * (i + 1) / slices);
            gui.fillGradient(x0, cy - halfHeight, x1, cy - halfHeight + fade, 0, a);
            gui.fill(x0, cy - halfHeight + fade, x1, cy + halfHeight - fade, a);
            gui.fillGradient(x0, cy + halfHeight - fade, x1, cy + halfHeight, a, 0);
        }
    }

    private static void corner(GuiGraphics gui, int width, int height, float alpha) {
        // Thirty-two slices starting at x = 0, getting fainter to the right by (1 - u)^1.4. Each
        // slice also fades from the top edge to transparent at the bottom.
        final int slices = 32;
        for (int i = 0; i < slices; i++) {
            float u = (i + 0.5f) / slices;
            int a = argb(alpha * (float) Math.pow(1.0f - u, 1.4));
            int x0 = Math.round(width * (float) i / slices);
            int x1 = Math.round(width * (float) (i + 1) / slices);
            gui.fillGradient(x0, 0, x1, height, a, 0);
        }
    }

    private static int argb(float alpha) {
        // Returns only an alpha byte over black RGB, clamped to the range 0 to 255.
        return Math.round(255.0f * Math.clamp(alpha, 0.0f, 1.0f)) << 24;
    }

    /** Width of text drawn one glyph at a time with extra inter-character space. */
    private static float tracked(Font font, String text, float spacing) {
        float width = 0.0f;
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += font.width(new String(Character.toChars(cp)));
            count++;
            i += Character.charCount(cp);
        }
        // Spacing is added only between glyphs, not after the last one. Two glyphs of width 5 with
        // spacing 0.8 measure 10.8.
        return width + spacing * Math.max(0, count - 1);
    }

    private static void drawTracked(GuiGraphics gui, Font font, String text,
                                    float x, float y, int color, float spacing) {
        PoseStack pose = gui.pose();
        float cursor = 0.0f;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String glyph = new String(Character.toChars(cp));
            pose.pushPose();
            // Each glyph is positioned with a pose translation so fractional x positions, which
            // drawString cannot take, still apply.
            pose.translate(x + cursor, y, 0.0f);
            gui.drawString(font, glyph, 0, 0, color, true);
            pose.popPose();
            cursor += font.width(glyph) + spacing;
            i += Character.charCount(cp);
        }
    }

    private static float smooth(float t) {
        // Smoothstep easing: 0 and 1 stay fixed, 0.5 maps to 0.5, and 0.25 maps to 0.15625.
        return t * t * (3.0f - 2.0f * t);
    }

    private static int lerp(int a, int b, float t) {
        // Each RGB channel is interpolated separately and rounded. The result has no alpha byte.
        int r = Math.round(Mth.lerp(t, a >> 16 & 255, b >> 16 & 255));
        int g = Math.round(Mth.lerp(t, a >> 8 & 255, b >> 8 & 255));
        return r << 16 | g << 8 | Math.round(Mth.lerp(t, a & 255, b & 255));
    }

    private static int color(int rgb, float alpha) {
        // The alpha byte never drops below 5, since the font renderer treats an alpha byte near
        // zero as fully opaque.
        return Math.max(5, Math.round(255.0f * Math.min(1.0f, alpha))) << 24 | rgb;
    }
}
