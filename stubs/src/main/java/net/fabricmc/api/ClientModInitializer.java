// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.api;

/** The client entrypoint named in fabric.mod.json. */
public interface ClientModInitializer {
	void onInitializeClient();
}
