/*
 * Builds the geometry for a hovering drone entity and poses it every frame from a
 * DroneRenderState. createBodyLayer assembles a mesh of named parts on a 256 by 256 texture, using
 * helper builders that place eight plates or slats at 45 degree steps around an axis. The
 * constructor then fetches the animated parts from the baked root by those same names, so the
 * names in both places must stay in step. setupAnim reads the age, charge, combat, scan and
 * motor-state fields to move the body, eye, guns and scan cone. It then calls
 * applyMotorDamagePose, which calls applyCrashFallPose, so the flight frame's tilt is built in
 * that order.
 */
package com.drabetia.skydrones.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class DroneModel extends EntityModel<DroneRenderState> {
    /**
     * Each field is a handle into the baked part tree, looked up once in the constructor and set
     * by setupAnim or its helpers on each frame. Some, such as leftGun under leftMount or the
     * cores under their motors, are children of another held part, so their pose is applied on top
     * of the parent's.
     */
    private final ModelPart body;
    private final ModelPart topCap;
    private final ModelPart bottomCap;

    private final ModelPart eyeRing;
    private final ModelPart eyeIris;
    private final ModelPart eyePupil;

    private final ModelPart leftMount;
    private final ModelPart rightMount;
    private final ModelPart leftRail;
    private final ModelPart rightRail;
    private final ModelPart leftGun;
    private final ModelPart rightGun;

    private final ModelPart underside;
    private final ModelPart thrusterCore;
    private final ModelPart topModule;

    /**
     * flightFrame holds the X arms and all four motors, so the damage and crash tilts applied to
     * it carry every motor with it.
     */
    private final ModelPart flightFrame;
    private final ModelPart motorFL;
    private final ModelPart motorFR;
    private final ModelPart motorRL;
    private final ModelPart motorRR;

    /**
     * Each core is a child of its motor, so when a destroyed motor is scaled to 0.001 its core
     * shrinks with it even though the core's own scale stays at 1.
     */
    private final ModelPart motorCoreFL;
    private final ModelPart motorCoreFR;
    private final ModelPart motorCoreRL;
    private final ModelPart motorCoreRR;
    private final ModelPart scanCone;

    /**
     * The lookups follow the same parent chain that createBodyLayer builds. underside must be
     * fetched from bottomCap and thrusterCore from underside, not from body, because getChild only
     * searches direct children.
     */
    public DroneModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.topCap = body.getChild("top_cap");
        this.bottomCap = body.getChild("bottom_cap");

        this.eyeRing = body.getChild("eye_ring");
        this.eyeIris = body.getChild("eye_iris");
        this.eyePupil = body.getChild("eye_pupil");

        this.leftMount = body.getChild("left_mount");
        this.rightMount = body.getChild("right_mount");
        this.leftRail = body.getChild("left_rail");
        this.rightRail = body.getChild("right_rail");
        this.leftGun = leftMount.getChild("left_gun");
        this.rightGun = rightMount.getChild("right_gun");

        this.underside = bottomCap.getChild("underside");
        this.thrusterCore = underside.getChild("thruster_core");
        this.topModule = body.getChild("top_module");

        this.flightFrame = body.getChild("flight_frame");
        this.motorFL = flightFrame.getChild("motor_fl");
        this.motorFR = flightFrame.getChild("motor_fr");
        this.motorRL = flightFrame.getChild("motor_rl");
        this.motorRR = flightFrame.getChild("motor_rr");

        // All four motors name their child "core", which is why each core is fetched from its own
        // motor rather than from flightFrame.
        this.motorCoreFL = motorFL.getChild("core");
        this.motorCoreFR = motorFR.getChild("core");
        this.motorCoreRL = motorRL.getChild("core");
        this.motorCoreRR = motorRR.getChild("core");
        this.scanCone = body.getChild("scan_cone");
    }

    /**
     * Every box is given as its minimum corner plus its size in model units, and y grows downward
     * as in other Minecraft entity models, so negative y is above the pivot. A texOffs call sets
     * the texture origin for the boxes after it until the next texOffs call. Every offset must fit
     * the 256 by 256 texture size passed at the end.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits 15.4 units down, and setupAnim centres its bob on the same 15.4;
        // changing one without the other shifts the drone's rest height.
        PartDefinition body = root.addOrReplaceChild(
            "body",
            CubeListBuilder.create(),
            PartPose.offset(0.0F, 15.4F, 0.0F)
        );

        // An 8 by 6 by 8 block centred on the pivot, with four 1-unit side plates that widen it to
        // 10 units on both x and z.
        body.addOrReplaceChild("core", CubeListBuilder.create()
            .texOffs(0, 0).addBox(-4.0F, -3.0F, -4.0F, 8.0F, 6.0F, 8.0F)
            .texOffs(32, 0).addBox(-5.0F, -2.0F, -3.0F, 1.0F, 4.0F, 6.0F)
            .texOffs(46, 0).addBox(4.0F, -2.0F, -3.0F, 1.0F, 4.0F, 6.0F)
            .texOffs(60, 0).addBox(-3.0F, -2.0F, -5.0F, 6.0F, 4.0F, 1.0F)
            .texOffs(94, 0).addBox(-3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 1.0F),
            PartPose.ZERO);

        body.addOrReplaceChild("equator", CubeListBuilder.create()
            .texOffs(132, 24).addBox(-6.0F, -2.0F, -6.0F, 12.0F, 4.0F, 12.0F),
            PartPose.ZERO);

        body.addOrReplaceChild("front_shell", CubeListBuilder.create()
            .texOffs(64, 214).addBox(-5.0F, -3.5F, -7.0F, 10.0F, 7.0F, 1.0F)
            .texOffs(88, 214).addBox(-4.0F, -4.5F, -7.0F, 8.0F, 1.0F, 1.0F)
            .texOffs(108, 214).addBox(-4.0F, 3.5F, -7.0F, 8.0F, 1.0F, 1.0F)
            .texOffs(128, 214).addBox(-6.0F, -2.5F, -7.0F, 1.0F, 5.0F, 1.0F)
            .texOffs(134, 214).addBox(5.0F, -2.5F, -7.0F, 1.0F, 5.0F, 1.0F),
            PartPose.ZERO);

        body.addOrReplaceChild("rear_shell", CubeListBuilder.create()
            .texOffs(128, 158).addBox(-3.95F, -2.65F, 5.9F, 7.9F, 5.3F, 1.02F),
            PartPose.ZERO);

        // The main ring has eight plates 6.10 tall at radius 6.25. A regular octagon with that
        // apothem has sides of 2 × 6.25 × tan(22.5°) ≈ 5.18, so plates 5.35 wide slightly overlap
        // at the corners and close the ring. The upper and lower rings sit 2.25 above and below
        // the middle and use texture rows 12 and 24.
        addHullRing(body, "hull_main", 0.0F, 6.10F, 6.25F, 5.35F, 0.82F, 120, 0);
        addHullRing(body, "hull_upper", -2.25F, 2.55F, 5.35F, 4.2F, 0.72F, 120, 12);
        addLowerHull(body, "hull_lower", 2.25F, 2.55F, 5.35F, 4.2F, 0.72F, 120, 24);

        // top_cap turns as one unit in setupAnim, so every box listed here spins together around
        // the body's vertical axis.
        body.addOrReplaceChild("top_cap", CubeListBuilder.create()
            .texOffs(0, 190).addBox(-4.5F, -5.2F, -3.5F, 9.0F, 1.0F, 7.0F)
            .texOffs(0, 202).addBox(-3.5F, -5.2F, -4.5F, 7.0F, 1.0F, 1.0F)
            .texOffs(24, 202).addBox(-3.5F, -5.2F, 3.5F, 7.0F, 1.0F, 1.0F)
            .texOffs(40, 184).addBox(-2.5F, -6.2F, -1.5F, 5.0F, 1.0F, 3.0F)
            .texOffs(0, 205).addBox(-1.5F, -6.2F, -2.5F, 3.0F, 1.0F, 1.0F)
            .texOffs(16, 205).addBox(-1.5F, -6.2F, 1.5F, 3.0F, 1.0F, 1.0F),
            PartPose.ZERO);

        // Kept as a PartDefinition because underside hangs from it. Its three tiers narrow as they
        // go down, from y 3.2 to 4.9.
        PartDefinition bottomCap = body.addOrReplaceChild("bottom_cap", CubeListBuilder.create()
            .texOffs(64, 168).addBox(-4.5F, 3.2F, -3.5F, 9.0F, 1.0F, 7.0F)
            .texOffs(106, 168).addBox(-3.5F, 3.2F, -4.5F, 7.0F, 1.0F, 1.0F)
            .texOffs(128, 168).addBox(-3.5F, 3.2F, 3.5F, 7.0F, 1.0F, 1.0F)
            .texOffs(150, 168).addBox(-3.5F, 4.1F, -2.5F, 7.0F, 1.0F, 5.0F)
            .texOffs(184, 168).addBox(-2.5F, 4.1F, -3.5F, 5.0F, 1.0F, 1.0F)
            .texOffs(202, 168).addBox(-2.5F, 4.1F, 2.5F, 5.0F, 1.0F, 1.0F)
            .texOffs(64, 180).addBox(-2.5F, 4.9F, -1.5F, 5.0F, 1.0F, 3.0F)
            .texOffs(90, 180).addBox(-1.5F, 4.9F, -2.5F, 3.0F, 1.0F, 1.0F)
            .texOffs(104, 180).addBox(-1.5F, 4.9F, 1.5F, 3.0F, 1.0F, 1.0F),
            PartPose.ZERO);

        // An outer frame around the front opening at z -8, an inset frame at -8.35 and four corner
        // studs at -9.35, all on the -z side.
        body.addOrReplaceChild("eye_socket", CubeListBuilder.create()
            .texOffs(140, 214).addBox(-4.5F, -4.5F, -8.0F, 9.0F, 1.0F, 1.0F)
            .texOffs(162, 214).addBox(-4.5F, 3.5F, -8.0F, 9.0F, 1.0F, 1.0F)
            .texOffs(184, 214).addBox(-4.5F, -3.5F, -8.0F, 1.0F, 7.0F, 1.0F)
            .texOffs(190, 214).addBox(3.5F, -3.5F, -8.0F, 1.0F, 7.0F, 1.0F)
            .texOffs(196, 214).addBox(-3.5F, -3.5F, -8.35F, 7.0F, 1.0F, 1.0F)
            .texOffs(214, 214).addBox(-3.5F, 2.5F, -8.35F, 7.0F, 1.0F, 1.0F)
            .texOffs(232, 214).addBox(-3.5F, -2.5F, -8.35F, 1.0F, 5.0F, 1.0F)
            .texOffs(238, 214).addBox(2.5F, -2.5F, -8.35F, 1.0F, 5.0F, 1.0F)
            .texOffs(100, 224).addBox(-3.5F, -3.5F, -9.35F, 1.0F, 1.0F, 1.0F)
            .texOffs(106, 224).addBox(2.5F, -3.5F, -9.35F, 1.0F, 1.0F, 1.0F)
            .texOffs(112, 224).addBox(-3.5F, 2.5F, -9.35F, 1.0F, 1.0F, 1.0F)
            .texOffs(118, 224).addBox(2.5F, 2.5F, -9.35F, 1.0F, 1.0F, 1.0F),
            PartPose.ZERO);

        // eye_ring and eye_iris have no boxes, but they must exist because the constructor fetches
        // them by name and setupAnim sets their rotation and scale.
        body.addOrReplaceChild("eye_ring", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("eye_iris", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("eye_pupil", CubeListBuilder.create()
            .texOffs(224, 200).addBox(-2.35F, -2.35F, -7.86F, 4.7F, 4.7F, 0.36F),
            PartPose.ZERO);
        body.addOrReplaceChild("eye_upper_lid", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("eye_lower_lid", CubeListBuilder.create(), PartPose.ZERO);

        // The rails are direct children of body, not of the mounts, so they stay in place when
        // setupAnim slides the mounts outward; only their x scale follows charge.
        body.addOrReplaceChild("left_rail", CubeListBuilder.create()
            .texOffs(0, 102).addBox(-10.2F, -0.72F, -1.1F, 5.2F, 1.44F, 2.2F)
            .texOffs(18, 102).addBox(-9.62F, -1.08F, -0.78F, 4.32F, 0.36F, 1.56F),
            PartPose.ZERO);
        body.addOrReplaceChild("right_rail", CubeListBuilder.create()
            .texOffs(0, 108).addBox(5.0F, -0.72F, -1.1F, 5.2F, 1.44F, 2.2F)
            .texOffs(18, 108).addBox(5.3F, -1.08F, -0.78F, 4.32F, 0.36F, 1.56F),
            PartPose.ZERO);

        // setupAnim overwrites leftMount.x and rightMount.x every frame with ±(6.1 + spacing), so
        // this 6.1 and the one there must match for the rest pose. The left box spans x -3.6 to
        // 0.2 and the right box -0.2 to 3.6, mirroring each other.
        PartDefinition leftMount = body.addOrReplaceChild("left_mount", CubeListBuilder.create()
            .texOffs(0, 84).addBox(-3.6F, -1.55F, -1.75F, 3.8F, 3.1F, 3.5F),
            PartPose.offset(-6.1F, 0.0F, -0.15F));
        // The gun group sits 3.6 further out than its mount, which puts the left gun's axis near x
        // -9.7 from the body centre at rest.
        addRoundedGun(leftMount, "left_gun", -3.6F, 0.0F, -0.4F, 1.78F, 5.2F, 2.02F, 0.66F, 0.94F, 3.9F, 1.08F);

        PartDefinition rightMount = body.addOrReplaceChild("right_mount", CubeListBuilder.create()
            .texOffs(24, 84).addBox(-0.2F, -1.55F, -1.75F, 3.8F, 3.1F, 3.5F),
            PartPose.offset(6.1F, 0.0F, -0.15F));
        addRoundedGun(rightMount, "right_gun", 3.6F, 0.0F, -0.4F, 1.78F, 5.2F, 2.02F, 0.66F, 0.94F, 3.9F, 1.08F);

        // Stacked below bottom_cap, starting at y 5.7, a little under the cap's lowest tier.
        PartDefinition underside = bottomCap.addOrReplaceChild("underside", CubeListBuilder.create()
            .texOffs(118, 180).addBox(-1.5F, 5.7F, -0.5F, 3.0F, 1.0F, 1.0F)
            .texOffs(136, 180).addBox(-0.5F, 5.7F, -1.5F, 1.0F, 1.0F, 1.0F)
            .texOffs(146, 180).addBox(-0.5F, 5.7F, 0.5F, 1.0F, 1.0F, 1.0F)
            .texOffs(156, 180).addBox(-1.0F, 6.5F, -1.0F, 2.0F, 1.0F, 2.0F),
            PartPose.ZERO);
        // With the 7.25 offset the box spans y 7.1 to 8.1 below the body pivot. setupAnim resets
        // its scale every frame.
        underside.addOrReplaceChild("thruster_core", CubeListBuilder.create()
            .texOffs(170, 180).addBox(-1.0F, -0.15F, -1.0F, 2.0F, 1.0F, 2.0F),
            PartPose.offset(0.0F, 7.25F, 0.0F));

        // The mast boxes rise from y -6.55 up to -10.45, toward the X arms and hub at about -11.2.
        PartDefinition frame = body.addOrReplaceChild("flight_frame", CubeListBuilder.create()
            .texOffs(132, 4).addBox(-1.45F, -9.6F, -1.45F, 2.9F, 3.55F, 2.9F)
            .texOffs(148, 4).addBox(-2.15F, -10.45F, -2.15F, 4.3F, 1.15F, 4.3F)
            .texOffs(148, 12).addBox(-2.0F, -6.55F, -2.0F, 4.0F, 0.62F, 4.0F),
            PartPose.ZERO);

        PartDefinition xArms = frame.addOrReplaceChild("x_arms", CubeListBuilder.create(), PartPose.ZERO);
        // Two bars 48 long, turned ±45 degrees, form an X. Half the length is 24, which matches
        // the distance to each motor at (±17, ±17), since √(17² + 17²) ≈ 24.04. Their heights
        // differ by 0.02, so the overlapping middles do not lie in exactly the same plane.
        addRoundedBar(xArms, "bar_a", -11.19F, 0.7853982F, 48.0F, 1.14F, 1.1F, 0.28F);
        addRoundedBar(xArms, "bar_b", -11.21F, -0.7853982F, 48.0F, 1.14F, 1.1F, 0.28F);
        // The hub sits at -11.2, between the two bar heights, and covers their crossing.
        xArms.addOrReplaceChild("cross_hub", CubeListBuilder.create()
            .texOffs(204, 0).addBox(-2.25F, -0.53F, -1.55F, 4.5F, 1.06F, 3.1F)
            .texOffs(204, 8).addBox(-1.55F, -0.53F, -2.25F, 3.1F, 1.06F, 4.5F)
            .texOffs(228, 0).addBox(-1.7F, -0.75F, -1.2F, 3.4F, 0.22F, 2.4F)
            .texOffs(228, 7).addBox(-1.2F, -0.75F, -1.7F, 2.4F, 0.22F, 3.4F),
            PartPose.offset(0.0F, -11.2F, 0.0F));

        // The motors sit at the corners, 17 units out on x and z. The front pair takes core
        // texture u 240 and the rear pair 248. applyMotorDamagePose reads them in the order FL,
        // FR, RL, RR, which sets which two-bit field of the mask drives each one.
        addMotor(frame, "motor_fl", -17.0F, -9.9F, -17.0F, 240, 60);
        addMotor(frame, "motor_fr", 17.0F, -9.9F, -17.0F, 240, 60);
        addMotor(frame, "motor_rl", -17.0F, -9.9F, 17.0F, 248, 60);
        addMotor(frame, "motor_rr", 17.0F, -9.9F, 17.0F, 248, 60);

        // top_module turns as a whole in setupAnim, at a slower rate than top_cap.
        body.addOrReplaceChild("top_module", CubeListBuilder.create()
            .texOffs(100, 184).addBox(-2.5F, -7.2F, -1.5F, 5.0F, 1.0F, 3.0F)
            .texOffs(126, 184).addBox(-1.0F, -10.2F, -1.0F, 2.0F, 3.0F, 2.0F)
            .texOffs(140, 184).addBox(-2.0F, -11.2F, -1.5F, 4.0F, 1.0F, 3.0F)
            .texOffs(160, 184).addBox(-0.5F, -12.2F, -0.5F, 1.0F, 1.0F, 1.0F)
            .texOffs(170, 184).addBox(-1.0F, -11.2F, -2.5F, 2.0F, 1.0F, 1.0F),
            PartPose.ZERO);

        // Twelve boxes step outward along -z, each 8 units further than the last but 8.15 deep, so
        // neighbours overlap by 0.15. Step i uses t = (i + 1) / 12: the first box is 2.25 wide and
        // about 1.17 tall, and the last is 16 by 8, spanning z -96 to -87.85.
        CubeListBuilder coneBuilder = CubeListBuilder.create();
        int coneRadiusSteps = 12;
        for (int i = 0; i < coneRadiusSteps; i++) {
            float t = (i + 1) / (float) coneRadiusSteps;
            float width = 1.0F + t * 15.0F;
            float height = 0.55F + t * 7.45F;
            coneBuilder.texOffs(32, 98).addBox(
                -width * 0.5F,
                -height * 0.5F,
                -8.0F * (i + 1),
                width,
                height,
                8.15F
            );
        }
        // The pivot is 8.15 in front of the body centre. The scaling and pitch in setupAnim act
        // about this point, so the cone stretches and tilts from there rather than from the body
        // centre.
        body.addOrReplaceChild("scan_cone", coneBuilder, PartPose.offset(0.0F, 0.0F, -8.15F));

        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Each tier pairs a wide box with two thin strips at its z ends, giving a footprint with cut
     * corners. The five tiers run from y -1.42 down to 1.64 and narrow as they go. The motor group
     * is placed at (x, y, z), gets a "core" child just below the last tier, and gets a dome on top
     * from addMotorDome.
     */
    private static PartDefinition addMotor(PartDefinition parent, String name, float x, float y, float z, int innerU, int innerV) {
        PartDefinition motor = parent.addOrReplaceChild(name, CubeListBuilder.create()
            .texOffs(132, 52).addBox(-3.7F, -1.42F, -2.86F, 7.4F, 0.92F, 5.72F)
            .texOffs(132, 52).addBox(-2.86F, -1.42F, -3.7F, 5.72F, 0.92F, 0.84F)
            .texOffs(132, 52).addBox(-2.86F, -1.42F, 2.86F, 5.72F, 0.92F, 0.84F)
            .texOffs(168, 52).addBox(-3.18F, -0.68F, -2.42F, 6.36F, 0.82F, 4.84F)
            .texOffs(168, 52).addBox(-2.42F, -0.68F, -3.18F, 4.84F, 0.82F, 0.76F)
            .texOffs(168, 52).addBox(-2.42F, -0.68F, 2.42F, 4.84F, 0.82F, 0.76F)
            .texOffs(204, 52).addBox(-2.72F, 0.08F, -2.06F, 5.44F, 0.82F, 4.12F)
            .texOffs(204, 52).addBox(-2.06F, 0.08F, -2.72F, 4.12F, 0.82F, 0.66F)
            .texOffs(204, 52).addBox(-2.06F, 0.08F, 2.06F, 4.12F, 0.82F, 0.66F)
            .texOffs(232, 52).addBox(-1.76F, 0.84F, -1.34F, 3.52F, 0.58F, 2.68F)
            .texOffs(232, 52).addBox(-1.34F, 0.84F, -1.76F, 2.68F, 0.58F, 0.42F)
            .texOffs(232, 52).addBox(-1.34F, 0.84F, 1.34F, 2.68F, 0.58F, 0.42F)
            .texOffs(148, 18).addBox(-1.18F, 1.34F, -0.88F, 2.36F, 0.30F, 1.76F)
            .texOffs(148, 18).addBox(-0.88F, 1.34F, -1.18F, 1.76F, 0.30F, 0.30F)
            .texOffs(148, 18).addBox(-0.88F, 1.34F, 0.88F, 1.76F, 0.30F, 0.30F),
            PartPose.offset(x, y, z));

        // The core box spans y 1.66 to 1.96 in motor space, just under the lowest tier's bottom at
        // 1.64. innerU and innerV let front and rear motors use different core textures.
        motor.addOrReplaceChild("core", CubeListBuilder.create()
            .texOffs(innerU, innerV).addBox(-0.66F, -0.06F, -0.66F, 1.32F, 0.30F, 1.32F),
            PartPose.offset(0.0F, 1.72F, 0.0F));

        addMotorDome(motor);
        return motor;
    }

    /**
     * Puts an empty group at ringY and fills it with eight identical plates named face_0 to face_7
     * through addRadialFacesY, so the group offset alone sets the ring's height.
     */
    private static void addHullRing(
        PartDefinition parent,
        String name,
        float ringY,
        float plateHeight,
        float sideCenter,
        float plateWidth,
        float plateDepth,
        int texOffU,
        int texOffV
    ) {
        PartDefinition ring = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.0F, ringY, 0.0F));
        addRadialFacesY(ring, "face_", plateHeight, sideCenter, plateWidth, plateDepth, texOffU, texOffV);
    }

    /**
     * Uses the same group layout as addHullRing, but each of the eight plates gets its own width,
     * height, radius, drop and depth from five scaled sets. Faces k and 8 - k share a set (1 and
     * 7, 2 and 6, 3 and 5), so the ring is mirror-symmetric about the plane through face_0 and
     * face_4.
     */
    private static void addLowerHull(
        PartDefinition parent,
        String name,
        float ringY,
        float plateHeight,
        float sideCenter,
        float plateWidth,
        float plateDepth,
        int texOffU,
        int texOffV
    ) {
        PartDefinition ring = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.0F, ringY, 0.0F));

        // With the call from createBodyLayer (width 4.2), face_0 is 0.86 × 4.2 ≈ 3.61 wide and
        // face_4 is 0.56 × 4.2 ≈ 2.35.
        float plateW0 = plateWidth * 0.86F;
        float plateW1 = plateWidth * 0.82F;
        float plateW2 = plateWidth * 0.70F;
        float plateW3 = plateWidth * 0.68F;
        float plateW4 = plateWidth * 0.56F;

        float plateH0 = plateHeight * 0.96F;
        float plateH1 = plateHeight * 1.00F;
        float plateH2 = plateHeight * 0.90F;
        float plateH3 = plateHeight * 0.80F;
        float plateH4 = plateHeight * 0.66F;

        // With sideCenter 5.35, face_0 stays at 5.35 and face_4 pulls in to 5.35 × 0.89 ≈ 4.76.
        float sideR0 = sideCenter * 1.00F;
        float sideR1 = sideCenter * 0.98F;
        float sideR2 = sideCenter * 0.95F;
        float sideR3 = sideCenter * 0.92F;
        float sideR4 = sideCenter * 0.89F;

        // With plateHeight 2.55, face_0 moves 0.255 down and face_4 0.306 up, in y-down model
        // units.
        float dropY0 = plateHeight * 0.10F;
        float dropY1 = plateHeight * 0.04F;
        float dropY2 = 0.00F;
        float dropY3 = -plateHeight * 0.05F;
        float dropY4 = -plateHeight * 0.12F;

        float plateD0 = plateDepth * 1.02F;
        float plateD1 = plateDepth;
        float plateD2 = plateDepth * 0.98F;
        float plateD3 = plateDepth * 0.94F;
        float plateD4 = plateDepth * 0.92F;

        // face_0 at yaw 0 lands on the +z side, and face_4 at yaw π lands on the -z side, which
        // holds the eye socket boxes and the scan cone.
        addLowerHullFace(ring, "face_0", 0.0F, sideR0, dropY0, plateW0, plateH0, plateD0, texOffU, texOffV);
        addLowerHullFace(ring, "face_1", 0.7853982F, sideR1, dropY1, plateW1, plateH1, plateD1, texOffU, texOffV);
        addLowerHullFace(ring, "face_2", 1.5707964F, sideR2, dropY2, plateW2, plateH2, plateD2, texOffU, texOffV);
        addLowerHullFace(ring, "face_3", 2.3561945F, sideR3, dropY3, plateW3, plateH3, plateD3, texOffU, texOffV);
        addLowerHullFace(ring, "face_4", 3.1415927F, sideR4, dropY4, plateW4, plateH4, plateD4, texOffU, texOffV);
        addLowerHullFace(ring, "face_5", 3.9269907F, sideR3, dropY3, plateW3, plateH3, plateD3, texOffU, texOffV);
        addLowerHullFace(ring, "face_6", 4.712389F, sideR2, dropY2, plateW2, plateH2, plateD2, texOffU, texOffV);
        addLowerHullFace(ring, "face_7", 5.4977875F, sideR1, dropY1, plateW1, plateH1, plateD1, texOffU, texOffV);
    }

    /**
     * Places one centred box on a circle of radius sideR in the x-z plane, at x = -sin(yaw)·sideR
     * and z = cos(yaw)·sideR, shifted by dropY, and turns it about y by the same yaw. For example,
     * yaw π/2 puts the plate at x = -sideR, z = 0.
     */
    private static void addLowerHullFace(
        PartDefinition parent,
        String name,
        float yaw,
        float sideR,
        float dropY,
        float plateWidth,
        float plateHeight,
        float plateDepth,
        int texOffU,
        int texOffV
    ) {
        float sx = -com.drabetia.skydrones.Math.sin(yaw) * sideR;
        float sz = com.drabetia.skydrones.Math.cos(yaw) * sideR;
        parent.addOrReplaceChild(name, CubeListBuilder.create()
            .texOffs(texOffU, texOffV).addBox(
                -plateWidth * 0.5F,
                -plateHeight * 0.5F,
                -plateDepth * 0.5F,
                plateWidth,
                plateHeight,
                plateDepth
            ),
            PartPose.offsetAndRotation(sx, dropY, sz, 0.0F, yaw, 0.0F));
    }

    /**
     * Builds the gun as an empty group at (x, y, z) inside the mount. It holds a square housing
     * core wrapped by eight slats, a barrel group 4.32 forward, and a muzzle ring and tip at the
     * front. With barrel length 3.9 the barrel core spans z -6.27 to -2.37 in gun space, and the
     * muzzle's rear tier at -6.68 to -6.25 overlaps its front end.
     */
    private static void addRoundedGun(
        PartDefinition parent,
        String name,
        float x,
        float y,
        float z,
        float housingRadius,
        float housingLength,
        float housingFaceWidth,
        float housingFaceHeight,
        float barrelRadius,
        float barrelLength,
        float muzzleScale
    ) {
        PartDefinition gun = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
        gun.addOrReplaceChild("housing_core", CubeListBuilder.create()
            .texOffs(82, 0).addBox(-1.58F, -1.58F, -2.6F, 3.16F, 3.16F, 5.2F),
            PartPose.ZERO);
        // The housing slats sit at radius 1.78 around the 3.16-wide core and are 5.2 - 0.18 = 5.02
        // long.
        addTubeFacesNamed(gun, "housing_face_", housingLength, housingRadius, housingFaceWidth, housingFaceHeight, 82, 40);

        PartDefinition barrel = gun.addOrReplaceChild("barrel", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -4.32F));
        barrel.addOrReplaceChild("core", CubeListBuilder.create()
            .texOffs(82, 22).addBox(-0.70F, -0.70F, -barrelLength * 0.5F, 1.4F, 1.4F, barrelLength),
            PartPose.ZERO);
        addTubeFacesNamed(barrel, "face_", barrelLength, barrelRadius, 0.96F, 0.38F, 100, 40);

        gun.addOrReplaceChild("muzzle_ring", CubeListBuilder.create()
            .texOffs(166, 0).addBox(-0.56F, -1.08F, -7.34F, 1.12F, 0.32F, 0.68F)
            .texOffs(166, 0).addBox(-0.56F, 0.76F, -7.34F, 1.12F, 0.32F, 0.68F)
            .texOffs(166, 0).addBox(-1.08F, -0.56F, -7.34F, 0.32F, 1.12F, 0.68F)
            .texOffs(166, 0).addBox(0.76F, -0.56F, -7.34F, 0.32F, 1.12F, 0.68F)
            .texOffs(166, 0).addBox(-0.88F, -0.88F, -7.34F, 0.32F, 0.32F, 0.68F)
            .texOffs(166, 0).addBox(0.56F, -0.88F, -7.34F, 0.32F, 0.32F, 0.68F)
            .texOffs(166, 0).addBox(-0.88F, 0.56F, -7.34F, 0.32F, 0.32F, 0.68F)
            .texOffs(166, 0).addBox(0.56F, 0.56F, -7.34F, 0.32F, 0.32F, 0.68F)
            .texOffs(182, 0).addBox(-0.48F, -0.94F, -7.52F, 0.96F, 0.22F, 0.22F)
            .texOffs(182, 0).addBox(-0.48F, 0.72F, -7.52F, 0.96F, 0.22F, 0.22F)
            .texOffs(182, 0).addBox(-0.94F, -0.48F, -7.52F, 0.22F, 0.96F, 0.22F)
            .texOffs(182, 0).addBox(0.72F, -0.48F, -7.52F, 0.22F, 0.96F, 0.22F)
            .texOffs(166, 0).addBox(-0.58F, -0.76F, -6.68F, 1.16F, 0.18F, 0.43F)
            .texOffs(166, 0).addBox(-0.58F, 0.58F, -6.68F, 1.16F, 0.18F, 0.43F)
            .texOffs(166, 0).addBox(-0.76F, -0.58F, -6.68F, 0.18F, 1.16F, 0.43F)
            .texOffs(166, 0).addBox(0.58F, -0.58F, -6.68F, 0.18F, 1.16F, 0.43F),
            PartPose.ZERO);

        gun.addOrReplaceChild("muzzle_tip", CubeListBuilder.create()
            .texOffs(198, 0).addBox(-0.45F, -0.45F, -7.36F, 0.9F, 0.9F, 0.1F),
            PartPose.ZERO);
    }

    /**
     * Builds one arm as an empty group at height y, turned by yaw about y. It holds a square core
     * running the full length along local z, eight slats from addTubeFacesNamed, and a joint block
     * at each end.
     */
    private static void addRoundedBar(
        PartDefinition parent,
        String name,
        float y,
        float yaw,
        float length,
        float faceRadius,
        float faceWidth,
        float faceHeight
    ) {
        PartDefinition bar = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, y, 0.0F, 0.0F, yaw, 0.0F));
        bar.addOrReplaceChild("core", CubeListBuilder.create()
            .texOffs(0, 190).addBox(-0.68F, -0.68F, -length * 0.5F, 1.36F, 1.36F, length),
            PartPose.ZERO);
        addTubeFacesNamed(bar, "face_", length, faceRadius, faceWidth, faceHeight, 108, 60);

        // With length 48, tipZ = 24 - 0.71 = 23.29, so the far joint block spans z 22.44 to 24.14
        // and the near one mirrors it, each reaching just past the core's end at 24.
        float tipZ = length * 0.5F - 0.71F;
        bar.addOrReplaceChild("joint_near", CubeListBuilder.create()
            .texOffs(204, 24).addBox(-1.23F, -0.81F, -tipZ - 0.85F, 2.46F, 1.62F, 1.7F)
            .texOffs(220, 24).addBox(-0.99F, -0.99F, -tipZ - 0.68F, 1.98F, 0.18F, 1.36F),
            PartPose.ZERO);
        bar.addOrReplaceChild("joint_far", CubeListBuilder.create()
            .texOffs(204, 24).addBox(-1.23F, -0.81F, tipZ - 0.85F, 2.46F, 1.62F, 1.7F)
            .texOffs(220, 24).addBox(-0.99F, -0.99F, tipZ - 0.68F, 1.98F, 0.18F, 1.36F),
            PartPose.ZERO);
    }

    /**
     * Adds eight slats named prefix plus 0 to 7, 45 degrees apart around the local z axis, each
     * running along z and centred on z 0.
     */
    private static void addTubeFacesNamed(
        PartDefinition parent,
        String prefix,
        float length,
        float radius,
        float width,
        float height,
        int texOffU,
        int texOffV
    ) {
        // The 0.18 trim makes the slats a little shorter than the core they wrap (5.2 gives 5.02
        // and 48 gives 47.82). The 0.10 floor keeps a real box when length is 0.28 or less.
        float slatLength = Math.max(0.10F, length - 0.18F);
        for (int face = 0; face < 8; face++) {
            float yaw = face * 0.7853982F;
            // Slats are spaced around the z axis in the x-y plane and rolled by their angle. The
            // parameter width sets the box's x size and height its y size.
            float x = -com.drabetia.skydrones.Math.sin(yaw) * radius;
            float y = com.drabetia.skydrones.Math.cos(yaw) * radius;
            parent.addOrReplaceChild(prefix + face, CubeListBuilder.create()
                .texOffs(texOffU, texOffV).addBox(
                    -width * 0.5F,
                    -height * 0.5F,
                    -slatLength * 0.5F,
                    width,
                    height,
                    slatLength
                ),
                PartPose.offsetAndRotation(x, y, 0.0F, 0.0F, 0.0F, yaw));
        }
    }

    /**
     * Works like addRadialFacesY but puts each plate at height y, so the ring needs no enclosing
     * group. The plates sit at x = -sin(yaw)·radius, z = cos(yaw)·radius and are turned by yaw.
     */
    private static void addRadialRingY(
        PartDefinition parent,
        String prefix,
        float y,
        float plateHeight,
        float radius,
        float plateWidth,
        float plateDepth,
        int texOffU,
        int texOffV
    ) {
        for (int face = 0; face < 8; face++) {
            float yaw = face * 0.7853982F;
            float x = -com.drabetia.skydrones.Math.sin(yaw) * radius;
            float z = com.drabetia.skydrones.Math.cos(yaw) * radius;
            parent.addOrReplaceChild(prefix + face, CubeListBuilder.create()
                .texOffs(texOffU, texOffV).addBox(
                    -plateWidth * 0.5F,
                    -plateHeight * 0.5F,
                    -plateDepth * 0.5F,
                    plateWidth,
                    plateHeight,
                    plateDepth
                ),
                PartPose.offsetAndRotation(x, y, z, 0.0F, yaw, 0.0F));
        }
    }

    /**
     * Builds an eight-sided sloping band from radius r0 at height y0 to r1 at y1. Each facet is a
     * group at the middle radius and height, turned by yaw, holding a plate pitched about x and
     * long enough to span the slope.
     */
    private static void addFacetedSkirt(
        PartDefinition parent,
        String prefix,
        float y0,
        float y1,
        float r0,
        float r1,
        float facetWidth,
        float facetGauge,
        int texOffU,
        int texOffV
    ) {
        // For example, y0 0, y1 3, r0 6 and r1 2 give dy 3, dr 4, a slant length of 5 and a pitch
        // of atan2(3, 4) ≈ 0.64 rad, with facets centred at radius 4 and height 1.5.
        float dy = y1 - y0;
        float dr = r0 - r1;
        float slantLength = (float) Math.sqrt(dy * dy + dr * dr);
        float pitch = (float) Math.atan2(dy, dr);
        float ringY = (y0 + y1) * 0.5F;
        float ringR = (r0 + r1) * 0.5F;

        for (int face = 0; face < 8; face++) {
            float yaw = face * 0.7853982F;
            float x = -com.drabetia.skydrones.Math.sin(yaw) * ringR;
            float z = com.drabetia.skydrones.Math.cos(yaw) * ringR;
            PartDefinition facet = parent.addOrReplaceChild(prefix + face, CubeListBuilder.create(), PartPose.offsetAndRotation(x, ringY, z, 0.0F, yaw, 0.0F));
            facet.addOrReplaceChild("plate", CubeListBuilder.create()
                .texOffs(texOffU, texOffV).addBox(
                    -facetWidth * 0.5F,
                    -facetGauge * 0.5F,
                    -slantLength * 0.5F,
                    facetWidth,
                    facetGauge,
                    slantLength
                ),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, pitch, 0.0F, 0.0F));
        }
    }

    /**
     * Places four slats at 90 degree steps, using the same rule for position and turning as the
     * eight-sided helpers. They are named prefix plus 0 to 3.
     */
    private static void addCardinalVents(
        PartDefinition parent,
        String prefix,
        float y,
        float radius,
        float slatWidth,
        float slatHeight,
        float slatDepth,
        int texOffU,
        int texOffV
    ) {
        for (int i = 0; i < 4; i++) {
            float yaw = i * 1.5707964F;
            float x = -com.drabetia.skydrones.Math.sin(yaw) * radius;
            float z = com.drabetia.skydrones.Math.cos(yaw) * radius;
            parent.addOrReplaceChild(prefix + i, CubeListBuilder.create()
                .texOffs(texOffU, texOffV).addBox(
                    -slatWidth * 0.5F,
                    -slatHeight * 0.5F,
                    -slatDepth * 0.5F,
                    slatWidth,
                    slatHeight,
                    slatDepth
                ),
                PartPose.offsetAndRotation(x, y, z, 0.0F, yaw, 0.0F));
        }
    }

    /**
     * All eight plates sit at y 0 of the parent, so their height comes from the parent's offset,
     * as addHullRing sets it with ringY. The height argument is the box's y size, not a position.
     */
    private static void addRadialFacesY(
        PartDefinition parent,
        String prefix,
        float height,
        float radius,
        float faceWidth,
        float faceDepth,
        int texOffU,
        int texOffV
    ) {
        for (int face = 0; face < 8; face++) {
            float yaw = face * 0.7853982F;
            float x = -com.drabetia.skydrones.Math.sin(yaw) * radius;
            float z = com.drabetia.skydrones.Math.cos(yaw) * radius;
            parent.addOrReplaceChild(prefix + face, CubeListBuilder.create()
                .texOffs(texOffU, texOffV).addBox(
                    -faceWidth * 0.5F,
                    -height * 0.5F,
                    -faceDepth * 0.5F,
                    faceWidth,
                    height,
                    faceDepth
                ),
                PartPose.offsetAndRotation(x, 0.0F, z, 0.0F, yaw, 0.0F));
        }
    }

    /**
     * Adds six stepped tiers from y -2.52 up to -5.44, where more negative is higher. Like the
     * tiers in addMotor, each is a wide box plus two z-end strips, and they shrink from 8.10 to
     * 1.28 wide. They belong to a "dome" child of the motor, so the motor's spin and scale carry
     * them.
     */
    private static void addMotorDome(PartDefinition motor) {
        motor.addOrReplaceChild("dome", CubeListBuilder.create()
            .texOffs(204, 52).addBox(-4.05F, -2.52F, -3.05F, 8.10F, 0.64F, 6.10F)
            .texOffs(204, 52).addBox(-3.05F, -2.52F, -4.05F, 6.10F, 0.64F, 1.00F)
            .texOffs(204, 52).addBox(-3.05F, -2.52F, 3.05F, 6.10F, 0.64F, 1.00F)
            .texOffs(232, 52).addBox(-3.30F, -3.22F, -2.48F, 6.60F, 0.68F, 4.96F)
            .texOffs(232, 52).addBox(-2.48F, -3.22F, -3.30F, 4.96F, 0.68F, 0.82F)
            .texOffs(232, 52).addBox(-2.48F, -3.22F, 2.48F, 4.96F, 0.68F, 0.82F)
            .texOffs(148, 18).addBox(-2.50F, -3.90F, -1.86F, 5.00F, 0.64F, 3.72F)
            .texOffs(148, 18).addBox(-1.86F, -3.90F, -2.50F, 3.72F, 0.64F, 0.64F)
            .texOffs(148, 18).addBox(-1.86F, -3.90F, 1.86F, 3.72F, 0.64F, 0.64F)
            .texOffs(148, 18).addBox(-1.78F, -4.52F, -1.29F, 3.56F, 0.56F, 2.58F)
            .texOffs(148, 18).addBox(-1.29F, -4.52F, -1.78F, 2.58F, 0.56F, 0.49F)
            .texOffs(148, 18).addBox(-1.29F, -4.52F, 1.29F, 2.58F, 0.56F, 0.49F)
            .texOffs(148, 18).addBox(-1.15F, -5.04F, -0.82F, 2.30F, 0.48F, 1.64F)
            .texOffs(148, 18).addBox(-0.82F, -5.04F, -1.15F, 1.64F, 0.48F, 0.33F)
            .texOffs(148, 18).addBox(-0.82F, -5.04F, 0.82F, 1.64F, 0.48F, 0.33F)
            .texOffs(148, 18).addBox(-0.64F, -5.44F, -0.47F, 1.28F, 0.34F, 0.94F)
            .texOffs(148, 18).addBox(-0.47F, -5.44F, -0.64F, 0.94F, 0.34F, 0.17F)
            .texOffs(148, 18).addBox(-0.47F, -5.44F, 0.47F, 0.94F, 0.34F, 0.17F),
            PartPose.ZERO);
    }

    /**
     * Poses the model from the render state on each call. Resets such as bottomCap.yRot = 0, and
     * the cone's unit scale when not scanning, mean those values never carry over from an earlier
     * state.
     */
    @Override
    public void setupAnim(DroneRenderState state) {
        super.setupAnim(state);

        float t = state.ageInTicks;
        // The clamp keeps gun spacing and eye scales within the ranges worked out below, and keeps
        // the (1 - charge) jitter factor from changing sign.
        float charge = com.drabetia.skydrones.Math.clamp(state.chargeProgress, 0.0F, 1.0F);
        float shotIntensity = state.combatActive ? 1.0F : 0.0F;

        boolean scanningNow = state.scanning;
        scanCone.visible = scanningNow;
        if (scanningNow) {
            // Scan mode 2 narrows the cone to 0.68 of its width and height. The pulse adds a sin
            // wave of amplitude 0.015 around 0.985.
            float modeScale = state.scanMode == 2 ? 0.68F : 1.0F;
            float pulseScale = 0.985F + com.drabetia.skydrones.Math.sin(t * 0.32F) * 0.015F;
            scanCone.xScale = modeScale * pulseScale;
            scanCone.yScale = modeScale * pulseScale;
            // A scan length of 6 maps to scale 1. For example, 3 gives 0.5, 12 gives 2 but is
            // capped at 1.60, and 1 gives about 0.17, which is raised to 0.34. Unqualified Math
            // here is java.lang.Math, while the project class is always written out in full;
            // importing it would change which class these calls reach.
            scanCone.zScale = Math.max(0.34F, Math.min(1.60F, state.scanLength / 6.0F));
            // Mode 1 fixes the pitch at 28 degrees, and other modes follow state.xRot; both are in
            // degrees and are converted to radians below.
            float pitch = state.scanMode == 1 ? 28.0F : state.xRot;
            scanCone.xRot = (float) Math.toRadians(pitch);
        } else {
            scanCone.xScale = 1.0F;
            scanCone.yScale = 1.0F;
            scanCone.zScale = 1.0F;
            scanCone.xRot = 0.0F;
        }

        // The bob has amplitude 0.28 around 15.4, the same rest offset createBodyLayer gives body.
        // A slow, small roll and pitch run at different rates on top of it.
        body.y = 15.4F + com.drabetia.skydrones.Math.sin(t * 0.11F) * 0.28F;
        body.zRot = com.drabetia.skydrones.Math.sin(t * 0.052F) * 0.022F;
        body.xRot = com.drabetia.skydrones.Math.cos(t * 0.043F) * 0.014F;

        // yRot grows linearly with age at 0.030 rad per tick, so the cap turns continuously;
        // top_module turns at 0.020 below.
        topCap.yRot = t * 0.030F;
        bottomCap.yRot = 0.0F;
        underside.yRot = 0.0F;
        thrusterCore.xScale = 1.0F;
        thrusterCore.zScale = 1.0F;
        thrusterCore.yScale = 1.0F;
        topModule.yRot = t * 0.020F;

        // The ring and iris turn in opposite directions at different rates. At full charge the
        // iris grows to 1.07 and the pupil's depth to 1.10.
        eyeRing.zRot = t * 0.006F;
        eyeIris.zRot = -t * 0.010F;
        eyePupil.y = com.drabetia.skydrones.Math.sin(t * 0.10F) * 0.03F;
        eyeIris.xScale = 1.0F + charge * 0.07F;
        eyeIris.yScale = 1.0F + charge * 0.07F;
        eyePupil.zScale = 1.0F + charge * 0.10F;

        // For example, in combat with charge 0.5 the spacing is 0.10 + 1.15 + 0.825 = 2.075, so
        // the mounts sit at x -8.175 and 8.175. The largest spacing, 2.9, puts them at ±9.0, and
        // the smallest, 0.10, at ±6.2.
        float gunSpacing = 0.10F + shotIntensity * 1.15F + charge * 1.65F;
        leftMount.x = -6.1F - gunSpacing;
        rightMount.x = 6.1F + gunSpacing;
        leftRail.xScale = 1.0F + charge * 0.05F;
        rightRail.xScale = 1.0F + charge * 0.05F;

        // The jitter fades to 0 at full charge while the yaw convergence grows. At charge 1 the
        // left gun's yaw is -0.025 + 0.055 = 0.03 and the right gun's is -0.03. The right side
        // always gets the negated terms, which keeps the pair mirrored.
        float convergencePitch = -charge * 0.025F;
        float convergenceYaw = charge * 0.055F;
        float jitter = com.drabetia.skydrones.Math.sin(t * 0.052F) * 0.025F * (1.0F - charge);

        leftGun.yRot = -0.025F + jitter + convergenceYaw;
        rightGun.yRot = 0.025F - jitter - convergenceYaw;
        leftGun.xRot = convergencePitch;
        rightGun.xRot = convergencePitch;

        // threat runs from 0 to 1 as charge goes from 0.72 to 1. For example, charge 0.86 gives
        // threat 0.5 and a roll wobble of amplitude 0.005. Below the threshold both zRot values
        // are reset to 0.
        if (charge > 0.72F) {
            float threat = (charge - 0.72F) / 0.28F;
            float wobble = com.drabetia.skydrones.Math.sin(t * 1.7F) * 0.010F * threat;
            leftGun.zRot = wobble;
            rightGun.zRot = -wobble;
        } else {
            leftGun.zRot = 0.0F;
            rightGun.zRot = 0.0F;
        }

        // Runs last because it builds the flight frame's tilt after the rest of the pose is set.
        applyMotorDamagePose(state, t);
    }

    /**
     * Decodes one two-bit code per motor from motorStateMask; motor i uses bits 2i and 2i + 1, in
     * the array order FL, FR, RL, RR. Each motor's scale and tilt go back to rest first and are
     * then set by its code. The tilt contributions are summed and applied to flightFrame, and then
     * applyCrashFallPose may add more.
     */
    private void applyMotorDamagePose(DroneRenderState state, float t) {
        ModelPart[] motors = new ModelPart[] { motorFL, motorFR, motorRL, motorRR };
        ModelPart[] cores = new ModelPart[] { motorCoreFL, motorCoreFR, motorCoreRL, motorCoreRR };

        float leftRightTilt = 0.0F;
        float frontRearTilt = 0.0F;
        for (int i = 0; i < motors.length; i++) {
            // Two bits per motor: 1 = damaged, 2 = destroyed
            int stateCode = (state.motorStateMask >> (i * 2)) & 0b11;
            // For example, mask 0b0100 gives FL code 0 and FR code 1. Code 3, like code 0, matches
            // neither branch and takes the intact path.
            ModelPart motor = motors[i];
            ModelPart core = cores[i];

            // These resets mean a motor whose code drops back from 2 or 1 returns to full size and
            // level.
            motor.zScale = 1.0F;
            motor.yScale = 1.0F;
            motor.xScale = 1.0F;
            core.zScale = 1.0F;
            core.xScale = 1.0F;
            core.yScale = 1.0F;
            motor.xRot = 0.0F;
            motor.zRot = 0.0F;

            // Shrinking to 0.001 on every axis reduces the motor, its core and its dome to a
            // speck. The continue skips the spin, core pulse, wobble and tilt sums, so a destroyed
            // motor adds nothing to leftRightTilt or frontRearTilt.
            if (stateCode == 2) {
                motor.zScale = 0.001F;
                motor.yScale = 0.001F;
                motor.xScale = 0.001F;
                continue;
            }

            // Damaged motors spin at 0.23 rad per tick and all others at 0.34. Even indices (FL,
            // RL) turn one way and odd indices (FR, RR) the other.
            float spin = stateCode == 1 ? 0.23F : 0.34F;
            float direction = (i & 1) == 0 ? 1.0F : -1.0F;
            motor.yRot = t * spin * direction;

            // Each core pulses with amplitude 0.07 in x and z and 0.10 in y. Adding the index
            // shifts the phase, so the four cores do not pulse in step.
            float coreWave = 1.0F + com.drabetia.skydrones.Math.sin(t * 0.7F + i) * 0.07F;
            core.zScale = coreWave;
            core.xScale = coreWave;
            core.yScale = 1.0F + com.drabetia.skydrones.Math.sin(t * 0.88F + i) * 0.10F;

            // Only damaged motors wobble, with pitch amplitude 0.07 and roll amplitude 0.06; each
            // motor gets its own phase from its index.
            if (stateCode == 1) {
                motor.xRot = com.drabetia.skydrones.Math.sin(t * 1.7F + i * 1.9F) * 0.07F;
                motor.zRot = com.drabetia.skydrones.Math.cos(t * 1.45F + i * 1.3F) * 0.06F;
            }

            float damageTilt = stateCode == 1 ? 0.28F : 0.0F;
            if (stateCode == 2) {
                damageTilt = 1.0F;
            }

            // Example with only FL damaged (code 1): leftRightTilt = -0.28 and frontRearTilt =
            // +0.28. flightFrame.zRot then changes by -0.021 and xRot by 0.0168.
            float lrSign = (i == 0 || i == 2) ? -1.0F : 1.0F;
            float frSign = (i == 0 || i == 1) ? 1.0F : -1.0F;
            leftRightTilt += lrSign * damageTilt;
            frontRearTilt += frSign * damageTilt;
        }

        // These use +=, so they build on the rotation flightFrame already holds.
        // applyCrashFallPose then adds its own offset on top.
        flightFrame.zRot += leftRightTilt * 0.075F;
        flightFrame.xRot += frontRearTilt * 0.060F;
        // yRot is assigned outright rather than added, giving a slow sway of amplitude 0.015.
        flightFrame.yRot = com.drabetia.skydrones.Math.sin(t * 0.035F) * 0.015F;
        applyCrashFallPose(state);
    }

    /**
     * Adds a fixed tilt toward the motor recorded as the impact slot, but only when all four motor
     * codes are 2; any other mask leaves the frame as applyMotorDamagePose set it.
     */
    private void applyCrashFallPose(DroneRenderState state) {
        int stateMask = state.motorStateMask;
        // Counts motors whose code is anything other than 2; codes 0, 1 and 3 all count.
        int activeNow = 0;
        for (int i = 0; i < 4; i++) {
            int stateCode = (stateMask >> (i * 2)) & 0b11;
            if (stateCode != 2) {
                activeNow++;
            }
        }
        if (activeNow != 0) {
            return;
        }

        // Bits 8-10 hold the impact motor slot plus one; zero means none
        int impactSlot = ((stateMask >> 8) & 0b111) - 1;
        // The three bits give -1 to 6 after the subtraction, and only 0 to 3 name a motor. For
        // example, all four destroyed is 0b10101010 = 170, and impact slot FR (1) stores 2 at bit
        // 8, so the mask is 170 + 512 = 682.
        if (impactSlot < 0 || impactSlot > 3) {
            return;
        }

        // In that FR example both signs are -1, so zRot changes by -0.115 and xRot by +0.095.
        // Destroyed motors add no damage tilt, so this is the only tilt these two methods give the
        // frame in that case.
        float leftRightSign = (impactSlot == 0 || impactSlot == 2) ? 1.0F : -1.0F;
        float frontRearSign = (impactSlot == 0 || impactSlot == 1) ? -1.0F : 1.0F;
        flightFrame.zRot += leftRightSign * 0.115F;
        flightFrame.xRot -= frontRearSign * 0.095F;
    }
}
