/*
 * Spawns drones periodically around each non-spectator player. On every 120th game tick, each
 * player gets an 18% roll. It then counts nearby drones of three types, tries one or two airborne
 * spherical drones, then one Model2 drone or a fallback spherical drone, and maybe one
 * ground-based ModelA drone. Each spawn picks random spots in a ring around the player and rejects
 * blocked spots or spots that LightningRodAvoidance marks as protected.
 */
package com.drabetia.skydrones.world;

import com.drabetia.skydrones.entity.ModEntities;
import com.drabetia.skydrones.entity.Model2DroneEntity;
import com.drabetia.skydrones.entity.ModelADroneEntity;
import com.drabetia.skydrones.entity.SphericalDroneEntity;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DroneSpawner {
    private static final int CHECK_INTERVAL_TICKS = 120;
    /**
     * Chance out of 100, rolled once per player per check.
     */
    private static final int SPAWN_CHANCE_PERCENT = 18;
    /**
     * Caps are counted within different box sizes per type: 72, 88 and 54 blocks around the
     * player.
     */
    private static final int MAX_NEARBY_MODEL1 = 4;
    private static final int MAX_NEARBY_MODEL2 = 1;
    private static final int MAX_NEARBY_MODEL_A = 2;
    /**
     * Random positions tried per spawn call before giving up and reporting failure.
     */
    private static final int POSITION_ATTEMPTS = 16;

    private DroneSpawner() {
    }

    public static void tick(ServerLevel level) {
        // Only runs when game time is an exact multiple of the interval; every other tick returns
        // immediately.
        if ((level.getGameTime() % CHECK_INTERVAL_TICKS) != 0L) {
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Player player : level.players()) {
            // nextInt(100) yields 0 to 99, so only 0 to 17 pass, which is 18 of 100 outcomes.
            if (player.isSpectator() || random.nextInt(100) >= SPAWN_CHANCE_PERCENT) {
                continue;
            }

            // inflate grows the box by the amount on every side, so the counted region is a box
            // rather than a sphere.
            int nearbyModel1 = level.getEntitiesOfClass(
                    SphericalDroneEntity.class,
                    player.getBoundingBox().inflate(72.0D)
            ).size();
            int nearbyModel2 = level.getEntitiesOfClass(
                    Model2DroneEntity.class,
                    player.getBoundingBox().inflate(88.0D)
            ).size();
            int nearbyModelA = level.getEntitiesOfClass(
                    ModelADroneEntity.class,
                    player.getBoundingBox().inflate(54.0D)
            ).size();

            // Picks 1 or 2 and clamps it to the remaining capacity; for example, with 3 nearby the
            // capacity is 1, giving min(2,1)=1, and with 5 nearby the result -1 is raised to 0.
            int model1First = Math.max(0, Math.min(random.nextInt(1, 3), MAX_NEARBY_MODEL1 - nearbyModel1));
            boolean trySpawnModel2 = nearbyModel2 < MAX_NEARBY_MODEL2 && random.nextInt(100) < 28;
            boolean trySpawnModelA = nearbyModelA < MAX_NEARBY_MODEL_A && random.nextInt(100) < 42;

            int spawnedModel1 = 0;
            for (int i = 0; i < model1First; i++) {
                if (spawnAtRandomAirPocket(level, player, ModEntities.SPHERICAL_DRONE, 4.5D, 13.5D)) {
                    spawnedModel1++;
                }
            }

            // A Model2 attempt takes precedence. Otherwise one more spherical spawn is tried only
            // if every earlier spherical attempt failed and the cap still has room.
            if (trySpawnModel2) {
                spawnAtRandomAirPocket(level, player, ModEntities.MODEL2_DRONE, 3.5D, 9.5D);
            } else if (spawnedModel1 == 0 && nearbyModel1 < MAX_NEARBY_MODEL1) {
                spawnAtRandomAirPocket(level, player, ModEntities.SPHERICAL_DRONE, 4.5D, 13.5D);
            }

            if (trySpawnModelA) {
                spawnAtRandomGroundPocket(level, player, ModEntities.MODEL_A_DRONE);
            }
        }
    }

    /**
     * Places the drone at a random angle, 16 to 34 blocks away horizontally, and minHeight to
     * maxHeight above the player's feet. It returns true on the first successful add. Only the
     * spherical and Model2 types are constructed; any other type exhausts the attempts and returns
     * false.
     */
    private static boolean spawnAtRandomAirPocket(ServerLevel level, Player player, EntityType<?> entityType,
                                                  double minHeight, double maxHeight) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < POSITION_ATTEMPTS; attempt++) {
            double angle = random.nextDouble(0.0D, Math.PI * 2.0D);
            double distance = random.nextDouble(16.0D, 34.0D);
            double x = player.getX() + Math.cos(angle) * distance;
            double y = player.getY() + random.nextDouble(minHeight, maxHeight);
            double z = player.getZ() + Math.sin(angle) * distance;
            BlockPos pos = BlockPos.containing(x, y, z);

            // The cheap air check runs first, so the costly rod scan only happens for positions
            // that are already clear.
            if (!isClearPocket(level, pos) || LightningRodAvoidance.isSpawnProtected(level, pos)) {
                continue;
            }

            if (entityType == ModEntities.SPHERICAL_DRONE) {
                SphericalDroneEntity drone = new SphericalDroneEntity(ModEntities.SPHERICAL_DRONE, level);
                drone.setPos(x, y, z);
                if (level.addFreshEntity(drone)) {
                    return true;
                }
            } else if (entityType == ModEntities.MODEL2_DRONE) {
                Model2DroneEntity drone = new Model2DroneEntity(ModEntities.MODEL2_DRONE, level);
                drone.setPos(x, y, z);
                if (level.addFreshEntity(drone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ground variant: 10 to 26 blocks away, with height taken from the surface heightmap (ignoring
     * leaves) at that column.
     */
    private static boolean spawnAtRandomGroundPocket(ServerLevel level, Player player, EntityType<?> entityType) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < POSITION_ATTEMPTS; attempt++) {
            double angle = random.nextDouble(0.0D, Math.PI * 2.0D);
            double distance = random.nextDouble(10.0D, 26.0D);
            double x = player.getX() + Math.cos(angle) * distance;
            double z = player.getZ() + Math.sin(angle) * distance;
            // Floor before the int cast, because casting alone truncates toward zero and would map
            // x = -3.2 to column -3 instead of -4.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x),
                    (int) Math.floor(z));

            BlockPos pos = BlockPos.containing(x, y, z);
            if (!isClearGroundPocket(level, pos) || LightningRodAvoidance.isSpawnProtected(level, pos)) {
                continue;
            }

            if (entityType == ModEntities.MODEL_A_DRONE) {
                ModelADroneEntity drone = new ModelADroneEntity(ModEntities.MODEL_A_DRONE, level);
                // Raised by 0.3 above the surface block position.
                drone.setPos(x, y + 0.3D, z);
                if (level.addFreshEntity(drone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires air at the block, directly above and below, and at the four horizontal neighbours;
     * diagonal neighbours are not checked.
     */
    private static boolean isClearPocket(ServerLevel level, BlockPos pos) {
        return level.isEmptyBlock(pos)
                && level.isEmptyBlock(pos.above())
                && level.isEmptyBlock(pos.below())
                && level.isEmptyBlock(pos.offset(1, 0, 0))
                && level.isEmptyBlock(pos.offset(-1, 0, 0))
                && level.isEmptyBlock(pos.offset(0, 0, 1))
                && level.isEmptyBlock(pos.offset(0, 0, -1));
    }

    /**
     * Needs three air blocks of headroom and a non-air block underneath, plus no fluid in the two
     * lowest blocks.
     */
    private static boolean isClearGroundPocket(ServerLevel level, BlockPos pos) {
        return level.isEmptyBlock(pos)
                && level.isEmptyBlock(pos.above())
                && level.isEmptyBlock(pos.above(2))
                && !level.isEmptyBlock(pos.below())
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }
}
