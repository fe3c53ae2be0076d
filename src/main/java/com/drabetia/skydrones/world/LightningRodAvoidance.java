/*
 * Finds lightning rod blocks near a position and decides whether the position lies within the
 * protected radius of the nearest one. DroneSpawner calls isSpawnProtected to reject spawn spots.
 * findNearbyRod scans a disk of columns and checks blocks near the surface and near the centre's
 * height, keeping the closest match by squared distance.
 */
package com.drabetia.skydrones.world;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LightningRodAvoidance {
    /**
     * Membership is tested against every block in this list, so any of those rod blocks counts.
     */
    private static final Set<Block> LIGHTNING_RODS = Set.copyOf(Blocks.LIGHTNING_ROD.asList());
    public static final double PROTECTION_RADIUS = 30.0D;
    public static final double AVOIDANCE_START_RADIUS = 40.0D;
    public static final int SEARCH_RADIUS = 42;
    public static final int RESCAN_TICKS = 24;

    private LightningRodAvoidance() {
    }

    /**
     * Returns null when no rod is found. Ties keep the first rod found. With radius 30, about
     * 2,800 columns are scanned, eight blocks each.
     */
    public static BlockPos findNearbyRod(ServerLevel level, BlockPos center, int scanRadius) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        int radiusSq = scanRadius * scanRadius;
        int centerY = center.getY();

        for (int dx = -scanRadius; dx <= scanRadius; dx++) {
            int dxSq = dx * dx;
            for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                int horizontalDistanceSq = dxSq + dz * dz;
                if (horizontalDistanceSq > radiusSq) {
                    continue;
                }

                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Covers the heightmap height and the two blocks below it, where surface-placed
                // rods sit regardless of the centre's height.
                for (int y = surfaceY; y >= surfaceY - 2; y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!isLightningRod(level, candidate)) {
                        continue;
                    }

                    // The cast to double happens before multiplying so the vertical term cannot
                    // overflow int.
                    double distanceSq = horizontalDistanceSq + (y - centerY) * (double) (y - centerY);
                    if (distanceSq < nearestDistance) {
                        // Stores an immutable copy so the result is a fixed position.
                        nearest = candidate.immutable();
                        nearestDistance = distanceSq;
                    }
                }

                // Also checks five blocks around the centre's own height, catching rods under
                // overhangs or indoors that the surface pass misses.
                for (int y = centerY - 2; y <= centerY + 2; y++) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!isLightningRod(level, candidate)) {
                        continue;
                    }

                    double distanceSq = horizontalDistanceSq + (y - centerY) * (double) (y - centerY);
                    if (distanceSq < nearestDistance) {
                        nearest = candidate.immutable();
                        nearestDistance = distanceSq;
                    }
                }
            }
        }

        return nearest;
    }

    public static boolean isLightningRod(ServerLevel level, BlockPos pos) {
        return LIGHTNING_RODS.contains(level.getBlockState(pos).getBlock());
    }

    public static boolean isSpawnProtected(ServerLevel level, BlockPos pos) {
        BlockPos rod = findNearbyRod(level, pos, (int) PROTECTION_RADIUS);
        if (rod == null) {
            return false;
        }

        // The 0.5 offsets cancel, so this is the integer block offset. For example, a rod 20
        // blocks away horizontally and 25 vertically gives 400+625=1025, which exceeds 900, so the
        // position is not protected.
        double dx = pos.getX() + 0.5D - (rod.getX() + 0.5D);
        double dy = pos.getY() + 0.5D - (rod.getY() + 0.5D);
        double dz = pos.getZ() + 0.5D - (rod.getZ() + 0.5D);
        return dx * dx + dy * dy + dz * dz <= PROTECTION_RADIUS * PROTECTION_RADIUS;
    }
}
