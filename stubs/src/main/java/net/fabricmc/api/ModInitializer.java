// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.api;

/** The main entrypoint named in fabric.mod.json. */
public interface ModInitializer {
	void onInitialize();
}
