// Stand-in for GeckoLib's AnimationProcessor: only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** The bones of the model last set active, by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    /**
     * This stub only maps bones by name; GeckoLib also saves each bone's initial snapshot while
     * registering it.
     */
    public void setActiveModel(BakedGeoModel model) {
        bones.clear();
        var open = new ArrayList<>(model.topLevelBones());
        while (!open.isEmpty()) {
            GeoBone bone = open.removeLast();
            bones.put(bone.getName(), bone);
            open.addAll(bone.getChildBones());
        }
    }

    public Map<String, GeoBone> bones() {
        return bones;
    }

    public Collection<GeoBone> getRegisteredBones() {
        return bones.values();
    }

    public GeoBone getBone(String boneName) {
        return bones.get(boneName);
    }
}
