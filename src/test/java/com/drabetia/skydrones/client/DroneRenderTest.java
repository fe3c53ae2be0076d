/*
 * Renders one drone of each type through the dispatcher and checks its renderer class, base and
 * glow textures, render state and posing. Arrows first leave the spherical drone with one motor
 * destroyed and one damaged, so its motor mask can be seen in the render state. Each mod particle
 * type's client provider is also checked for its class and its single sprite.
 */
package com.drabetia.skydrones.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.drabetia.skydrones.TestWorld;
import com.drabetia.skydrones.entity.ModEntities;
import com.drabetia.skydrones.entity.SkyParticles;
import com.drabetia.skydrones.entity.SphericalDroneEntity;

import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher.RenderResult;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DroneRenderTest {
	/** Every part's offset, rotation and scale, in tree order. */
	private static List<Float> pose(RenderResult result) {
		// Reads nine floats per model part in getAllParts order, so two poses are equal only when
		// every part's offset, rotation and scale match.
		return ((LivingEntityRenderer<?, ?, ?>) result.renderer()).getModel().root().getAllParts()
			.flatMap(p -> Stream.of(p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale)).toList();
	}

	@Test
	void eachDroneTypeIsDrawnByItsOwnRendererTexturesAndAnimatedModel() {
		TestWorld world = new TestWorld(40);
		Map<EntityType<?>, Class<?>> renderers = Map.of(
			ModEntities.SPHERICAL_DRONE, DroneRenderer.class, ModEntities.MODEL2_DRONE, Model2DroneRenderer.class,
			ModEntities.MODEL_A_DRONE, ModelADroneRenderer.class, ModEntities.BIG_DRONE, BigDroneRenderer.class,
			ModEntities.MODEL3_DRONE, Model3DroneRenderer.class);
		// Arrows falling through the front motors of a drone facing +Z: at speed 4 the left one
		// (index 0) is destroyed, at speed 3 the right one (index 1) is damaged, which tilts the frame.
		SphericalDroneEntity shot = world.spawn(ModEntities.SPHERICAL_DRONE, 0.5D, 70.0D, 0.5D, 0.0F);
		for (int motor = 0; motor < 2; motor++) {
			Arrow arrow = new Arrow(EntityType.ARROW, world.level);
			// At yaw 0, forward is +Z and motors 0 and 1 sit 1.16 to either side in x, 1.16
			// forward in z and 0.99 up, so each arrow starts on its motor.
			arrow.setPos(motor == 0 ? 0.5D - 1.16D : 0.5D + 1.16D, 70.99D, 0.5D + 1.16D);
			arrow.setDeltaMovement(new Vec3(0.0D, motor == 0 ? -4.0D : -3.0D, 0.0D));
			world.level.addFreshEntity(arrow);
		}
		// Two bits per motor, motor n at bits 2n and 2n+1: 0b0110 is motor 0 at state 2 and motor
		// 1 at state 1, and & 0b1111 ignores motors 2 and 3.
		assertTrue(world.tickUntil(3, () -> (shot.getMotorStateMask() & 0b1111) == 0b0110), "motor 0 destroyed, 1 damaged");

		EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
		// The resource load made each particle type's provider with the one sprite its definition names.
		for (SimpleParticleType type : List.of(SkyParticles.THRUSTER_CORE, SkyParticles.THRUSTER_HOT,
				SkyParticles.PROJECTILE_HALO, SkyParticles.PROJECTILE_CORE, SkyParticles.PROJECTILE_HOT)) {
			Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			ParticleProvider<?> provider = dispatcher.particleProviders().get(type);
			// Paths starting with thruster_ expect the end rod provider and all others the flame
			// provider; either way the sprite set must list only the type's own id.
			boolean thruster = id.getPath().startsWith("thruster_");
			assertEquals(thruster ? EndRodParticle.Provider.class : FlameParticle.Provider.class, provider.getClass(), id.toString());
			assertEquals(List.of(id), (thruster ? ((EndRodParticle.Provider) provider).sprites()
				: ((FlameParticle.Provider) provider).sprites()).textures());
		}
		// Pre-incremented only for spawned drones, since the spherical one reuses shot, so the
		// other four stand at x 12.5, 25, 37.5 and 50.
		int i = 0;
		for (EntityType<?> type : List.of(ModEntities.SPHERICAL_DRONE, ModEntities.MODEL2_DRONE, ModEntities.MODEL_A_DRONE,
				ModEntities.BIG_DRONE, ModEntities.MODEL3_DRONE)) {
			Entity drone = type == ModEntities.SPHERICAL_DRONE ? shot : world.spawn(type, 12.5D * ++i, 70.0D, 0.5D, 0.0F);
			drone.setXRot(20.0F);
			// With partial tick 0.25, ageInTicks must read tickCount + 0.25, and the xRot of 20
			// set above must pass through unchanged.
			RenderResult result = dispatcher.render(drone, 0.25F);
			String name = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
			assertEquals(renderers.get(type), result.renderer().getClass(), name);
			// Built from the type's registry path: big_drone expects textures/entity/big_drone.png
			// and one glow layer, textures/entity/big_drone_glow.png.
			assertEquals(Identifier.fromNamespaceAndPath("skydrones", "textures/entity/" + name + ".png"), result.texture());
			assertEquals(List.of(Identifier.fromNamespaceAndPath("skydrones", "textures/entity/" + name + "_glow.png")), result.layerTextures());
			DroneRenderState state = (DroneRenderState) result.state();
			assertEquals(drone.tickCount + 0.25F, state.ageInTicks, name);
			assertEquals(20.0F, state.xRot, name);
			assertTrue(result.visibleCubes() > 0, name);

			// The pose follows ageInTicks, and is rebuilt rather than added to on every frame.
			List<Float> pose = pose(result);
			drone.tickCount += 37;
			assertFalse(pose.equals(pose(dispatcher.render(drone, 0.25F))), name + ": pose does not follow ageInTicks");
			// tickCount is restored before the third render, so an exact match with the first pose
			// shows the two renders in between left nothing behind in the parts.
			drone.tickCount -= 37;
			assertTrue(pose.equals(pose(dispatcher.render(drone, 0.25F))), name + ": pose builds up from frame to frame");
		}
		// Rendered again at partial tick 0, the spherical drone's state must carry the entity's
		// whole mask, with motors 0 and 1 as the arrows left them.
		DroneRenderState shotState = (DroneRenderState) dispatcher.render(shot, 0.0F).state();
		assertEquals(shot.getMotorStateMask(), shotState.motorStateMask);
		assertEquals(0b0110, shotState.motorStateMask & 0b1111);
	}
}
