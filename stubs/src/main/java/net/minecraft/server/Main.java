// Plain stand-in for the game's console: starts the mod as the game's loader does and runs a small
// world from commands on standard input. Not part of the mod and not Minecraft code.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.Entrypoints;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Reads commands from standard input, one a line, until the end of input. A stone floor at y = 63
 * covers x and z from -100 to 100, and one player stands at (0, 64, 0). Sounds, entities added or
 * removed and damage are printed as they happen; particles are counted and printed after each command.
 */
public final class Main implements ServerLevel.Listener {
	private static final int FLOOR_RADIUS = 100;
	private static final double FULL_BOW_SPEED = 3.0D;

	private final ServerLevel level = new ServerLevel();
	private final ServerPlayer player = new ServerPlayer(level);
	private final Map<String, Integer> particles = new TreeMap<>();
	private EntityRenderDispatcher dispatcher;

	/** A line that cannot be run; its message is printed and the console goes on. */
	private static final class WrongLine extends Exception {
		WrongLine(String message) {
			super(message);
		}
	}

	/**
	 * Unlike the game's server Main, which parses launch options and starts a dedicated server,
	 * this ignores args and runs console commands in the calling thread until standard input ends.
	 */
	public static void main(String[] args) throws IOException {
		Entrypoints.load();
		Main console = new Main();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				console.run(words);
			} catch (WrongLine e) {
				System.out.println("wrong line: " + e.getMessage());
			}
			console.printParticles();
		}
	}

	/**
	 * Builds the whole world before any command runs: 201 × 201 = 40401 stone blocks, since the
	 * range -100 to 100 counts both ends, where the game instead generates terrain as chunks load.
	 */
	private Main() {
		for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
			for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
				level.setBlock(new BlockPos(x, 63, z), Blocks.STONE);
			}
		}
		// The listener is registered before the player is added, so the player's "added" line is
		// printed at start-up.
		level.addListener(this);
		player.setPos(0.0D, 64.0D, 0.0D);
		level.addFreshEntity(player);
	}

	private void run(String[] w) throws WrongLine {
		switch (w[0]) {
			case "summon" -> {
				args(w, 4, "summon <entity id> <x> <y> <z>");
				EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, w[1], "entity type");
				Entity entity = type.create(level);
				entity.setPos(number(w[2]), number(w[3]), number(w[4]));
				level.addFreshEntity(entity);
			}
			case "setblock" -> {
				args(w, 4, "setblock <x> <y> <z> <block id>");
				BlockPos pos = new BlockPos(integer(w[1]), integer(w[2]), integer(w[3]));
				Block block = lookup(BuiltInRegistries.BLOCK, w[4], "block");
				System.out.println(level.setBlock(pos, block) ? "set " + BuiltInRegistries.BLOCK.getKey(block) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() : "no change");
			}
			case "tp" -> {
				args(w, 3, "tp <x> <y> <z>");
				player.setPos(number(w[1]), number(w[2]), number(w[3]));
				player.setDeltaMovement(Vec3.ZERO);
				System.out.println("player at " + at(player.position()));
			}
			case "item" -> {
				args(w, 2, "item <head|mainhand|offhand> <item id>");
				EquipmentSlot slot = switch (w[1]) {
					case "head" -> EquipmentSlot.HEAD;
					case "mainhand" -> EquipmentSlot.MAINHAND;
					case "offhand" -> EquipmentSlot.OFFHAND;
					default -> throw new WrongLine("unknown slot: " + w[1] + " (head, mainhand or offhand)");
				};
				player.setItemSlot(slot, new ItemStack(lookup(BuiltInRegistries.ITEM, w[2], "item")));
				System.out.println("player " + w[1] + ": " + player.getItemBySlot(slot));
			}
			case "crouch" -> {
				args(w, 1, "crouch <on|off>");
				if (!w[1].matches("on|off")) {
					throw new WrongLine("crouch takes on or off, not " + w[1]);
				}
				player.setCrouching(w[1].equals("on"));
				System.out.println("player crouching: " + player.isCrouching());
			}
			case "use" -> {
				args(w, 4, "use <spawn egg item id> <x> <y> <z>");
				Item item = lookup(BuiltInRegistries.ITEM, w[1], "item");
				if (!(item instanceof SpawnEggItem egg)) {
					throw new WrongLine("not a spawn egg: " + w[1]);
				}
				if (egg.useOn(level, number(w[2]), number(w[3]), number(w[4])) == null) {
					System.out.println("nothing spawned");
				}
			}
			case "shoot" -> {
				args(w, 1, "shoot <entity number>");
				Entity target = entity(w[1]);
				Arrow arrow = new Arrow(level, player);
				double middleY = (target.getBoundingBox().minY + target.getBoundingBox().maxY) / 2.0D;
				arrow.shoot(new Vec3(target.getX(), middleY, target.getZ()), FULL_BOW_SPEED);
				level.addFreshEntity(arrow);
			}
			case "attack" -> {
				args(w, 2, "attack <entity number> <amount>");
				float amount = (float) number(w[2]);
				Entity target = entity(w[1]);
				if (!(target instanceof LivingEntity living)) {
					throw new WrongLine("#" + w[1] + " cannot be hurt");
				}
				if (!living.hurtServer(level, player.damageSources().playerAttack(player), amount)) {
					System.out.println("no damage");
				}
			}
			case "tick" -> {
				args(w, 1, "tick <n>");
				int n = integer(w[1]);
				if (n < 0) {
					throw new WrongLine("tick count must not be negative: " + w[1]);
				}
				// Time advances only on this command, as fast as the loop runs, where the game's
				// server ticks on its own clock, twenty times a second.
				for (int i = 0; i < n; i++) {
					level.tick();
				}
				System.out.println("ran " + n + " ticks, game time " + level.getGameTime());
			}
			case "list" -> {
				args(w, 0, "list");
				for (Entity entity : level.getAllEntities()) {
					String health = entity instanceof LivingEntity living ? ", health " + num(living.getHealth()) : "";
					System.out.println("#" + entity.getId() + " " + typeId(entity) + " at " + at(entity.position()) + health);
				}
			}
			case "render" -> {
				args(w, 0, "render");
				render();
			}
			default -> throw new WrongLine("unknown command: " + w[0]
				+ " (summon, setblock, tp, item, crouch, use, shoot, attack, tick, list, render)");
		}
	}

	/**
	 * The game's dedicated server has no entity renderers; here client rendering runs in the same
	 * process, always at partial tick 0, and the dispatcher is created only on first use.
	 */
	private void render() {
		if (dispatcher == null) {
			dispatcher = new EntityRenderDispatcher();
		}
		int drones = 0;
		for (Entity entity : level.getAllEntities()) {
			if (EntityRendererRegistry.get(entity.getType()) == null) {
				continue;
			}
			drones++;
			EntityRenderDispatcher.RenderResult result = dispatcher.render(entity, 0.0F);
			List<String> fields = new ArrayList<>();
			result.stateFields().forEach((name, value) -> fields.add(name + "=" + (value instanceof Float || value instanceof Double ? num(((Number) value).doubleValue()) : value)));
			System.out.println("render #" + entity.getId() + " " + typeId(entity) + ": renderer " + result.renderer().getClass().getSimpleName()
				+ ", texture " + result.texture() + ", glow " + (result.layerTextures().isEmpty() ? "none" : String.join(" ", result.layerTextures().stream().map(Identifier::toString).toList()))
				+ ", state {" + String.join(", ", fields) + "}, " + result.visibleCubes() + " visible cubes");
		}
		if (drones == 0) {
			System.out.println("no drones to render");
		}
	}

	// ---- what happens in the level ----

	@Override
	public void soundPlayed(Entity source, SoundEvent sound, double x, double y, double z) {
		System.out.println("sound " + sound.location() + " at " + at(new Vec3(x, y, z)) + (source != null ? " from #" + source.getId() : ""));
	}

	@Override
	public void particlesSent(ParticleOptions type, int count) {
		// count 0 is one particle sent with a velocity
		particles.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(type.getType())), Math.max(count, 1), Integer::sum);
	}

	@Override
	public void entityAdded(Entity entity) {
		System.out.println("added #" + entity.getId() + " " + typeId(entity) + " at " + at(entity.position()));
	}

	@Override
	public void entityRemoved(Entity entity) {
		System.out.println("removed #" + entity.getId() + " " + typeId(entity) + " at " + at(entity.position()));
	}

	@Override
	public void damaged(LivingEntity victim, DamageSource source, float amount, float healthLeft) {
		Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
		System.out.println("damage #" + victim.getId() + " " + typeId(victim) + " took " + num(amount) + " (" + source.getMsgId()
			+ (by != null ? " from #" + by.getId() + " " + typeId(by) : "") + "), health left " + num(healthLeft));
	}

	private void printParticles() {
		if (!particles.isEmpty()) {
			System.out.println("particles sent: " + particles.toString().replace("=", " ").replaceAll("[{}]", ""));
			particles.clear();
		}
	}

	// ---- reading a line ----

	/** The line must have the command and exactly count words after it. */
	private static void args(String[] w, int count, String usage) throws WrongLine {
		if (w.length != count + 1) {
			throw new WrongLine((w.length < count + 1 ? "missing words" : "too many words") + ", usage: " + usage);
		}
	}

	private static <T> T lookup(Registry<T> registry, String id, String what) throws WrongLine {
		T value = registry.getValue(Identifier.parse(id));
		if (value == null) {
			throw new WrongLine("unknown " + what + ": " + id);
		}
		return value;
	}

	private Entity entity(String word) throws WrongLine {
		Entity entity = level.getEntity(integer(word));
		if (entity == null) {
			throw new WrongLine("no entity #" + word);
		}
		return entity;
	}

	/** A plain decimal such as 12, -3.5 or .25 (no exponent, NaN or infinity). */
	private static double number(String word) throws WrongLine {
		if (!word.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
			throw new WrongLine("bad number: " + word);
		}
		return Double.parseDouble(word);
	}

	private static int integer(String word) throws WrongLine {
		try {
			return Integer.parseInt(word);
		} catch (NumberFormatException e) {
			throw new WrongLine("bad whole number: " + word);
		}
	}

	// ---- printing ----

	private static String typeId(Entity entity) {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id != null ? id.toString() : entity instanceof Player ? "minecraft:player" : entity instanceof Arrow ? "minecraft:arrow" : entity.getClass().getSimpleName();
	}

	private static String at(Vec3 pos) {
		return "(" + num(pos.x) + ", " + num(pos.y) + ", " + num(pos.z) + ")";
	}

	private static String num(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
