// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What caused a hit: a kind name, the direct entity (e.g. the arrow) and the responsible one (e.g. its shooter). */
public class DamageSource {
	private final String msgId;
	private final Entity directEntity;
	private final Entity causingEntity;

	public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
		this.msgId = msgId;
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
	}

	public String getMsgId() {
		return msgId;
	}

	/** The responsible entity, or null. */
	public Entity getEntity() {
		return causingEntity;
	}

	/** The entity that made contact, or null. */
	public Entity getDirectEntity() {
		return directEntity;
	}

	@Override
	public String toString() {
		return "DamageSource{" + msgId + ", direct=" + directEntity + ", entity=" + causingEntity + "}";
	}
}
