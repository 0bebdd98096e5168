// Stand-in for Minecraft's Holder: only the members this mod calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public interface Holder<T> {
    T value();

    /** In the tag when the tag's files, read as the game reads them, name this holder's id. */
    default boolean is(TagKey<T> tag) {
        return unwrapKey().filter(key -> key.registry().equals(tag.registry().location()))
                .map(key -> TagLoader.contains(tag, key.location())).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().filter(key::equals).isPresent();
    }

    default boolean is(Holder<T> other) {
        return other != null && value() == other.value();
    }

    /**
     * Always empty here, even for a registered entry; Minecraft streams the tags bound to a
     * reference.
     */
    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default Either<ResourceKey<T>, T> unwrap() {
        return unwrapKey().<Either<ResourceKey<T>, T>>map(Either::left).orElseGet(() -> Either.right(value()));
    }

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default Kind kind() {
        return Kind.DIRECT;
    }

    /**
     * True for every owner here; Minecraft allows a reference only where its own owner can
     * serialize.
     */
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return true;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    enum Kind {
        REFERENCE,
        DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value " + key);
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Kind kind() {
            return Kind.REFERENCE;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
