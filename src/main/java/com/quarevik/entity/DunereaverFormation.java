/*
 * Stateless horizontal-plane geometry for placing pack members around prey, so calls may come in
 * any order. forward turns a yaw into a unit heading that the rest build on: chase lays out rows
 * behind moving prey, opening picks a free angle on a 2.8-block ring, approach walks a member
 * around that ring, and separation pushes overlapping members apart.
 */
package com.quarevik.entity;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class DunereaverFormation {
    private DunereaverFormation() {
    }

    /**
     * Yaw 0 points to +z and 90 to -x; atan2(-x, z) below turns a direction back into this yaw.
     */
    public static Vec3 forward(double yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    public static Vec3 chase(Vec3 prey, Vec3 travel, double heading, int role) {
        int row = (role + 1) / 2;
        // Odd roles go left and even roles go right of the point prey plus three times travel.
        // Roles 1 and 2 sit 3.25 back and 2.1 out, roles 3 and 4 sit 5.5 back and 2.3 out, and
        // role 0 sits 1 back.
        double lateral = role == 0 ? 0.0 : (role % 2 == 1 ? -1 : 1) * (2.1 + 0.2 * (row - 1));
        return prey.add(travel.scale(3.0)).add(forward(heading).scale(-1.0 - row * 2.25))
                .add(forward(heading - 90.0).scale(lateral));
    }

    public static float opening(Vec3 position, Vec3 prey, List<Vec3> occupied) {
        Vec3 radial = position.subtract(prey);
        float current = (float) Math.toDegrees(Math.atan2(-radial.x, radial.z));
        float best = current;
        double bestCost = Double.MAX_VALUE;
        for (int i = -4; i <= 4; i++) {
            float yaw = current + i * 22.5F;
            Vec3 candidate = prey.add(forward(yaw).scale(2.8));
            // Each 22.5-degree step away from the current angle costs 0.65, and each occupied spot
            // within 2.7 adds five times the overlap; on a tie the lower angle wins.
            double cost = Math.abs(i) * 0.65;
            for (Vec3 other : occupied) {
                double gap = candidate.subtract(other).horizontalDistance();
                cost += Math.max(0.0, 2.7 - gap) * 5.0;
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = yaw;
            }
        }
        return best;
    }

    public static Vec3 approach(Vec3 position, Vec3 prey, Vec3 goal, int role) {
        Vec3 radial = position.subtract(prey).multiply(1.0, 0.0, 1.0);
        Vec3 desired = goal.subtract(prey).multiply(1.0, 0.0, 1.0);
        double distance = radial.horizontalDistance();
        if (distance < 0.1)
            radial = forward(role * 90);
        else
            radial = radial.scale(1.0 / distance);
        if (distance < 1.7 && desired.horizontalDistance() > 2.6)
            return prey.add(radial.scale(2.8));
        double currentYaw = Math.toDegrees(Math.atan2(-radial.x, radial.z));
        double wantedYaw = Math.toDegrees(Math.atan2(-desired.x, desired.z));
        double delta = Mth.wrapDegrees(wantedYaw - currentYaw);
        if (Math.abs(delta) < 42.0)
            return goal;
        if (Math.abs(delta) > 170.0)
            delta = (role % 2 == 0 ? 1 : -1) * Math.abs(delta);
        // Moves at most 38 degrees per call, at a radius of 2.8 to 3.2, so a goal 100 degrees away
        // takes three calls.
        return prey.add(forward(currentYaw + Math.clamp(delta, -38.0, 38.0)).scale(Math.clamp(distance, 2.8, 3.2)));
    }

    public static Vec3 separation(Vec3 self, Vec3 other, int stableSide) {
        Vec3 away = self.subtract(other).multiply(1.0, 0.0, 1.0);
        double distance = away.horizontalDistance();
        if (distance >= 2.2)
            return Vec3.ZERO;
        if (distance < 0.01)
            return forward(stableSide * 90).scale(1.3);
        // The push length is 2.2 minus the gap, so members 1.2 apart get a push of 1.0.
        return away.scale((2.2 - distance) / distance);
    }
}
