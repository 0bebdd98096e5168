// Stand-in for Minecraft's StructureTemplateManager: templates by id, read from data/<ns>/structure/<path>.nbt files.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    /** The template kept for {@code id}, else the one its file on the class path holds (compressed NBT). */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(templates.computeIfAbsent(id, StructureTemplateManager::load));
    }

    /** As {@link #get}, with an empty template kept for an id that has no file. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        return get(id).orElseGet(() -> templates.computeIfAbsent(id, ignored -> new StructureTemplate(new Vec3i(0, 0, 0))));
    }

    public Stream<ResourceLocation> listTemplates() {
        return templates.keySet().stream();
    }

    private static StructureTemplate load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : StructureTemplate.read(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read template " + path, e);
        }
    }
}
