package com.quarevik.legacy.storage;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Adapts the vanilla {@link SavedData} family without carrying a {@code DataFixer} type.
 */
public abstract class LegacySavedData extends SavedData {
	/**
	 * Describes loading and construction of a saved-data object.
	 *
	 * @param <T> the concrete saved-data type
	 */
	public record Factory<T extends SavedData>(Supplier<T> constructor, Function<CompoundTag, T> loader) {
		public Factory {
			Objects.requireNonNull(constructor);
			Objects.requireNonNull(loader);
		}

		/**
		 * Accepts a data-fix argument only when it is absent, since custom saved data has no vanilla fix type.
		 */
		public Factory(Supplier<T> constructor, Function<CompoundTag, T> loader, Object absentDataFix) {
			this(constructor, loader);
			if (absentDataFix != null) {
				throw new IllegalArgumentException("Custom saved data has no vanilla DataFixType");
			}
		}
	}

	/**
	 * Gets or creates the saved data currently associated with an identifier.
	 *
	 * @param <T> the concrete saved-data type
	 * @param storage the dimension or overworld storage to query
	 * @param factory the loading logic for existing data and the constructor for new data
	 * @param id the saved-data identifier
	 * @return the existing or newly initialized saved data
	 */
	public static <T extends SavedData> T get(DimensionDataStorage storage, Factory<T> factory, String id) {
		return storage.m_164861_(factory.loader(), factory.constructor(), id);
	}
}
