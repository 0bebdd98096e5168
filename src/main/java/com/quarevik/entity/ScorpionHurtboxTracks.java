/*
 * Turns a scorpion action's contact tracks, sampled at a time in seconds, into one axis-aligned
 * box per contact family. The boxes are rotated by the body yaw and scaled to render size. Each
 * family's box is the union of its segments' boxes, and sampleBeam then widens the tail box toward
 * the beam emitter.
 */
package com.quarevik.entity;

import com.quarevik.combat.ScorpionContactTracks;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Body-part hurtboxes sampled from the contact tracks, relative to the scorpion's position. */
public final class ScorpionHurtboxTracks {
    /** One part per contact family, in {@link ScorpionContactTracks.Contact} order. */
    public static final List<String> PART_NAMES = List.of("right_claw", "left_claw", "tail", "body");

    private static final double RENDER_SCALE = CrystalScorpionEntity.RENDER_SCALE;
    private static final double NEEDLE_HALF_SIZE = 0.5D;

    private ScorpionHurtboxTracks() {}

    public static AABB[] sample(ScorpionAnim action, double seconds, float yBodyRot) {
        ScorpionContactTracks.Track track = ScorpionContactTracks.track(action.id());
        double yaw = Math.toRadians(yBodyRot);
        ScorpionContactTracks.Contact[] contacts = ScorpionContactTracks.Contact.values();
        // Indexed by contact ordinal; a family with no segments at that time keeps a null entry.
        AABB[] boxes = new AABB[contacts.length];
        for (ScorpionContactTracks.Contact contact : contacts) {
            ScorpionContactTracks.ContactSample local = track.contact(contact, seconds);
            AABB box = null;
            for (ScorpionContactTracks.Segment segment
                    : ScorpionContactTracks.worldContact(local, yaw, RENDER_SCALE).segments()) {
                // Radii are diameters in model units.
                AABB part = new AABB(vec(segment.start()), vec(segment.end()))
                        .inflate(segment.radiusModelUnits() * 0.5D);
                // Grows the family box to enclose every segment, so one box covers the whole part.
                box = box == null ? part : box.minmax(part);
            }
            boxes[contact.ordinal()] = box;
        }
        return boxes;
    }

    /** Like {@link #sample}, with the tail reaching the beam emitter while the beam is posed. */
    public static AABB[] sampleBeam(ScorpionAnim action, double seconds, float yBodyRot, Vec3 originOffset,
                                    float beamYaw, float beamPitch) {
        AABB[] boxes = sample(action, seconds, yBodyRot);
        int tail = ScorpionContactTracks.Contact.TAIL.ordinal();
        // A point half a block behind the emitter along the beam's facing, reversed by the
        // negative scale.
        Vec3 behind = Vec3.directionFromRotation(beamPitch, beamYaw).scale(-NEEDLE_HALF_SIZE);
        // The box from the emitter back to that point is padded by half a block on every side and
        // merged into the tail box.
        boxes[tail] = boxes[tail].minmax(new AABB(originOffset, originOffset.add(behind)).inflate(NEEDLE_HALF_SIZE));
        return boxes;
    }

    private static Vec3 vec(ScorpionContactTracks.Vec3 point) {
        return new Vec3(point.x(), point.y(), point.z());
    }
}
