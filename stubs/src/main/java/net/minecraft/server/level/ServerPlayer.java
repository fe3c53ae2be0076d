// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

/** The stand-in player: crouching and spectator mode are set directly; equipment via setItemSlot. */
public class ServerPlayer extends Player {
	private boolean crouching;
	private boolean spectator;

	public ServerPlayer(ServerLevel level) {
		super(level);
	}

	public void setCrouching(boolean crouching) {
		this.crouching = crouching;
	}

	public void setSpectator(boolean spectator) {
		this.spectator = spectator;
	}

	@Override
	public boolean isCrouching() {
		return crouching;
	}

	@Override
	public boolean isSpectator() {
		return spectator;
	}
}
