/*
 * Registers the drone sound events as static constants in the game's sound event registry. Each
 * one is keyed by the mod namespace plus a path. All registration runs in this class's static
 * initializer, so the first touch of the class registers every constant at once.
 */
package com.drabetia.skydrones.sound;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    public static final SoundEvent DRONE_AMBIENT = register("drone_ambient");
    public static final SoundEvent DRONE_FLYING_HUM = register("drone_flying_hum");
    public static final SoundEvent DRONE_GROUND_HUM = register("drone_ground_hum");
    public static final SoundEvent DRONE_ACQUIRE = register("drone_acquire");
    public static final SoundEvent DRONE_CHARGE = register("drone_charge");
    public static final SoundEvent DRONE_LOCK = register("drone_lock");
    public static final SoundEvent DRONE_FIRE = register("drone_fire");
    public static final SoundEvent DRONE_DISENGAGE = register("drone_disengage");
    public static final SoundEvent DRONE_HURT = register("drone_hurt");
    public static final SoundEvent DRONE_DEATH = register("drone_death");
    public static final SoundEvent DRONE_SCAN = register("drone_scan");

    private ModSounds() {
    }

    /**
     * The body is empty on purpose: calling it forces the class to load, which runs the field
     * initializers above and performs the registrations at a point the caller picks.
     */
    public static void initialize() {
    }

    /**
     * The same identifier serves as both the registry key and the event's own location, so each
     * path must be unique or registration will collide.
     */
    private static SoundEvent register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
