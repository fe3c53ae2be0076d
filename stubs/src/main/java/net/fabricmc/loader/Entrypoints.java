// Plain stand-in for the game's mod loader: reads fabric.mod.json and runs its entrypoints; not Fabric code.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Entrypoints {
	private static boolean loaded;

	private Entrypoints() {
	}

	/** Runs the "main" entrypoint of fabric.mod.json, then the "client" one, once per process. */
	public static synchronized void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		// The game's own blocks and items are in their registries before any mod loads.
		Blocks.AIR.defaultBlockState();
		Items.AIR.asItem();
		String json;
		try (InputStream in = Entrypoints.class.getResourceAsStream("/fabric.mod.json")) {
			if (in == null) {
				throw new IllegalStateException("fabric.mod.json is not on the classpath");
			}
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		((ModInitializer) create(json, "main")).onInitialize();
		((ClientModInitializer) create(json, "client")).onInitializeClient();
	}

	private static Object create(String json, String entrypoint) {
		Matcher m = Pattern.compile("\"" + entrypoint + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
		if (!m.find()) {
			throw new IllegalStateException("No " + entrypoint + " entrypoint in fabric.mod.json");
		}
		try {
			return Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
