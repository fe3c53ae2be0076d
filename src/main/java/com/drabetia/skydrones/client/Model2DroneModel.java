/*
 * Builds and animates a hovering drone's entity model. createBodyLayer assembles a box mesh on a
 * 256x256 texture, mostly through static helpers that place ring, tube and tiered parts around an
 * axis. The constructor then fetches the animated parts by those same child names. On each frame
 * setupAnim reads a DroneRenderState and sets the bob, cap spin, gun mount spread, gun sway and
 * scan cone. applyMotorDamagePose then spins or collapses the four motors and adds tilt for
 * damage, and applyCrashFallPose adds a fixed lean once all four are destroyed; body rotations are
 * assigned first and added to later, so this order must hold.
 */
package com.drabetia.skydrones.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Fields hold parts fetched once in the constructor. setupAnim writes their pose each frame,
 * including explicit resets, so a value set for an earlier state doesn't linger.
 */
public final class Model2DroneModel extends EntityModel<DroneRenderState> {
	/**
	 * Sole child of the root and parent of every other part, so its y, xRot and zRot move the
	 * whole drone; they carry the hover bob plus the damage and crash tilts.
	 */
	private final ModelPart body;
	private final ModelPart topCap;
	private final ModelPart bottomCap;
	private final ModelPart upperEyeRing;
	private final ModelPart upperEyeIris;
	private final ModelPart upperEyePupil;
	private final ModelPart lowerLeftEyeRing;
	private final ModelPart lowerLeftEyeIris;
	private final ModelPart lowerLeftEyePupil;
	private final ModelPart lowerRightEyeRing;
	private final ModelPart lowerRightEyeIris;
	private final ModelPart lowerRightEyePupil;
	private final ModelPart leftMount;
	private final ModelPart rightMount;
	private final ModelPart leftRail;
	private final ModelPart rightRail;
	/**
	 * Children of the mounts, so widening a mount's x in setupAnim carries its gun outward, and
	 * the gun's own rotations apply about a pivot relative to the mount.
	 */
	private final ModelPart leftGun;
	private final ModelPart rightGun;
	private final ModelPart underside;
	private final ModelPart thrusterCore;
	private final ModelPart topModule;
	private final ModelPart flightFrame;
	/**
	 * Children of flight_frame, each with a child named "core" held in the motorCore fields.
	 * applyMotorDamagePose indexes them in FL, FR, RL, RR order, and the bit pairs of
	 * motorStateMask follow that order.
	 */
	private final ModelPart motorFL;
	private final ModelPart motorFR;
	private final ModelPart motorRL;
	private final ModelPart motorRR;
	private final ModelPart motorCoreFL;
	private final ModelPart motorCoreFR;
	private final ModelPart motorCoreRL;
	private final ModelPart motorCoreRR;
	/**
	 * Child of body, shown only while state.scanning is set.
	 */
	private final ModelPart scanCone;

	/**
	 * Each lookup path mirrors the tree built in createBodyLayer. ModelPart.getChild throws if a
	 * name is missing, so renaming a child there needs the same change here.
	 */
	public Model2DroneModel(ModelPart root) {
		super(root);
		this.body = root.getChild("body");
		this.topCap = this.body.getChild("top_cap");
		this.bottomCap = this.body.getChild("bottom_cap");
		this.upperEyeRing = this.body.getChild("upper_eye_ring");
		this.upperEyeIris = this.body.getChild("upper_eye_iris");
		this.upperEyePupil = this.body.getChild("upper_eye_pupil");
		this.lowerLeftEyeRing = this.body.getChild("lower_left_eye_ring");
		this.lowerLeftEyeIris = this.body.getChild("lower_left_eye_iris");
		this.lowerLeftEyePupil = this.body.getChild("lower_left_eye_pupil");
		this.lowerRightEyeRing = this.body.getChild("lower_right_eye_ring");
		this.lowerRightEyeIris = this.body.getChild("lower_right_eye_iris");
		this.lowerRightEyePupil = this.body.getChild("lower_right_eye_pupil");
		this.leftMount = this.body.getChild("left_mount");
		this.rightMount = this.body.getChild("right_mount");
		this.leftRail = this.body.getChild("left_rail");
		this.rightRail = this.body.getChild("right_rail");
		// Guns, underside, thruster core, motors and cores are nested, so each is fetched from its
		// own parent rather than from body.
		this.leftGun = this.leftMount.getChild("left_gun");
		this.rightGun = this.rightMount.getChild("right_gun");
		this.underside = this.bottomCap.getChild("underside");
		this.thrusterCore = this.underside.getChild("thruster_core");
		this.topModule = this.body.getChild("top_module");
		this.flightFrame = this.body.getChild("flight_frame");
		this.motorFL = this.flightFrame.getChild("motor_fl");
		this.motorFR = this.flightFrame.getChild("motor_fr");
		this.motorRL = this.flightFrame.getChild("motor_rl");
		this.motorRR = this.flightFrame.getChild("motor_rr");
		// All four motors name their child "core"; the name resolves uniquely only because each
		// lookup starts from a different motor.
		this.motorCoreFL = this.motorFL.getChild("core");
		this.motorCoreFR = this.motorFR.getChild("core");
		this.motorCoreRL = this.motorRL.getChild("core");
		this.motorCoreRR = this.motorRR.getChild("core");
		this.scanCone = this.body.getChild("scan_cone");
	}

	/**
	 * Builds the part tree once. Offsets and box coordinates are in model pixels with Y growing
	 * downward, and every texOffs indexes the 256x256 grid set on the last line.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// The resting offset of 15.9 is the same base that setupAnim bobs around, so the drone
		// hovers about its layout height.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, 15.9F, 0.0F));

		// Central 10x8x10 block plus one thin plate on each of the four sides (-X, +X, -Z, +Z),
		// each one pixel thick.
		body.addOrReplaceChild("core", CubeListBuilder.create()
			.texOffs(15, 0).addBox(-5.0F, -4.0F, -5.0F, 10.0F, 8.0F, 10.0F)
			.texOffs(55, 0).addBox(-6.0F, -3.0F, -4.0F, 1.0F, 6.0F, 8.0F)
			.texOffs(134, 0).addBox(5.0F, -3.0F, -4.0F, 1.0F, 6.0F, 8.0F)
			.texOffs(169, 2).addBox(-4.0F, -3.0F, -6.0F, 8.0F, 6.0F, 1.0F)
			.texOffs(238, 4).addBox(-4.0F, -3.0F, 5.0F, 8.0F, 6.0F, 1.0F), PartPose.ZERO);

		body.addOrReplaceChild("equator", CubeListBuilder.create()
			.texOffs(132, 24).addBox(-7.0F, -2.5F, -7.0F, 14.0F, 5.0F, 14.0F), PartPose.ZERO);

		// Front plate at Z -8 with one-pixel strips above, below and at each side. The eye sockets
		// sit one pixel further forward at Z -9.
		body.addOrReplaceChild("front_shell", CubeListBuilder.create()
			.texOffs(64, 214).addBox(-6.0F, -4.0F, -8.0F, 12.0F, 8.0F, 1.0F)
			.texOffs(92, 214).addBox(-5.0F, -5.0F, -8.0F, 10.0F, 1.0F, 1.0F)
			.texOffs(116, 214).addBox(-5.0F, 4.0F, -8.0F, 10.0F, 1.0F, 1.0F)
			.texOffs(140, 214).addBox(-7.0F, -3.0F, -8.0F, 1.0F, 6.0F, 1.0F)
			.texOffs(146, 214).addBox(6.0F, -3.0F, -8.0F, 1.0F, 6.0F, 1.0F), PartPose.ZERO);

		body.addOrReplaceChild("rear_shell", CubeListBuilder.create()
			.texOffs(128, 160).addBox(-4.7F, -3.0F, 7.05F, 9.4F, 6.0F, 1.14F), PartPose.ZERO);

		// Three eight-faced rings share texture column 120 at rows 0, 12 and 24. The upper and
		// lower rings sit 2.7 above and below the main ring's centre.
		addHullRing(body, "hull_main", 0.0F, 7.3F, 7.1F, 6.1F, 0.9F, 120, 0);
		addHullRing(body, "hull_upper", -2.7F, 3.0F, 6.1F, 4.9F, 0.78F, 120, 12);
		addLowerHull(body, "hull_lower", 2.7F, 3.0F, 6.1F, 4.9F, 0.78F, 120, 24);

		// Two stepped tiers, each a centre slab plus front and back strips that round its corners.
		// setupAnim spins this part about Y.
		body.addOrReplaceChild("top_cap", CubeListBuilder.create()
			.texOffs(0, 190).addBox(-5.5F, -5.4F, -4.5F, 11.0F, 1.0F, 9.0F)
			.texOffs(0, 202).addBox(-4.5F, -5.4F, -5.5F, 9.0F, 1.0F, 1.0F)
			.texOffs(24, 202).addBox(-4.5F, -5.4F, 4.5F, 9.0F, 1.0F, 1.0F)
			.texOffs(40, 184).addBox(-3.5F, -6.4F, -2.5F, 7.0F, 1.0F, 5.0F)
			.texOffs(0, 205).addBox(-2.5F, -6.4F, -3.5F, 5.0F, 1.0F, 1.0F)
			.texOffs(16, 205).addBox(-2.5F, -6.4F, 2.5F, 5.0F, 1.0F, 1.0F), PartPose.ZERO);

		// Kept in a variable because underside hangs from it. Its three tiers step downward and
		// narrow from 11x9 to 9x7 to 7x5.
		PartDefinition bottomCap = body.addOrReplaceChild("bottom_cap", CubeListBuilder.create()
			.texOffs(64, 168).addBox(-5.5F, 3.9F, -4.5F, 11.0F, 1.0F, 9.0F)
			.texOffs(106, 168).addBox(-4.5F, 3.9F, -5.5F, 9.0F, 1.0F, 1.0F)
			.texOffs(128, 168).addBox(-4.5F, 3.9F, 4.5F, 9.0F, 1.0F, 1.0F)
			.texOffs(150, 168).addBox(-4.5F, 4.8F, -3.5F, 9.0F, 1.0F, 7.0F)
			.texOffs(184, 168).addBox(-3.5F, 4.8F, -4.5F, 7.0F, 1.0F, 1.0F)
			.texOffs(202, 168).addBox(-3.5F, 4.8F, 3.5F, 7.0F, 1.0F, 1.0F)
			.texOffs(64, 180).addBox(-3.5F, 5.6F, -2.5F, 7.0F, 1.0F, 5.0F)
			.texOffs(90, 180).addBox(-2.5F, 5.6F, -3.5F, 5.0F, 1.0F, 1.0F)
			.texOffs(104, 180).addBox(-2.5F, 5.6F, 2.5F, 5.0F, 1.0F, 1.0F), PartPose.ZERO);

		// The four boxes frame a 5x5 opening from -2.5 to 2.5. The 4x3 upper pupil sits in it,
		// with its front at Z -9.15, slightly proud of the socket front at -9.0.
		body.addOrReplaceChild("upper_eye_socket", CubeListBuilder.create()
			.texOffs(152, 214).addBox(-3.5F, -3.5F, -9.0F, 7.0F, 1.0F, 1.0F)
			.texOffs(170, 214).addBox(-3.5F, 2.5F, -9.0F, 7.0F, 1.0F, 1.0F)
			.texOffs(188, 214).addBox(-3.5F, -2.5F, -9.0F, 1.0F, 5.0F, 1.0F)
			.texOffs(194, 214).addBox(2.5F, -2.5F, -9.0F, 1.0F, 5.0F, 1.0F), PartPose.ZERO);

		body.addOrReplaceChild("upper_eye_ring", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("upper_eye_iris", CubeListBuilder.create(), PartPose.ZERO);
		// All three pupils share texture cell 224,200.
		body.addOrReplaceChild("upper_eye_pupil", CubeListBuilder.create().texOffs(224, 200)
			.addBox(-2.0F, -1.5F, -9.15F, 4.0F, 3.0F, 0.34F), PartPose.ZERO);

		// The lower left socket leaves a single-pixel hole at X -5.5 to -4.5, Y 1.5 to 2.5, which
		// its pupil exactly fills. The right socket mirrors it at X 4.5 to 5.5.
		body.addOrReplaceChild("lower_left_eye_socket", CubeListBuilder.create()
			.texOffs(200, 214).addBox(-6.5F, 0.5F, -9.0F, 3.0F, 1.0F, 1.0F)
			.texOffs(210, 214).addBox(-6.5F, 2.5F, -9.0F, 3.0F, 1.0F, 1.0F)
			.texOffs(220, 214).addBox(-6.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F)
			.texOffs(226, 214).addBox(-4.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F), PartPose.ZERO);

		body.addOrReplaceChild("lower_left_eye_ring", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("lower_left_eye_iris", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("lower_left_eye_pupil", CubeListBuilder.create().texOffs(224, 200)
			.addBox(-5.5F, 1.5F, -9.12F, 1.0F, 1.0F, 0.3F), PartPose.ZERO);

		body.addOrReplaceChild("lower_right_eye_socket", CubeListBuilder.create()
			.texOffs(64, 224).addBox(3.5F, 0.5F, -9.0F, 3.0F, 1.0F, 1.0F)
			.texOffs(74, 224).addBox(3.5F, 2.5F, -9.0F, 3.0F, 1.0F, 1.0F)
			.texOffs(84, 224).addBox(3.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F)
			.texOffs(90, 224).addBox(5.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F), PartPose.ZERO);

		body.addOrReplaceChild("lower_right_eye_ring", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("lower_right_eye_iris", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("lower_right_eye_pupil", CubeListBuilder.create().texOffs(224, 200)
			.addBox(4.5F, 1.5F, -9.12F, 1.0F, 1.0F, 0.3F), PartPose.ZERO);

		// The rails mirror each other across X and stay fixed to body; setupAnim changes only
		// their xScale.
		body.addOrReplaceChild("left_rail", CubeListBuilder.create()
			.texOffs(0, 104).addBox(-13.8F, -0.95F, -1.35F, 7.5F, 1.9F, 2.7F)
			.texOffs(22, 104).addBox(-12.7F, -1.3F, -0.98F, 6.2F, 0.46F, 1.96F), PartPose.ZERO);

		body.addOrReplaceChild("right_rail", CubeListBuilder.create()
			.texOffs(0, 110).addBox(6.3F, -0.95F, -1.35F, 7.5F, 1.9F, 2.7F)
			.texOffs(22, 110).addBox(6.5F, -1.3F, -0.98F, 6.2F, 0.46F, 1.96F), PartPose.ZERO);

		// setupAnim widens the mount pivot at X ±7.8 by mountDrift. The box lies outward of the
		// pivot: -4.6 to 0.5 on the left and -0.5 to 4.6 on the right.
		PartDefinition leftMount = body.addOrReplaceChild("left_mount", CubeListBuilder.create()
			.texOffs(0, 84).addBox(-4.6F, -1.95F, -2.3F, 5.1F, 3.9F, 4.6F), PartPose.offset(-7.8F, -0.1F, -0.3F));

		// The gun sits a further 4.7 outward from its mount pivot. The right gun uses the same
		// arguments mirrored in X.
		addRoundedGun(leftMount, "left_gun", -4.7F, 0.0F, -0.55F, 2.32F, 6.8F, 2.58F, 0.78F, 1.14F, 5.15F, 1.42F);

		PartDefinition rightMount = body.addOrReplaceChild("right_mount", CubeListBuilder.create()
			.texOffs(24, 84).addBox(-0.5F, -1.95F, -2.3F, 5.1F, 3.9F, 4.6F), PartPose.offset(7.8F, -0.1F, -0.3F));

		addRoundedGun(rightMount, "right_gun", 4.7F, 0.0F, -0.55F, 2.32F, 6.8F, 2.58F, 0.78F, 1.14F, 5.15F, 1.42F);

		// Hangs from bottom_cap. The thruster core below it is offset 8 down, so its box spans Y
		// 7.85 to 8.85 in the underside's frame.
		PartDefinition underside = bottomCap.addOrReplaceChild("underside", CubeListBuilder.create()
			.texOffs(118, 180).addBox(-2.5F, 6.4F, -1.5F, 5.0F, 1.0F, 3.0F)
			.texOffs(136, 180).addBox(-1.5F, 6.4F, -2.5F, 3.0F, 1.0F, 1.0F)
			.texOffs(146, 180).addBox(-1.5F, 6.4F, 1.5F, 3.0F, 1.0F, 1.0F)
			.texOffs(156, 180).addBox(-1.5F, 7.2F, -1.5F, 3.0F, 1.0F, 3.0F), PartPose.ZERO);

		underside.addOrReplaceChild("thruster_core", CubeListBuilder.create()
			.texOffs(170, 180).addBox(-1.5F, -0.15F, -1.5F, 3.0F, 1.0F, 3.0F), PartPose.offset(0.0F, 8.0F, 0.0F));

		// Mast and plates spanning Y -12.4 to -6.8 above the body. The X arms, hub and motors all
		// hang from this part, so its yRot turns them together.
		PartDefinition frame = body.addOrReplaceChild("flight_frame", CubeListBuilder.create()
			.texOffs(0, 0).addBox(-1.8F, -11.5F, -1.8F, 3.6F, 4.1F, 3.6F)
			.texOffs(0, 28).addBox(-2.7F, -12.4F, -2.7F, 5.4F, 1.35F, 5.4F)
			.texOffs(16, 28).addBox(-2.4F, -7.52F, -2.4F, 4.8F, 0.72F, 4.8F), PartPose.ZERO);

		PartDefinition xArms = frame.addOrReplaceChild("x_arms", CubeListBuilder.create(), PartPose.ZERO);
		// Two 60.4-long bars at yaws of +π/4 and -π/4 cross at the hub along the two diagonals.
		// Their heights differ by 0.02.
		addRoundedBar(xArms, "bar_a", -13.22F, 0.78539816F, 60.4F, 1.36F, 1.3F, 0.32F);
		addRoundedBar(xArms, "bar_b", -13.24F, -0.78539816F, 60.4F, 1.36F, 1.3F, 0.32F);

		xArms.addOrReplaceChild("cross_hub", CubeListBuilder.create()
			.texOffs(204, 0).addBox(-2.62F, -0.64F, -1.81F, 5.25F, 1.28F, 3.62F)
			.texOffs(204, 8).addBox(-1.81F, -0.64F, -2.62F, 3.62F, 1.28F, 5.25F)
			.texOffs(228, 0).addBox(-2.08F, -0.86F, -1.46F, 4.15F, 0.22F, 2.92F)
			.texOffs(228, 7).addBox(-1.46F, -0.86F, -2.08F, 2.92F, 0.22F, 4.15F), PartPose.offset(0.0F, -13.23F, 0.0F));

		// Motors sit at (±21.4, ±21.4), a diagonal distance of about 30.26, next to each arm's
		// 30.2 half-length, so each motor caps an arm end. Front motors use core cell 240,60 and
		// rear ones 248,60.
		addMotor(frame, "motor_fl", -21.4F, -11.8F, -21.4F, 240, 60);
		addMotor(frame, "motor_fr", 21.4F, -11.8F, -21.4F, 240, 60);
		addMotor(frame, "motor_rl", -21.4F, -11.8F, 21.4F, 248, 60);
		addMotor(frame, "motor_rr", 21.4F, -11.8F, 21.4F, 248, 60);

		body.addOrReplaceChild("top_module", CubeListBuilder.create()
			.texOffs(100, 184).addBox(-3.5F, -7.4F, -2.5F, 7.0F, 1.0F, 5.0F)
			.texOffs(126, 184).addBox(-1.5F, -10.4F, -1.5F, 3.0F, 3.0F, 3.0F)
			.texOffs(140, 184).addBox(-2.5F, -11.4F, -2.0F, 5.0F, 1.0F, 4.0F)
			.texOffs(160, 184).addBox(-1.0F, -12.4F, -1.0F, 2.0F, 1.0F, 2.0F)
			.texOffs(170, 184).addBox(-1.0F, -11.4F, -3.0F, 2.0F, 1.0F, 1.0F), PartPose.ZERO);

		// Widening segments stacked forward along -Z form the scan cone
		CubeListBuilder coneBuilder = CubeListBuilder.create();
		// Twelve segments, each a box further out along -Z and larger than the last.
		for (int segment = 0; segment < 12; ++segment) {
			// progress runs from 1/12 to 1, so even the first segment has nonzero size.
			float progress = (segment + 1) / 12.0F;
			float width = 1.0F + progress * 15.0F;
			float height = 0.55F + progress * 7.45F;
			// Segment n spans Z -8(n+1) to -8(n+1)+8.15, overlapping the next-closer segment by
			// 0.15. Segment 0 is 2.25 by about 1.17; segment 11 is 16 by 8 and ends at Z -96,
			// before the part's -9.3 offset and any scaling.
			coneBuilder.texOffs(0, 50).addBox(-width * 0.5F, -height * 0.5F, -8.0F * (float)(segment + 1), width, height, 8.15F);
		}

		body.addOrReplaceChild("scan_cone", coneBuilder, PartPose.offset(0.0F, 0.0F, -9.3F));
		// Every texOffs above is mapped against this 256x256 size.
		return LayerDefinition.create(mesh, 256, 256);
	}

	/**
	 * Builds one rotor from four tiers stacked downward, each a wide slab plus front and back
	 * strips that give a rounded outline. It adds a core child that setupAnim pulses, then a dome
	 * on top, and returns the motor definition.
	 */
	private static PartDefinition addMotor(PartDefinition parent, String name, float x, float y, float z, int coreU, int coreV) {
		PartDefinition motor = parent.addOrReplaceChild(name, CubeListBuilder.create()
			.texOffs(132, 52).addBox(-4.35F, -1.68F, -3.26F, 8.7F, 1.04F, 6.52F)
			.texOffs(132, 52).addBox(-3.26F, -1.68F, -4.35F, 6.52F, 1.04F, 1.09F)
			.texOffs(132, 52).addBox(-3.26F, -1.68F, 3.26F, 6.52F, 1.04F, 1.09F)
			.texOffs(168, 52).addBox(-3.72F, -0.84F, -2.78F, 7.44F, 0.92F, 5.56F)
			.texOffs(168, 52).addBox(-2.78F, -0.84F, -3.72F, 5.56F, 0.92F, 0.94F)
			.texOffs(168, 52).addBox(-2.78F, -0.84F, 2.78F, 5.56F, 0.92F, 0.94F)
			.texOffs(204, 52).addBox(-3.16F, 0.02F, -2.34F, 6.32F, 0.92F, 4.68F)
			.texOffs(204, 52).addBox(-2.34F, 0.02F, -3.16F, 4.68F, 0.92F, 0.82F)
			.texOffs(204, 52).addBox(-2.34F, 0.02F, 2.34F, 4.68F, 0.92F, 0.82F)
			.texOffs(232, 52).addBox(-2.1F, 0.88F, -1.58F, 4.2F, 0.62F, 3.16F)
			.texOffs(232, 52).addBox(-1.58F, 0.88F, -2.1F, 3.16F, 0.62F, 0.52F)
			.texOffs(232, 52).addBox(-1.58F, 0.88F, 1.58F, 3.16F, 0.62F, 0.52F)
			.texOffs(148, 18).addBox(-1.38F, 1.42F, -1.04F, 2.76F, 0.34F, 2.08F)
			.texOffs(148, 18).addBox(-1.04F, 1.42F, -1.38F, 2.08F, 0.34F, 0.34F)
			.texOffs(148, 18).addBox(-1.04F, 1.42F, 1.04F, 2.08F, 0.34F, 0.34F), PartPose.offset(x, y, z));

		// The core spans Y 1.78 to 2.12 in the motor's frame, just under the lowest tier at 1.42
		// to 1.76.
		motor.addOrReplaceChild("core", CubeListBuilder.create()
			.texOffs(coreU, coreV).addBox(-0.78F, -0.06F, -0.78F, 1.56F, 0.34F, 1.56F), PartPose.offset(0.0F, 1.84F, 0.0F));

		// The dome spans Y -5.44 to -1.88. As a child it turns with the motor's yRot and collapses
		// with the motor's scale.
		addMotorDome(motor);
		return motor;
	}

	/**
	 * Wraps addRadialFacesY in an empty holder offset to y, so all eight faces share one height
	 * and move as a unit.
	 */
	private static void addHullRing(PartDefinition parent, String name, float y, float height, float radius, float width, float depth, int u, int v) {
		PartDefinition ring = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.0F, y, 0.0F));
		addRadialFacesY(ring, "face_", height, radius, width, depth, u, v);
	}

	/**
	 * Builds a tapered eight-face ring. Faces k and 8-k share one size set (1/7, 2/6, 3/5), so the
	 * ring mirrors across X while shrinking from face 0 to face 4.
	 */
	private static void addLowerHull(PartDefinition parent, String name, float y, float height, float radius, float width, float depth, int u, int v) {
		PartDefinition ring = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.0F, y, 0.0F));
		// With hull_lower's width 4.9, height 3 and radius 6.1, face 0 is 4.214 wide, 2.88 tall,
		// at radius 6.1 and 0.3 lower. Face 4 is 2.744 wide, 1.98 tall, at radius 5.429 and 0.36
		// higher, since positive Y points down.
		float plateW0 = width * 0.86F;
		float plateW1 = width * 0.82F;
		float plateW2 = width * 0.70F;
		float plateW3 = width * 0.68F;
		float plateW4 = width * 0.56F;
		float plateH0 = height * 0.96F;
		float plateH1 = height * 1.0F;
		float plateH2 = height * 0.90F;
		float plateH3 = height * 0.80F;
		float plateH4 = height * 0.66F;
		float sideR0 = radius * 1.0F;
		float sideR1 = radius * 0.98F;
		float sideR2 = radius * 0.95F;
		float sideR3 = radius * 0.92F;
		float sideR4 = radius * 0.89F;
		float dropY0 = height * 0.10F;
		float dropY1 = height * 0.04F;
		float dropY2 = 0.0F;
		float dropY3 = -height * 0.05F;
		float dropY4 = -height * 0.12F;
		float plateD0 = depth * 1.02F;
		float plateD1 = depth * 1.0F;
		float plateD2 = depth * 0.98F;
		float plateD3 = depth * 0.94F;
		float plateD4 = depth * 0.92F;

		// Angles step by π/4 from 0 to 7π/4.
		addLowerHullFace(ring, "face_0", 0.0F, sideR0, dropY0, plateW0, plateH0, plateD0, u, v);
		addLowerHullFace(ring, "face_1", 0.78539816F, sideR1, dropY1, plateW1, plateH1, plateD1, u, v);
		addLowerHullFace(ring, "face_2", 1.5707964F, sideR2, dropY2, plateW2, plateH2, plateD2, u, v);
		addLowerHullFace(ring, "face_3", 2.3561945F, sideR3, dropY3, plateW3, plateH3, plateD3, u, v);
		addLowerHullFace(ring, "face_4", 3.1415927F, sideR4, dropY4, plateW4, plateH4, plateD4, u, v);
		addLowerHullFace(ring, "face_5", 3.9269907F, sideR3, dropY3, plateW3, plateH3, plateD3, u, v);
		addLowerHullFace(ring, "face_6", 4.712389F, sideR2, dropY2, plateW2, plateH2, plateD2, u, v);
		addLowerHullFace(ring, "face_7", 5.4977875F, sideR1, dropY1, plateW1, plateH1, plateD1, u, v);
	}

	/**
	 * Places one plate on a circle of the given radius in the XZ plane. The plate is turned about
	 * Y by the same angle as its position, so its local axes follow the ring; y sets its height
	 * within the parent.
	 */
	private static void addLowerHullFace(PartDefinition parent, String name, float angle, float radius, float y, float width, float height, float depth, int u, int v) {
		// The position comes from the project's Math.sin and Math.cos with X negated, the same
		// placement the other ring helpers use.
		float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
		float z = com.drabetia.skydrones.Math.cos(angle) * radius;
		parent.addOrReplaceChild(name, CubeListBuilder.create().texOffs(u, v)
			.addBox(-width * 0.5F, -height * 0.5F, -depth * 0.5F, width, height, depth), PartPose.offsetAndRotation(x, y, z, 0.0F, angle, 0.0F));
	}

	/**
	 * Assembles a gun pointing along -Z. A square housing core is ringed by eight faces, a barrel
	 * holder moved 5.56 forward carries its own core and faces, and a muzzle ring and tip sit near
	 * Z -9.5.
	 */
	private static void addRoundedGun(PartDefinition parent, String name, float x, float y, float z, float housingRadius, float housingLength, float housingFaceWidth, float housingFaceHeight, float barrelRadius, float barrelLength, float muzzleScale) {
		PartDefinition root = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
		root.addOrReplaceChild("housing_core", CubeListBuilder.create()
			.texOffs(82, 0).addBox(-2.02F, -2.02F, -3.4F, 4.04F, 4.04F, 6.8F), PartPose.ZERO);
		// Housing faces get the full housingLength, which addTubeFacesNamed trims by 0.18, so 6.8
		// gives faces 6.62 long around the 6.8-long core.
		addTubeFacesNamed(root, "housing_face_", housingLength, housingRadius, housingFaceWidth, housingFaceHeight, 82, 40);
		// With barrelLength 5.15, the barrel spans Z -8.135 to -2.985. Its rear overlaps the
		// housing, which ends at -3.4, and the muzzle parts at -9.72 to -8.12 cover its front end.
		PartDefinition barrel = root.addOrReplaceChild("barrel", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -5.56F));
		barrel.addOrReplaceChild("core", CubeListBuilder.create()
			.texOffs(82, 24).addBox(-0.86F, -0.86F, -barrelLength * 0.5F, 1.72F, 1.72F, barrelLength), PartPose.ZERO);
		addTubeFacesNamed(barrel, "face_", barrelLength, barrelRadius, 1.12F, 0.44F, 100, 40);
		// Four edge bars, four corner blocks, four rim bars at -9.72 and four thinner inner bars
		// together approximate a round collar from boxes.
		root.addOrReplaceChild("muzzle_ring", CubeListBuilder.create()
			.texOffs(166, 0).addBox(-0.74F, -1.42F, -9.5F, 1.48F, 0.42F, 0.86F)
			.texOffs(166, 0).addBox(-0.74F, 1.0F, -9.5F, 1.48F, 0.42F, 0.86F)
			.texOffs(166, 0).addBox(-1.42F, -0.74F, -9.5F, 0.42F, 1.48F, 0.86F)
			.texOffs(166, 0).addBox(1.0F, -0.74F, -9.5F, 0.42F, 1.48F, 0.86F)
			.texOffs(166, 0).addBox(-1.16F, -1.16F, -9.5F, 0.42F, 0.42F, 0.86F)
			.texOffs(166, 0).addBox(0.74F, -1.16F, -9.5F, 0.42F, 0.42F, 0.86F)
			.texOffs(166, 0).addBox(-1.16F, 0.74F, -9.5F, 0.42F, 0.42F, 0.86F)
			.texOffs(166, 0).addBox(0.74F, 0.74F, -9.5F, 0.42F, 0.42F, 0.86F)
			.texOffs(182, 0).addBox(-0.63F, -1.23F, -9.72F, 1.26F, 0.28F, 0.28F)
			.texOffs(182, 0).addBox(-0.63F, 0.95F, -9.72F, 1.26F, 0.28F, 0.28F)
			.texOffs(182, 0).addBox(-1.23F, -0.63F, -9.72F, 0.28F, 1.26F, 0.28F)
			.texOffs(182, 0).addBox(0.95F, -0.63F, -9.72F, 0.28F, 1.26F, 0.28F)
			.texOffs(166, 0).addBox(-0.72F, -0.92F, -8.66F, 1.44F, 0.2F, 0.54F)
			.texOffs(166, 0).addBox(-0.72F, 0.72F, -8.66F, 1.44F, 0.2F, 0.54F)
			.texOffs(166, 0).addBox(-0.92F, -0.72F, -8.66F, 0.2F, 1.44F, 0.54F)
			.texOffs(166, 0).addBox(0.72F, -0.72F, -8.66F, 0.2F, 1.44F, 0.54F), PartPose.ZERO);
		root.addOrReplaceChild("muzzle_tip", CubeListBuilder.create()
			.texOffs(198, 0).addBox(-0.59F, -0.59F, -9.54F, 1.18F, 1.18F, 0.14F), PartPose.ZERO);
	}

	/**
	 * Builds an arm along its local Z, turned by yaw about Y at height y, from a square core,
	 * eight faces around it and a joint block at each end.
	 */
	private static void addRoundedBar(PartDefinition parent, String name, float y, float yaw, float length, float faceRadius, float faceWidth, float faceHeight) {
		PartDefinition root = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, y, 0.0F, 0.0F, yaw, 0.0F));
		root.addOrReplaceChild("core", CubeListBuilder.create()
			.texOffs(0, 190).addBox(-0.83F, -0.83F, -length * 0.5F, 1.66F, 1.66F, length), PartPose.ZERO);
		addTubeFacesNamed(root, "face_", length, faceRadius, faceWidth, faceHeight, 108, 60);
		// For length 60.4, jointOffset is 29.35. The joints then span Z -30.36 to -28.34 and 28.34
		// to 30.36, straddling the bar ends at ±30.2.
		float jointOffset = length * 0.5F - 0.85F;
		root.addOrReplaceChild("joint_near", CubeListBuilder.create().texOffs(204, 24)
			.addBox(-1.46F, -0.95F, -jointOffset - 1.01F, 2.92F, 1.9F, 2.02F)
			.texOffs(220, 24).addBox(-1.22F, -1.13F, -jointOffset - 0.84F, 2.44F, 0.18F, 1.68F), PartPose.ZERO);
		root.addOrReplaceChild("joint_far", CubeListBuilder.create().texOffs(204, 24)
			.addBox(-1.46F, -0.95F, jointOffset - 1.01F, 2.92F, 1.9F, 2.02F)
			.texOffs(220, 24).addBox(-1.22F, -1.13F, jointOffset - 0.84F, 2.44F, 0.18F, 1.68F), PartPose.ZERO);
	}

	/**
	 * Rings a tube lying along Z with eight faces. Each face sits at radius around the Z axis and
	 * is rolled about Z by the same angle as its position.
	 */
	private static void addTubeFacesNamed(PartDefinition parent, String prefix, float length, float radius, float width, float height, int u, int v) {
		// Faces are 0.18 shorter than the tube, with a floor of 0.1, so a length of 0.28 or less
		// still gives a box; 60.4 gives 60.22.
		float faceLength = Math.max(0.1F, length - 0.18F);
		for (int face = 0; face < 8; ++face) {
			float angle = face * 0.78539816F;
			float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
			float y = com.drabetia.skydrones.Math.cos(angle) * radius;
			parent.addOrReplaceChild(prefix + face, CubeListBuilder.create().texOffs(u, v)
				.addBox(-width * 0.5F, -height * 0.5F, -faceLength * 0.5F, width, height, faceLength), PartPose.offsetAndRotation(x, y, 0.0F, 0.0F, 0.0F, angle));
		}
	}

	/**
	 * Same ring as addRadialFacesY, but it passes y to every face directly instead of using a
	 * holder part.
	 */
	private static void addRadialRingY(PartDefinition parent, String prefix, float y, float height, float radius, float width, float depth, int u, int v) {
		for (int face = 0; face < 8; ++face) {
			float angle = face * 0.78539816F;
			float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
			float z = com.drabetia.skydrones.Math.cos(angle) * radius;
			parent.addOrReplaceChild(prefix + face, CubeListBuilder.create().texOffs(u, v)
				.addBox(-width * 0.5F, -height * 0.5F, -depth * 0.5F, width, height, depth), PartPose.offsetAndRotation(x, y, z, 0.0F, angle, 0.0F));
		}
	}

	/**
	 * Builds eight slanted plates forming a conical band from radius r0 at y0 to r1 at y1. Each
	 * face gets a pivot at the midpoint radius and height, turned about Y, and a plate child
	 * pitched by tilt whose length equals the slant distance.
	 */
	private static void addFacetedSkirt(PartDefinition parent, String prefix, float y0, float y1, float r0, float r1, float crossW, float crossH, int u, int v) {
		float dy = y1 - y0;
		float dr = r0 - r1;
		// Example: y0 0, y1 3, r0 6 and r1 2 give dy 3, dr 4, slant 5 and tilt atan2(3, 4), about
		// 0.644 radians, with pivots at radius 4 and height 1.5.
		float slant = (float)Math.sqrt(dy * dy + dr * dr);
		float tilt = (float)Math.atan2(dy, dr);
		float midY = (y0 + y1) * 0.5F;
		float midR = (r0 + r1) * 0.5F;
		for (int face = 0; face < 8; ++face) {
			float angle = face * 0.78539816F;
			float x = -com.drabetia.skydrones.Math.sin(angle) * midR;
			float z = com.drabetia.skydrones.Math.cos(angle) * midR;
			PartDefinition pivot = parent.addOrReplaceChild(prefix + face, CubeListBuilder.create(), PartPose.offsetAndRotation(x, midY, z, 0.0F, angle, 0.0F));
			pivot.addOrReplaceChild("plate", CubeListBuilder.create()
				.texOffs(u, v).addBox(-crossW * 0.5F, -crossH * 0.5F, -slant * 0.5F, crossW, crossH, slant), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, tilt, 0.0F, 0.0F));
		}
	}

	/**
	 * Places four boxes at quarter turns (0, π/2, π, 3π/2) around Y, each at the given radius and
	 * height and turned by its angle like the ring faces.
	 */
	private static void addCardinalVents(PartDefinition parent, String prefix, float y, float radius, float width, float height, float depth, int u, int v) {
		for (int side = 0; side < 4; ++side) {
			float angle = side * 1.5707964F;
			float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
			float z = com.drabetia.skydrones.Math.cos(angle) * radius;
			parent.addOrReplaceChild(prefix + side, CubeListBuilder.create().texOffs(u, v)
				.addBox(-width * 0.5F, -height * 0.5F, -depth * 0.5F, width, height, depth), PartPose.offsetAndRotation(x, y, z, 0.0F, angle, 0.0F));
		}
	}

	/**
	 * Eight faces ringed around the Y axis at Y 0 of the parent.
	 */
	private static void addRadialFacesY(PartDefinition parent, String prefix, float height, float radius, float width, float depth, int u, int v) {
		// Face k uses angle kπ/4, position (-sin, cos) times radius in XZ, and the same angle as
		// its yaw.
		for (int face = 0; face < 8; ++face) {
			float angle = face * 0.78539816F;
			float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
			float z = com.drabetia.skydrones.Math.cos(angle) * radius;
			parent.addOrReplaceChild(prefix + face, CubeListBuilder.create().texOffs(u, v)
				.addBox(-width * 0.5F, -height * 0.5F, -depth * 0.5F, width, height, depth), PartPose.offsetAndRotation(x, 0.0F, z, 0.0F, angle, 0.0F));
		}
	}

	/**
	 * Five tiers rise to Y -5.44. Each is narrower than the one below and is built as a slab plus
	 * front and back strips, giving a rounded cap; it reuses the texture cells of the motor's
	 * tiers.
	 */
	private static void addMotorDome(PartDefinition parent) {
		parent.addOrReplaceChild("dome", CubeListBuilder.create()
			.texOffs(204, 52).addBox(-4.05F, -2.52F, -3.05F, 8.1F, 0.64F, 6.1F)
			.texOffs(204, 52).addBox(-3.05F, -2.52F, -4.05F, 6.1F, 0.64F, 1.0F)
			.texOffs(204, 52).addBox(-3.05F, -2.52F, 3.05F, 6.1F, 0.64F, 1.0F)
			.texOffs(232, 52).addBox(-3.3F, -3.22F, -2.48F, 6.6F, 0.68F, 4.96F)
			.texOffs(232, 52).addBox(-2.48F, -3.22F, -3.3F, 4.96F, 0.68F, 0.82F)
			.texOffs(232, 52).addBox(-2.48F, -3.22F, 2.48F, 4.96F, 0.68F, 0.82F)
			.texOffs(148, 18).addBox(-2.5F, -3.9F, -1.86F, 5.0F, 0.64F, 3.72F)
			.texOffs(148, 18).addBox(-1.86F, -3.9F, -2.5F, 3.72F, 0.64F, 0.64F)
			.texOffs(148, 18).addBox(-1.86F, -3.9F, 1.86F, 3.72F, 0.64F, 0.64F)
			.texOffs(148, 18).addBox(-1.78F, -4.52F, -1.29F, 3.56F, 0.56F, 2.58F)
			.texOffs(148, 18).addBox(-1.29F, -4.52F, -1.78F, 2.58F, 0.56F, 0.49F)
			.texOffs(148, 18).addBox(-1.29F, -4.52F, 1.29F, 2.58F, 0.56F, 0.49F)
			.texOffs(148, 18).addBox(-1.15F, -5.04F, -0.82F, 2.3F, 0.48F, 1.64F)
			.texOffs(148, 18).addBox(-0.82F, -5.04F, -1.15F, 1.64F, 0.48F, 0.33F)
			.texOffs(148, 18).addBox(-0.82F, -5.04F, 0.82F, 1.64F, 0.48F, 0.33F)
			.texOffs(148, 18).addBox(-0.64F, -5.44F, -0.47F, 1.28F, 0.34F, 0.94F)
			.texOffs(148, 18).addBox(-0.47F, -5.44F, -0.64F, 0.94F, 0.34F, 0.17F)
			.texOffs(148, 18).addBox(-0.47F, -5.44F, 0.47F, 0.94F, 0.34F, 0.17F), PartPose.ZERO);
	}

	@Override
	public void setupAnim(DroneRenderState state) {
		// Runs the base setup first, then derives every pose below from state alone, using age in
		// ticks as the phase for all periodic motion.
		super.setupAnim(state);
		float time = state.ageInTicks;
		// Charge goes through the project's clamp with bounds 0 and 1, and combat becomes 1 or 0.
		// Both then act as weights in the formulas below.
		float charge = com.drabetia.skydrones.Math.clamp(state.chargeProgress, 0.0F, 1.0F);
		float combat = state.combatActive ? 1.0F : 0.0F;

		this.scanCone.visible = state.scanning;
		if (state.scanning) {
			// scanMode 2 narrows the cone to 0.74 in X and Y, and any other mode uses 1.18. A
			// pulse of ±0.015 around 0.985 multiplies both.
			final float scanScale = state.scanMode == 2 ? 0.74F : 1.18F;
			float pulse = 0.985F + com.drabetia.skydrones.Math.sin(time * 0.32F) * 0.015F;
			this.scanCone.xScale = scanScale * pulse;
			this.scanCone.yScale = scanScale * pulse;
			// Length scales with scanLength / 6, held within 0.34 to 1.6. A scanLength of 3 gives
			// 0.5; 12 would give 2 and is cut to 1.6; 1 gives about 0.167 and is raised to 0.34.
			this.scanCone.zScale = Math.max(0.34F, Math.min(1.6F, state.scanLength / 6.0F));
			// Mode 1 fixes the pitch at 28 degrees. Other modes follow state.xRot, also read as
			// degrees and converted to radians for the part.
			float pitch = state.scanMode == 1 ? 28.0F : state.xRot;
			this.scanCone.xRot = (float)Math.toRadians(pitch);
		} else {
			this.scanCone.xScale = 1.0F;
			this.scanCone.yScale = 1.0F;
			this.scanCone.zScale = 1.0F;
			this.scanCone.xRot = 0.0F;
		}

		// Bob of ±0.24 around the 15.9 layout height, with a slow roll and pitch wobble. These are
		// assignments; the motor and crash steps later add to xRot and zRot, so running those
		// steps earlier would let these lines overwrite their tilts.
		this.body.y = 15.9F + com.drabetia.skydrones.Math.sin(time * 0.10F) * 0.24F;
		this.body.zRot = com.drabetia.skydrones.Math.sin(time * 0.047F) * 0.018F;
		this.body.xRot = com.drabetia.skydrones.Math.cos(time * 0.041F) * 0.012F;

		// The top cap and top module spin at 0.024 and 0.017 radians per tick. The bottom cap,
		// underside and thruster are held at neutral.
		this.topCap.yRot = time * 0.024F;
		this.bottomCap.yRot = 0.0F;
		this.underside.yRot = 0.0F;
		this.thrusterCore.xScale = 1.0F;
		this.thrusterCore.zScale = 1.0F;
		this.thrusterCore.yScale = 1.0F;
		this.topModule.yRot = time * 0.017F;

		// Eye parts are forced to neutral rotation, neutral scale and zero pupil offset every
		// frame.
		this.upperEyeRing.zRot = 0.0F;
		this.upperEyeIris.zRot = 0.0F;
		this.upperEyePupil.y = 0.0F;
		this.lowerLeftEyeRing.zRot = 0.0F;
		this.lowerRightEyeRing.zRot = 0.0F;
		this.lowerLeftEyeIris.zRot = 0.0F;
		this.lowerRightEyeIris.zRot = 0.0F;
		this.upperEyeIris.xScale = 1.0F;
		this.upperEyeIris.yScale = 1.0F;
		this.lowerLeftEyeIris.xScale = 1.0F;
		this.lowerLeftEyeIris.yScale = 1.0F;
		this.lowerRightEyeIris.xScale = 1.0F;
		this.lowerRightEyeIris.yScale = 1.0F;

		// Mount spread is 0.18 at rest and 1.63 in combat with no charge. It reaches 3.73 in
		// combat at full charge, putting the left mount at X -11.53 and the right at 11.53.
		float mountDrift = 0.18F + combat * 1.45F + charge * 2.1F;
		this.leftMount.x = -7.8F - mountDrift;
		this.rightMount.x = 7.8F + mountDrift;
		// Rails stretch by up to 5% in X at full charge.
		this.leftRail.xScale = 1.0F + charge * 0.05F;
		this.rightRail.xScale = 1.0F + charge * 0.05F;

		// Idle sway fades linearly with charge and is gone at charge 1. Opposite signs on the two
		// guns keep their motion mirrored.
		float sway = com.drabetia.skydrones.Math.sin(time * 0.052F) * 0.028F * (1.0F - charge);
		this.leftGun.yRot = -0.022F + sway + charge * 0.05F;
		this.rightGun.yRot = 0.022F - sway - charge * 0.05F;
		// Both guns tip by the same pitch, reaching -0.02 at full charge.
		this.leftGun.xRot = -charge * 0.02F;
		this.rightGun.xRot = -charge * 0.02F;
		if (charge > 0.72F) {
			// Guns tremble as the charge nears full
			float tremble = (charge - 0.72F) / 0.28F;
			this.leftGun.zRot = com.drabetia.skydrones.Math.sin(time * 1.55F) * 0.008F * tremble;
			this.rightGun.zRot = -com.drabetia.skydrones.Math.sin(time * 1.55F) * 0.008F * tremble;
		} else {
			// Below the threshold the roll is reset, so a tremble from an earlier frame doesn't
			// stay on the guns.
			this.leftGun.zRot = 0.0F;
			this.rightGun.zRot = 0.0F;
		}

		applyMotorDamagePose(state, time);
	}

	/**
	 * Decodes each motor's two-bit state from motorStateMask and poses the motor and its core. It
	 * sums a roll and pitch from the damage, adds them to the body, then hands over to the crash
	 * pose.
	 */
	private void applyMotorDamagePose(DroneRenderState state, float time) {
		// The FL, FR, RL, RR order fixes both the bit pair each motor reads and the side and depth
		// signs below.
		ModelPart[] motors = new ModelPart[] { this.motorFL, this.motorFR, this.motorRL, this.motorRR };
		ModelPart[] cores = new ModelPart[] { this.motorCoreFL, this.motorCoreFR, this.motorCoreRL, this.motorCoreRR };
		float roll = 0.0F;
		float pitch = 0.0F;

		for (int index = 0; index < 4; ++index) {
			// Two bits per motor: 0 intact, 1 damaged, 2 destroyed
			int mode = (state.motorStateMask >> (index * 2)) & 3;
			ModelPart motor = motors[index];
			ModelPart core = cores[index];

			// Each motor's scales and tilts are reset before its mode is applied.
			motor.zScale = 1.0F;
			motor.yScale = 1.0F;
			motor.xScale = 1.0F;
			core.zScale = 1.0F;
			core.xScale = 1.0F;
			core.yScale = 1.0F;
			motor.xRot = 0.0F;
			motor.zRot = 0.0F;

			if (mode == 2) {
				// Destroyed motors shrink to 0.001 on every axis. Their core and dome children
				// inherit that transform, so they collapse too.
				motor.zScale = 0.001F;
				motor.yScale = 0.001F;
				motor.xScale = 0.001F;
			} else {
				// Intact motors spin at 0.29 radians per tick and damaged ones at 0.19. A mode of
				// 3 also takes this path, at the intact rate and with zero severity.
				float spin = time * (mode == 1 ? 0.19F : 0.29F);
				// Even indices (FL, RL) spin one way and odd ones (FR, RR) the other, so diagonal
				// pairs match.
				float dir = (index & 1) == 0 ? 1.0F : -1.0F;
				motor.yRot = spin * dir;
				// Adding the index to the phase keeps the four cores' pulses out of step.
				float coreScale = 1.0F + com.drabetia.skydrones.Math.sin(time * 0.62F + index) * 0.075F;
				core.zScale = coreScale;
				core.xScale = coreScale;
				core.yScale = 1.0F + com.drabetia.skydrones.Math.sin(time * 0.80F + index) * 0.11F;
				if (mode == 1) {
					// Damaged motors also wobble in pitch and roll, each with its own phase
					// offset.
					motor.xRot = com.drabetia.skydrones.Math.sin(time * 1.46F + index * 1.8F) * 0.06F;
					motor.zRot = com.drabetia.skydrones.Math.cos(time * 1.32F + index * 1.4F) * 0.054F;
				}
			}

			// For example, with only front-left destroyed, roll is -1 and pitch is +1. Body zRot
			// then gains -0.064 and xRot gains 0.052.
			float severity = mode == 2 ? 1.0F : mode == 1 ? 0.24F : 0.0F;
			// Left motors (0, 2) push roll negative and front motors (0, 1) push pitch positive. A
			// damaged motor weighs 0.24, so a lone damaged rear-right gives roll 0.24 and pitch
			// -0.24.
			float sideSign = index == 0 || index == 2 ? -1.0F : 1.0F;
			float depthSign = index == 0 || index == 1 ? 1.0F : -1.0F;
			roll += sideSign * severity;
			pitch += depthSign * severity;
		}

		// Matching losses cancel. Destroying both left motors gives roll -2 and pitch 0, so zRot
		// gains -0.128 and xRot is unchanged.
		this.body.zRot += roll * 0.064F;
		this.body.xRot += pitch * 0.052F;
		// Small yaw drift for the frame, its arms and its motors together.
		this.flightFrame.yRot = com.drabetia.skydrones.Math.sin(time * 0.03F) * 0.012F;
		applyCrashFallPose(state);
	}

	/**
	 * Adds a fixed lean only when all four motors read 2. Any other combination returns without
	 * changing the pose.
	 */
	private void applyCrashFallPose(DroneRenderState state) {
		int mask = state.motorStateMask;
		int remainingMotors = 0;
		for (int i = 0; i < 4; ++i) {
			if (((mask >> (i * 2)) & 3) != 2) {
				++remainingMotors;
			}
		}
		if (remainingMotors != 0) {
			return;
		}

		// Bits 8-10 hold the crash direction plus one
		int dir = ((mask >> 8) & 7) - 1;
		// A stored value of 0 (dir -1) or 5 to 7 (dir 4 to 6) names no direction and leaves the
		// pose unchanged.
		if (dir < 0 || dir > 3) {
			return;
		}
		// Direction 0 gives side +1 and depth -1, so zRot gains 0.105 and xRot gains 0.085.
		// Direction 3 gives -0.105 and -0.085.
		float sideSign = (dir == 0 || dir == 2) ? 1.0F : -1.0F;
		float depthSign = (dir == 0 || dir == 1) ? -1.0F : 1.0F;
		this.body.zRot += sideSign * 0.105F;
		this.body.xRot -= depthSign * 0.085F;
	}
}
