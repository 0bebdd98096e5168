// Stand-in for Forge's CapabilityProvider: the base of objects (entities) that carry attached capabilities.
package net.minecraftforge.common.capabilities;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Nothing here saves or loads the attached providers' data, unlike Forge's CapabilityProvider,
 * which has methods that write them to NBT and read them back.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private AttachCapabilitiesEvent<B> attached;
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /// Posts AttachCapabilitiesEvent for this object; the owner calls it once it is constructed.
    protected final void gatherCapabilities() {
        attached = new AttachCapabilitiesEvent<>(baseClass, baseClass.cast(this));
        MinecraftForge.EVENT_BUS.post(attached);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (!valid || attached == null) return LazyOptional.empty();
        for (ICapabilityProvider provider : attached.getCapabilities().values()) {
            LazyOptional<T> answer = provider.getCapability(capability, side);
            if (answer.isPresent()) return answer;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        if (attached != null) attached.getListeners().forEach(Runnable::run);
    }

    public void reviveCaps() {
        valid = true;
    }

}
