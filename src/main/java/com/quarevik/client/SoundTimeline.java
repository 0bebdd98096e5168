/*
 * Appends one tab-separated line per sound the client starts playing to a text file. Each line
 * records the sound's identity and world position, its volume, pitch and attenuation, the main
 * camera's position and yaw/pitch, and the level's game time. Recording is switched on by
 * target(), which enabled() calls as well, so the system property and the marker file are checked
 * again on every call. The writer is opened by the first onSound call and kept in a static field,
 * so the output path is fixed at that moment and later changes to the property or marker do not
 * move it.
 */
package com.quarevik.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 调试工具：把每个即将播放的声音的"实际世界坐标 + 玩家相机状态"
 * 一行一行写进一个纯文本文件（每行末尾就是换行符），方便直接打开/grep/对照时间轴。
 *
 * 格式：tab 分隔，每行一条事件，末尾换行。逐条 append + flush。每条声音都带玩家当时的
 * 相机位置和方向。
 *
 * 开关：JVM 系统属性 {@value #PROPERTY} 给路径 > 游戏目录下放一个
 * {@code bestiary-soundtimeline.on} 标记文件（写到 {@code bestiary-soundtimeline.tsv}）> 都没有就不开启。
 */
public final class SoundTimeline {

    private static final String PROPERTY = "bestiary.soundtimeline";

    /**
     * Shared append writer; it is null until the first logged sound opens it, then reused for
     * every later line.
     */
    private static Writer out;

    private SoundTimeline() {}

    /** 是否开启了时间轴录制。 */
    public static boolean enabled() {
        return target() != null;
    }

    /** 解析目标文件路径；返回 null 表示未开启。 */
    private static Path target() {
        String path = System.getProperty(PROPERTY);
        if (path != null && !path.isBlank()) {
            return Path.of(path);
        }
        Path gameDir = FMLPaths.GAMEDIR.get();
        if (Files.exists(gameDir.resolve("bestiary-soundtimeline.on"))) {
            return gameDir.resolve("bestiary-soundtimeline.tsv");
        }
        return null;
    }

    /**
     * 记一行 TSV（tab 分隔，末尾换行）。位置是声音的世界坐标，相机字段是玩家当时的
     * 相机位置和朝向。
     */
    public static void onSound(PlaySoundSourceEvent event) {
        SoundInstance sound = event.getSound();
        Sound s = sound.getSound();
        // A SoundInstance with no resolved Sound has no path or attenuation distance to log, so
        // the event is skipped.
        if (s == null) return;
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        ClientLevel level = Minecraft.getInstance().level;

        // Locale.ROOT keeps the decimal point as '.' so the columns parse the same in every
        // locale; %n ends the line with the platform separator, and the last column is -1 when no
        // level is loaded.
        String line = String.format(Locale.ROOT,
                "%d\t%s\t%s\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%s\t%d\t%b\t%.3f\t%.3f\t%.3f\t%.2f\t%.2f\t%s\t%d%n",
                System.currentTimeMillis(),
                sound.getLocation(),
                s.getPath(),
                sound.getX(),
                sound.getY(),
                sound.getZ(),
                sound.getVolume(),
                sound.getPitch(),
                sound.getAttenuation(),
                s.getAttenuationDistance(),
                sound.isRelative(),
                cam.getPosition().x,
                cam.getPosition().y,
                cam.getPosition().z,
                cam.getYRot(),
                cam.getXRot(),
                sound.getSource().getName(),
                level == null ? -1L : level.getGameTime());
        try {
            if (out == null) {
                // 首次写入时打开文件，之后一直追加
                out = Files.newBufferedWriter(target(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            out.write(line);
            // Flushing after every line lets the file be read while the game is still running.
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
