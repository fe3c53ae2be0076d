// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with health, attributes (from FabricDefaultAttributeRegistry, required) and equipment.
 * Damage is plain: no armour, no invulnerability ticks. A dead non-player is discarded; a dead
 * player stays in the level (isAlive() false).
 */
public abstract class LivingEntity extends Entity {
	private final AttributeSupplier attributes;
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private float health;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		AttributeSupplier supplier = FabricDefaultAttributeRegistry.get(type);
		if (supplier == null) {
			throw new IllegalStateException("No default attributes registered for " + type);
		}
		this.attributes = supplier;
		this.health = this.getMaxHealth();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	public void tick() {
		super.tick();
		if (this.health <= 0.0F && !this.isRemoved() && !(this instanceof Player)) {
			this.discard();
		}
	}

	public float getMaxHealth() {
		return (float) this.attributes.getValue(Attributes.MAX_HEALTH);
	}

	public float getHealth() {
		return this.health;
	}

	/** Clamped to 0..max health. */
	public void setHealth(float health) {
		this.health = Math.max(0.0F, Math.min(this.getMaxHealth(), health));
	}

	@Override
	public boolean isAlive() {
		return !this.isRemoved() && this.health > 0.0F;
	}

	/**
	 * Subtracts the amount, reports it to the level's listeners, and plays the hurt sound, or at
	 * health 0 the death sound, after which a non-player is discarded. False if already dead or
	 * amount <= 0.
	 */
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (!this.isAlive() || amount <= 0.0F) {
			return false;
		}
		this.health = Math.max(0.0F, this.health - amount);
		for (ServerLevel.Listener listener : level.listeners()) {
			listener.damaged(this, source, amount, this.health);
		}
		if (this.health > 0.0F) {
			SoundEvent hurt = this.getHurtSound(source);
			if (hurt != null) {
				this.playSound(hurt, 1.0F, 1.0F);
			}
		} else {
			SoundEvent death = this.getDeathSound();
			if (death != null) {
				this.playSound(death, 1.0F, 1.0F);
			}
			if (!(this instanceof Player)) {
				this.discard();
			}
		}
		return true;
	}

	protected SoundEvent getHurtSound(DamageSource source) {
		return null;
	}

	protected SoundEvent getDeathSound() {
		return null;
	}

	/** A block ray (colliders, no fluids) from this entity's eyes to the target's eyes is clear. */
	public boolean hasLineOfSight(Entity target) {
		if (target.level() != this.level() || !(this.level() instanceof ServerLevel level)) {
			return false;
		}
		Vec3 from = new Vec3(this.getX(), this.getEyeY(), this.getZ());
		Vec3 to = new Vec3(target.getX(), target.getEyeY(), target.getZ());
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation().equals(to);
	}

	/** Never null: an empty slot holds a stack of Items.AIR. */
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		ItemStack stack = this.equipment.get(slot);
		return stack != null ? stack : new ItemStack(Items.AIR);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		if (stack == null) {
			this.equipment.remove(slot);
		} else {
			this.equipment.put(slot, stack);
		}
	}

	public ItemStack getMainHandItem() {
		return this.getItemBySlot(EquipmentSlot.MAINHAND);
	}

	public ItemStack getOffhandItem() {
		return this.getItemBySlot(EquipmentSlot.OFFHAND);
	}
}
