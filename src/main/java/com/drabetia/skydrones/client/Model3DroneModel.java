/*
 * Builds and animates a hovering drone model for the client renderer. createBodyLayer lays out a
 * part tree on a 256x256 texture: hull rings and caps, a front eye, side gun mounts, an X-shaped
 * rotor frame with four motors, and a forward scan cone, using helpers that place eight faces
 * around a ring or tube. The constructor looks up the animated parts by the same child names, so
 * names in both places must match. Each frame setupAnim reads a DroneRenderState, then hands the
 * packed motor mask to applyMotorDamagePose, which in turn calls applyCrashFallPose.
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
 * Holds direct handles to the parts it moves, so setupAnim never walks the tree by name per frame.
 */
public final class Model3DroneModel extends EntityModel<DroneRenderState> {

    /**
     * Every field is resolved once in the constructor and then mutated in place each frame by
     * setupAnim and its two helpers.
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
    /**
     * Child of leftMount, so moving the mount in setupAnim carries the gun with it.
     */
    private final ModelPart leftGun;
    private final ModelPart rightGun;
    private final ModelPart underside;
    /**
     * Nested under underside under bottomCap; its scale is reset to 1 each frame.
     */
    private final ModelPart thrusterCore;
    private final ModelPart topModule;
    /**
     * Parent of the X arms, the cross hub and all four motors, so tilting it tilts the whole rotor
     * assembly as one unit.
     */
    private final ModelPart flightFrame;
    /**
     * Motor fields are ordered FL, FR, RL, RR, and that order maps to motor slots 0 to 3 in the
     * state mask.
     */
    private final ModelPart motorFL;
    private final ModelPart motorFR;
    private final ModelPart motorRL;
    private final ModelPart motorRR;
    /**
     * Each motor has its own child named "core"; the names repeat only because each sits under a
     * different parent.
     */
    private final ModelPart motorCoreFL;
    private final ModelPart motorCoreFR;
    private final ModelPart motorCoreRL;
    private final ModelPart motorCoreRR;
    /**
     * Shown only while scanning; it is stretched and tilted in setupAnim.
     */
    private final ModelPart scanCone;

    /**
     * Each getChild name must exist in createBodyLayer under the same parent, or construction
     * fails with NoSuchElementException.
     */
    public Model3DroneModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        topCap = body.getChild("top_cap");
        bottomCap = body.getChild("bottom_cap");
        eyeRing = body.getChild("eye_ring");
        eyeIris = body.getChild("eye_iris");
        eyePupil = body.getChild("eye_pupil");
        leftMount = body.getChild("left_mount");
        rightMount = body.getChild("right_mount");
        leftRail = body.getChild("left_rail");
        rightRail = body.getChild("right_rail");
        // The guns are looked up through their mounts, not body, because addRoundedGun attaches
        // them to the mount parts.
        leftGun = leftMount.getChild("left_gun");
        rightGun = rightMount.getChild("right_gun");
        // underside hangs off bottomCap, and thruster_core hangs off underside, so the lookup must
        // follow that chain.
        underside = bottomCap.getChild("underside");
        thrusterCore = underside.getChild("thruster_core");
        topModule = body.getChild("top_module");
        flightFrame = body.getChild("flight_frame");
        motorFL = flightFrame.getChild("motor_fl");
        motorFR = flightFrame.getChild("motor_fr");
        motorRL = flightFrame.getChild("motor_rl");
        motorRR = flightFrame.getChild("motor_rr");
        // All four lookups use "core" and rely on the parent motor part to tell them apart.
        motorCoreFL = motorFL.getChild("core");
        motorCoreFR = motorFR.getChild("core");
        motorCoreRL = motorRL.getChild("core");
        motorCoreRR = motorRR.getChild("core");
        scanCone = body.getChild("scan_cone");
    }

    /**
     * Builds the static mesh that the constructor later reads. addOrReplaceChild replaces a child
     * that has the same name under the same parent, so names must stay unique within each parent
     * or earlier parts are lost.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The 15.4 pivot height is the same base value setupAnim bobs around. Every other hull
        // part hangs from this empty part, so its later scale and rotation apply to the whole
        // drone.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, 15.4F, 0.0F));
        // Hull follows a single-unit polygonal shell logic: ring walls + top/bottom caps of equal thickness.
        body.addOrReplaceChild("core", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -3.0F, -4.0F, 8.0F, 6.0F, 8.0F)
                .texOffs(32, 0).addBox(-5.0F, -2.0F, -3.0F, 1.0F, 4.0F, 6.0F)
                .texOffs(46, 0).addBox(4.0F, -2.0F, -3.0F, 1.0F, 4.0F, 6.0F)
                .texOffs(60, 0).addBox(-3.0F, -2.0F, -5.0F, 6.0F, 4.0F, 1.0F)
                .texOffs(94, 0).addBox(-3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 1.0F), PartPose.ZERO);

        // A 12x4x12 band around the middle of the core, wider than the core's 8-unit box.
        body.addOrReplaceChild("equator", CubeListBuilder.create().texOffs(132, 24).addBox(-6.0F, -2.0F, -6.0F, 12.0F, 4.0F, 12.0F), PartPose.ZERO);

        // The front shell sits at z -7, and the eye socket sits further out at -8 and below.
        // Negative Z is the face the eye and scan cone point to.
        body.addOrReplaceChild("front_shell", CubeListBuilder.create()
                .texOffs(64, 214).addBox(-5.0F, -3.5F, -7.0F, 10.0F, 7.0F, 1.0F)
                .texOffs(88, 214).addBox(-4.0F, -4.5F, -7.0F, 8.0F, 1.0F, 1.0F)
                .texOffs(108, 214).addBox(-4.0F, 3.5F, -7.0F, 8.0F, 1.0F, 1.0F)
                .texOffs(128, 214).addBox(-6.0F, -2.5F, -7.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(134, 214).addBox(5.0F, -2.5F, -7.0F, 1.0F, 5.0F, 1.0F), PartPose.ZERO);
        // The rear plate starts at z 5.9 and is 1.02 deep, so it ends at 6.92, just short of
        // mirroring the front shell's -7.
        body.addOrReplaceChild("rear_shell", CubeListBuilder.create().texOffs(128, 158).addBox(-3.95F, -2.65F, 5.9F, 7.9F, 5.3F, 1.02F), PartPose.ZERO);
        // Closed polygonal hull skin.
        addHullRing(body, "hull_main", 0.0F, 6.1F, 6.25F, 5.35F, 0.82F, 120, 0);
        // Upper and lower rings sit at y -2.25 and +2.25 around the main ring at 0. With height
        // 2.55 the upper one spans y -3.525 to -0.975.
        addHullRing(body, "hull_upper", -2.25F, 2.55F, 5.35F, 4.2F, 0.72F, 120, 12);
        // Uses the same dimensions as hull_upper but goes through the tapering builder, so its
        // eight faces are not all equal.
        addLowerHull(body, "hull_lower", 2.25F, 2.55F, 5.35F, 4.2F, 0.72F, 120, 24);

        // Two stacked layers, each built as a plate plus end strips so the outline steps inward.
        // This whole part is spun about Y in setupAnim.
        body.addOrReplaceChild("top_cap", CubeListBuilder.create()
                .texOffs(0, 190).addBox(-4.0F, -4.95F, -3.0F, 8.0F, 1.0F, 6.0F)
                .texOffs(0, 202).addBox(-3.0F, -4.95F, -4.0F, 6.0F, 1.0F, 1.0F)
                .texOffs(24, 202).addBox(-3.0F, -4.95F, 3.0F, 6.0F, 1.0F, 1.0F)
                .texOffs(40, 184).addBox(-2.0F, -5.95F, -1.0F, 4.0F, 1.0F, 2.0F)
                .texOffs(0, 205).addBox(-1.0F, -5.95F, -2.0F, 2.0F, 1.0F, 1.0F)
                .texOffs(16, 205).addBox(-1.0F, -5.95F, 1.0F, 2.0F, 1.0F, 1.0F), PartPose.ZERO);

        // Three stepped layers at y 3.2, 4.1 and 4.9, each narrower than the one above, with
        // underside and thruster hung below.
        PartDefinition bottomCap = body.addOrReplaceChild("bottom_cap", CubeListBuilder.create()
                .texOffs(64, 168).addBox(-4.5F, 3.2F, -3.5F, 9.0F, 1.0F, 7.0F)
                .texOffs(106, 168).addBox(-3.5F, 3.2F, -4.5F, 7.0F, 1.0F, 1.0F)
                .texOffs(128, 168).addBox(-3.5F, 3.2F, 3.5F, 7.0F, 1.0F, 1.0F)
                .texOffs(150, 168).addBox(-3.5F, 4.1F, -2.5F, 7.0F, 1.0F, 5.0F)
                .texOffs(184, 168).addBox(-2.5F, 4.1F, -3.5F, 5.0F, 1.0F, 1.0F)
                .texOffs(202, 168).addBox(-2.5F, 4.1F, 2.5F, 5.0F, 1.0F, 1.0F)
                .texOffs(64, 180).addBox(-2.5F, 4.9F, -1.5F, 5.0F, 1.0F, 3.0F)
                .texOffs(90, 180).addBox(-1.5F, 4.9F, -2.5F, 3.0F, 1.0F, 1.0F)
                .texOffs(104, 180).addBox(-1.5F, 4.9F, 1.5F, 3.0F, 1.0F, 1.0F), PartPose.ZERO);

        // Frames the eye in two rings at z -8 and -8.35, with four corner studs at -9.35 in front
        // of them.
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
                .texOffs(118, 224).addBox(2.5F, 2.5F, -9.35F, 1.0F, 1.0F, 1.0F), PartPose.ZERO);
        // eye_ring and eye_iris have no cubes but must exist because the constructor fetches them
        // and setupAnim writes their pose.
        body.addOrReplaceChild("eye_ring", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("eye_iris", CubeListBuilder.create(), PartPose.ZERO);
        // The pupil is 4.7 square and 0.36 thin, placed just in front of the front shell.
        // setupAnim bobs it in y and deepens it with charge.
        body.addOrReplaceChild("eye_pupil", CubeListBuilder.create().texOffs(224, 200).addBox(-2.35F, -2.35F, -7.86F, 4.7F, 4.7F, 0.36F), PartPose.ZERO);
        body.addOrReplaceChild("eye_upper_lid", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("eye_lower_lid", CubeListBuilder.create(), PartPose.ZERO);

        // The left rail spans x -10.2 to -5.0 and the right one 5.0 to 10.2, mirrored about the
        // body centre.
        body.addOrReplaceChild("left_rail", CubeListBuilder.create()
                .texOffs(0, 102).addBox(-10.2F, -0.72F, -1.1F, 5.2F, 1.44F, 2.2F)
                .texOffs(18, 102).addBox(-9.62F, -1.08F, -0.78F, 4.32F, 0.36F, 1.56F), PartPose.ZERO);

        body.addOrReplaceChild("right_rail", CubeListBuilder.create()
                .texOffs(0, 108).addBox(5.0F, -0.72F, -1.1F, 5.2F, 1.44F, 2.2F)
                .texOffs(18, 108).addBox(5.3F, -1.08F, -0.78F, 4.32F, 0.36F, 1.56F), PartPose.ZERO);

        // The ±6.1 x offsets are only the layer defaults; setupAnim overwrites mount x every frame
        // from combat and charge.
        PartDefinition leftMount = body.addOrReplaceChild("left_mount", CubeListBuilder.create()
                .texOffs(0, 84).addBox(-3.6F, -1.55F, -1.75F, 3.8F, 3.1F, 3.5F), PartPose.offset(-6.1F, 0.0F, -0.15F));
        PartDefinition rightMount = body.addOrReplaceChild("right_mount", CubeListBuilder.create()
                .texOffs(24, 84).addBox(-0.2F, -1.55F, -1.75F, 3.8F, 3.1F, 3.5F), PartPose.offset(6.1F, 0.0F, -0.15F));

        // Smooth polygonal turrets with cylinder-like faces and stepped short barrels.
        addRoundedGun(leftMount, "left_gun", -3.6F, 0.0F, -0.4F, 1.78F, 5.2F, 2.02F, 0.66F, 0.94F, 3.9F, 1.08F);
        addRoundedGun(rightMount, "right_gun", 3.6F, 0.0F, -0.4F, 1.78F, 5.2F, 2.02F, 0.66F, 0.94F, 3.9F, 1.08F);

        // Sits below bottom_cap's lowest layer, which ends at y 5.9. Its first boxes start at 5.7,
        // a 0.2 overlap that keeps the two joined.
        PartDefinition underside = bottomCap.addOrReplaceChild("underside", CubeListBuilder.create()
                .texOffs(118, 180).addBox(-1.5F, 5.7F, -0.5F, 3.0F, 1.0F, 1.0F)
                .texOffs(136, 180).addBox(-0.5F, 5.7F, -1.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(146, 180).addBox(-0.5F, 5.7F, 0.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(156, 180).addBox(-1.0F, 6.5F, -1.0F, 2.0F, 1.0F, 2.0F), PartPose.ZERO);
        // The 7.25 offset places the core's box from y 7.1 to 8.1, just under underside's last
        // box, which ends at 7.5.
        underside.addOrReplaceChild("thruster_core", CubeListBuilder.create()
                .texOffs(170, 180).addBox(-1.0F, -0.15F, -1.0F, 2.0F, 1.0F, 2.0F), PartPose.offset(0.0F, 7.25F, 0.0F));

        // Central mast and plates rise above the body, from y -10.45 down to -5.93, with the arms
        // and motors attached to it.
        PartDefinition flightFrame = body.addOrReplaceChild("flight_frame", CubeListBuilder.create()
                .texOffs(132, 4).addBox(-1.45F, -9.6F, -1.45F, 2.9F, 3.55F, 2.9F)
                .texOffs(148, 4).addBox(-2.15F, -10.45F, -2.15F, 4.3F, 1.15F, 4.3F)
                .texOffs(148, 12).addBox(-2.0F, -6.55F, -2.0F, 4.0F, 0.62F, 4.0F), PartPose.ZERO);
        // Empty grouping part, so both bars and the hub share one parent and can be posed
        // together.
        PartDefinition xArms = flightFrame.addOrReplaceChild("x_arms", CubeListBuilder.create(), PartPose.ZERO);
        // Two 48-long bars yawed plus and minus a quarter of PI cross at the centre. Their
        // half-length 24 roughly matches the motors' diagonal distance sqrt(17²+17²) ≈ 24.04.
        addRoundedBar(xArms, "bar_a", -11.19F, (float) (Math.PI * 0.25D), 48.0F, 1.14F, 1.1F, 0.28F);
        addRoundedBar(xArms, "bar_b", -11.21F, (float) (-Math.PI * 0.25D), 48.0F, 1.14F, 1.1F, 0.28F);
        // Two crossed slabs plus thin top plates, centred on the bars' height at -11.2.
        xArms.addOrReplaceChild("cross_hub", CubeListBuilder.create()
                .texOffs(204, 0).addBox(-2.25F, -0.53F, -1.55F, 4.5F, 1.06F, 3.1F)
                .texOffs(204, 8).addBox(-1.55F, -0.53F, -2.25F, 3.1F, 1.06F, 4.5F)
                .texOffs(228, 0).addBox(-1.7F, -0.75F, -1.2F, 3.4F, 0.22F, 2.4F)
                .texOffs(228, 7).addBox(-1.2F, -0.75F, -1.7F, 2.4F, 0.22F, 3.4F), PartPose.offset(0.0F, -11.2F, 0.0F));

        // Motors sit at the four diagonal corners. Front motors take core texture u 240 and rear
        // ones 248, so front and rear cores can be textured apart.
        addMotor(flightFrame, "motor_fl", -17.0F, -9.95F, -17.0F, 240, 60);
        addMotor(flightFrame, "motor_fr", 17.0F, -9.95F, -17.0F, 240, 60);
        addMotor(flightFrame, "motor_rl", -17.0F, -9.95F, 17.0F, 248, 60);
        addMotor(flightFrame, "motor_rr", 17.0F, -9.95F, 17.0F, 248, 60);

        // The mast of boxes reaches y -11.95; setupAnim spins the whole part slowly about Y.
        body.addOrReplaceChild("top_module", CubeListBuilder.create()
                .texOffs(100, 184).addBox(-2.0F, -6.95F, -1.0F, 4.0F, 1.0F, 2.0F)
                .texOffs(126, 184).addBox(-1.0F, -9.95F, -1.0F, 2.0F, 3.0F, 2.0F)
                .texOffs(140, 184).addBox(-1.5F, -10.95F, -1.5F, 3.0F, 1.0F, 3.0F)
                .texOffs(160, 184).addBox(-0.5F, -11.95F, -0.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(170, 184).addBox(-0.5F, -10.95F, -2.0F, 1.0F, 1.0F, 1.0F), PartPose.ZERO);

        // Twelve overlapping sections, each 8 units further along -Z and larger than the last.
        // Example: i=0 gives t=1/12, width 2.25 and height about 1.17; i=11 gives width 16 and
        // height 8.
        CubeListBuilder scanCone = CubeListBuilder.create();
        for (int i = 0; i < 12; i++) {
            float t = (i + 1) / 12.0F;
            // Each section grows linearly toward the full cone width and height.
            float width = 1.0F + 15.0F * t;
            float height = 0.55F + 7.45F * t;
            // Each box starts at z -8(i+1) and is 8.15 deep, so it overlaps the next section by
            // 0.15 and leaves no gaps. The whole cone is 96 units long before scaling.
            scanCone.texOffs(32, 98).addBox(-width * 0.5F, -height * 0.5F, -8.0F * (i + 1), width, height, 8.15F);
        }
        // Offsets the cone pivot to z -8.15, just ahead of the eye socket, so zScale stretches the
        // cone forward from there.
        body.addOrReplaceChild("scan_cone", scanCone, PartPose.offset(0.0F, 0.0F, -8.15F));

        // All texOffs values above must fit inside this 256x256 texture.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Builds one motor at (x, y, z) from stacked layers, adds a core below and a dome above, and
     * returns the motor part.
     */
    private static PartDefinition addMotor(PartDefinition parent, String name, float x, float y, float z, int coreU, int coreV) {
        // Each layer is a centre plate plus two end strips along Z, giving a square outline with
        // notched corners. Example for the top layer: x spans -3.7 to 3.7 and z spans -3.7 to 3.7,
        // with 0.84-deep corners cut in. Later layers shrink downward.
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
                .texOffs(148, 18).addBox(-1.18F, 1.34F, -0.88F, 2.36F, 0.3F, 1.76F)
                .texOffs(148, 18).addBox(-0.88F, 1.34F, -1.18F, 1.76F, 0.3F, 0.3F)
                .texOffs(148, 18).addBox(-0.88F, 1.34F, 0.88F, 1.76F, 0.3F, 0.3F), PartPose.offset(x, y, z));
        // The 1.72 offset puts the core box at y 1.66 to 1.96, just under the last layer, which
        // ends at 1.64. Its texture comes from the caller's coreU and coreV.
        motor.addOrReplaceChild("core", CubeListBuilder.create()
                .texOffs(coreU, coreV).addBox(-0.66F, -0.06F, -0.66F, 1.32F, 0.3F, 1.32F), PartPose.offset(0.0F, 1.72F, 0.0F));
        addMotorDome(motor);
        return motor;
    }

    // Closed polygonal ring from 8 connected faces forming a continuous hull.
    private static void addHullRing(PartDefinition body, String name, float y, float height, float radius, float xSize, float zSize, int u, int v) {
        PartDefinition ring = body.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.0F, y, 0.0F));
        addRadialFacesY(ring, "face_", height, radius, xSize, zSize, u, v);
    }

    // Lower hull ring whose faces vary in size, radius and height around the drone.
    private static void addLowerHull(PartDefinition body, String name, float y, float height, float radius, float xSize, float zSize, int u, int v) {
        // Every size is a scaled copy of the caller's values. Example with the call above (height
        // 2.55, radius 5.35, xSize 4.2): face_0 is 3.612 wide and 2.448 tall at radius 5.35, while
        // face_4 is 2.352 wide and 1.683 tall at radius 4.7615.
        PartDefinition ring = body.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.0F, y, 0.0F));
        float plateW0 = xSize * 0.86F;
        float plateW1 = xSize * 0.82F;
        float plateW2 = xSize * 0.70F;
        float plateW3 = xSize * 0.68F;
        float plateW4 = xSize * 0.56F;

        float plateH0 = height * 0.96F;
        float plateH1 = height * 1.00F;
        float plateH2 = height * 0.90F;
        float plateH3 = height * 0.80F;
        float plateH4 = height * 0.66F;

        float sideR0 = radius * 1.00F;
        float sideR1 = radius * 0.98F;
        float sideR2 = radius * 0.95F;
        float sideR3 = radius * 0.92F;
        float sideR4 = radius * 0.89F;

        // Positive drops move a face down, since model Y grows downward. face_0 sits 0.255 below
        // the ring centre and face_4 0.306 above it.
        float dropY0 = height * 0.10F;
        float dropY1 = height * 0.04F;
        float dropY2 = 0.0F;
        float dropY3 = -height * 0.05F;
        float dropY4 = -height * 0.12F;

        float plateD0 = zSize * 1.02F;
        float plateD1 = zSize;
        float plateD2 = zSize * 0.98F;
        float plateD3 = zSize * 0.94F;
        float plateD4 = zSize * 0.92F;

        // Faces taper from face_0 around both sides toward face_4.
        addLowerHullFace(ring, "face_0", 0.0F, sideR0, dropY0, plateW0, plateH0, plateD0, u, v);
        addLowerHullFace(ring, "face_1", (float) (Math.PI * 0.25D), sideR1, dropY1, plateW1, plateH1, plateD1, u, v);
        addLowerHullFace(ring, "face_2", (float) (Math.PI * 0.50D), sideR2, dropY2, plateW2, plateH2, plateD2, u, v);
        addLowerHullFace(ring, "face_3", (float) (Math.PI * 0.75D), sideR3, dropY3, plateW3, plateH3, plateD3, u, v);
        addLowerHullFace(ring, "face_4", (float) Math.PI, sideR4, dropY4, plateW4, plateH4, plateD4, u, v);
        addLowerHullFace(ring, "face_5", (float) (Math.PI * 1.25D), sideR3, dropY3, plateW3, plateH3, plateD3, u, v);
        addLowerHullFace(ring, "face_6", (float) (Math.PI * 1.50D), sideR2, dropY2, plateW2, plateH2, plateD2, u, v);
        addLowerHullFace(ring, "face_7", (float) (Math.PI * 1.75D), sideR1, dropY1, plateW1, plateH1, plateD1, u, v);
    }

    /**
     * Places a single box centred on its pivot and yaws the pivot by the same angle used to
     * compute the position, so face width follows the ring's tangent.
     */
    private static void addLowerHullFace(PartDefinition parent, String name, float angle, float radius, float y, float width, float height, float depth, int u, int v) {
        // Angle 0 sits at +Z and PI at -Z. The yaw turns each face so its width stays tangent to
        // the ring. The unqualified Math used elsewhere in this file is java.lang.Math; the trig
        // calls go through com.drabetia.skydrones.Math.
        float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
        float z = com.drabetia.skydrones.Math.cos(angle) * radius;
        parent.addOrReplaceChild(
                name,
                CubeListBuilder.create().texOffs(u, v).addBox(-width * 0.5F, -height * 0.5F, -depth * 0.5F, width, height, depth),
                PartPose.offsetAndRotation(x, y, z, 0.0F, angle, 0.0F));
    }

    // Rounded turret: cylinder-like stacked tubes + short stepped barrel.
    private static void addRoundedGun(
            PartDefinition mount,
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
            float muzzleScale) {
        // The gun part holds no cubes itself; it only carries the pivot that the housing, barrel
        // and muzzle hang from.
        PartDefinition gun = mount.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
        // The 5.2-long core fills the inside of the eight housing faces, which sit 1.78 out from
        // the axis.
        gun.addOrReplaceChild("housing_core", CubeListBuilder.create().texOffs(82, 0).addBox(-1.58F, -1.58F, -2.6F, 3.16F, 3.16F, 5.2F), PartPose.ZERO);
        // housingLength is 5.2, so the faces come out 5.02 long, trimmed by addTubeFacesNamed.
        addTubeFacesNamed(gun, "housing_face_", housingLength, housingRadius, housingFaceWidth, housingFaceHeight, 82, 40);

        // The barrel pivot sits at z -4.32. A 3.9-long barrel then spans z -6.27 to -2.37 in gun
        // space, reaching back into the housing.
        PartDefinition barrel = gun.addOrReplaceChild("barrel", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -4.32F));
        barrel.addOrReplaceChild("core", CubeListBuilder.create().texOffs(82, 22).addBox(-0.7F, -0.7F, -barrelLength * 0.5F, 1.4F, 1.4F, barrelLength), PartPose.ZERO);
        // The "face_" names don't clash with the gun's housing faces because they are added under
        // the barrel part.
        addTubeFacesNamed(barrel, "face_", barrelLength, barrelRadius, 0.96F, 0.38F, 100, 40);
        // Three rings of small boxes at z -7.34, -7.52 and -6.68 outline a rounded muzzle just
        // beyond the barrel's end.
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
                .texOffs(166, 0).addBox(0.58F, -0.58F, -6.68F, 0.18F, 1.16F, 0.43F), PartPose.ZERO);
        // A 0.1-thin cap at z -7.36, almost flush with the ring's front at -7.34.
        gun.addOrReplaceChild("muzzle_tip", CubeListBuilder.create().texOffs(198, 0).addBox(-0.45F, -0.45F, -7.36F, 0.9F, 0.9F, 0.1F), PartPose.ZERO);
    }

    // Rounded arm with polygonal faces and joint blocks at both ends.
    private static void addRoundedBar(PartDefinition parent, String name, float y, float yaw, float length, float faceRadius, float faceWidth, float faceHeight) {
        // The bar's length runs along its local Z; the yaw turns that axis, and two calls with
        // opposite yaws form the X.
        PartDefinition bar = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, y, 0.0F, 0.0F, yaw, 0.0F));
        bar.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 190).addBox(-0.68F, -0.68F, -length * 0.5F, 1.36F, 1.36F, length), PartPose.ZERO);
        // Faces are 0.18 shorter than the core, so 0.09 of core shows at each end. For length 48
        // they are 47.82 long.
        addTubeFacesNamed(bar, "face_", length, faceRadius, faceWidth, faceHeight, 108, 60);

        // Example: length 48 gives jointOffset 23.29, so each joint block spans 1.7 deep, from
        // 22.44 to 24.14 from centre, overhanging the core end at 24 by 0.14.
        float jointOffset = length * 0.5F - 0.71F;
        bar.addOrReplaceChild("joint_near", CubeListBuilder.create()
                .texOffs(204, 24).addBox(-1.23F, -0.81F, -jointOffset - 0.85F, 2.46F, 1.62F, 1.7F)
                .texOffs(220, 24).addBox(-0.99F, -0.99F, -jointOffset - 0.68F, 1.98F, 0.18F, 1.36F), PartPose.ZERO);

        bar.addOrReplaceChild("joint_far", CubeListBuilder.create()
                .texOffs(204, 24).addBox(-1.23F, -0.81F, jointOffset - 0.85F, 2.46F, 1.62F, 1.7F)
                .texOffs(220, 24).addBox(-0.99F, -0.99F, jointOffset - 0.68F, 1.98F, 0.18F, 1.36F), PartPose.ZERO);
    }

    /**
     * Places eight faces around the part's local Z axis at eighth-turn steps, rolling each face
     * about Z by its angle so it lies flat on the tube.
     */
    private static void addTubeFacesNamed(PartDefinition parent, String prefix, float length, float radius, float width, float height, int u, int v) {
        // Subtracts 0.18 so faces stop short of the ends, with a 0.1 floor so short or zero
        // lengths still give a positive box; length 0.2 yields 0.1.
        float safeLength = Math.max(0.1F, length - 0.18F);
        for (int i = 0; i < 8; i++) {
            float angle = i * ((float) Math.PI * 0.25F);
            float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
            float y = com.drabetia.skydrones.Math.cos(angle) * radius;
            // Names are prefix plus 0 to 7. A prefix reused under the same parent would overwrite
            // earlier faces.
            parent.addOrReplaceChild(
                    prefix + i,
                    CubeListBuilder.create().texOffs(u, v).addBox(-width * 0.5F, -height * 0.5F, -safeLength * 0.5F, width, height, safeLength),
                    PartPose.offsetAndRotation(x, y, 0.0F, 0.0F, 0.0F, angle));
        }
    }

    /**
     * Adds eight yawed boxes straight onto the given part at height y, with no wrapper part, named
     * name0 to name7.
     */
    private static void addRadialRingY(PartDefinition body, String name, float y, float height, float radius, float xSize, float zSize, int u, int v) {
        for (int i = 0; i < 8; i++) {
            float angle = i * ((float) Math.PI * 0.25F);
            float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
            float z = com.drabetia.skydrones.Math.cos(angle) * radius;
            body.addOrReplaceChild(name + i, CubeListBuilder.create().texOffs(u, v).addBox(-xSize * 0.5F, -height * 0.5F, -zSize * 0.5F, xSize, height, zSize), PartPose.offsetAndRotation(x, y, z, 0.0F, angle, 0.0F));
        }
    }

    /**
     * Places eight slanted plates between two radii. Each segment sits at the mid height and mid
     * radius, and its plate is pitched by atan2(dy, dr) and sized to the slant length. Example:
     * yTop 0, yBottom 3, radiusTop 6, radiusBottom 2 gives slant length 5, pitch about 0.6435 rad,
     * midY 1.5 and base radius 4.
     */
    private static void addFacetedSkirt(PartDefinition body, String name, float yTop, float yBottom, float radiusTop, float radiusBottom, float xSize, float zSize, int u, int v) {
        float dy = yBottom - yTop;
        float dr = radiusTop - radiusBottom;
        float slantLength = (float) Math.sqrt(dy * dy + dr * dr);
        float slantPitch = (float) Math.atan2(dy, dr);
        float midY = (yTop + yBottom) * 0.5F;
        float baseRadius = (radiusTop + radiusBottom) * 0.5F;
        for (int i = 0; i < 8; i++) {
            float angle = i * ((float) Math.PI * 0.25F);
            float x = -com.drabetia.skydrones.Math.sin(angle) * baseRadius;
            float z = com.drabetia.skydrones.Math.cos(angle) * baseRadius;
            PartDefinition segment = body.addOrReplaceChild(name + i, CubeListBuilder.create(), PartPose.offsetAndRotation(x, midY, z, 0.0F, angle, 0.0F));
            segment.addOrReplaceChild("plate", CubeListBuilder.create().texOffs(u, v).addBox(-xSize * 0.5F, -zSize * 0.5F, -slantLength * 0.5F, xSize, zSize, slantLength),
                    PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, slantPitch, 0.0F, 0.0F));
        }
    }

    /**
     * Four boxes at quarter-turn steps. Here zSize sets the box's vertical size and boxThickness
     * its depth along the yawed Z.
     */
    private static void addCardinalVents(PartDefinition body, String name, float y, float radius, float xSize, float zSize, float boxThickness, int u, int v) {
        for (int i = 0; i < 4; i++) {
            float angle = i * ((float) Math.PI * 0.5F);
            float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
            float z = com.drabetia.skydrones.Math.cos(angle) * radius;
            body.addOrReplaceChild(name + i, CubeListBuilder.create().texOffs(u, v).addBox(-xSize * 0.5F, -zSize * 0.5F, -boxThickness * 0.5F, xSize, zSize, boxThickness), PartPose.offsetAndRotation(x, y, z, 0.0F, angle, 0.0F));
        }
    }

    /**
     * Like addRadialRingY, but puts faces at y 0 under a wrapper part, so the wrapper's offset
     * alone sets the ring's height.
     */
    private static void addRadialFacesY(PartDefinition parent, String prefix, float height, float radius, float xSize, float zSize, int u, int v) {
        for (int i = 0; i < 8; i++) {
            float angle = i * ((float) Math.PI * 0.25F);
            float x = -com.drabetia.skydrones.Math.sin(angle) * radius;
            float z = com.drabetia.skydrones.Math.cos(angle) * radius;
            parent.addOrReplaceChild(prefix + i, CubeListBuilder.create().texOffs(u, v).addBox(-xSize * 0.5F, -height * 0.5F, -zSize * 0.5F, xSize, height, zSize), PartPose.offsetAndRotation(x, 0.0F, z, 0.0F, angle, 0.0F));
        }
    }

    /**
     * Five tiers above the motor rise from y -2.28 to -5.28, each narrower than the one below,
     * from 6.9 wide down to 1.08, using the same notched-corner layout as the motor layers.
     */
    private static void addMotorDome(PartDefinition motor) {
        motor.addOrReplaceChild("dome", CubeListBuilder.create()
                .texOffs(204, 52).addBox(-3.45F, -2.28F, -2.58F, 6.9F, 0.6F, 5.16F)
                .texOffs(204, 52).addBox(-2.58F, -2.28F, -3.45F, 5.16F, 0.6F, 0.87F)
                .texOffs(204, 52).addBox(-2.58F, -2.28F, 2.58F, 5.16F, 0.6F, 0.87F)
                .texOffs(232, 52).addBox(-2.82F, -3.02F, -2.1F, 5.64F, 0.7F, 4.2F)
                .texOffs(232, 52).addBox(-2.1F, -3.02F, -2.82F, 4.2F, 0.7F, 0.72F)
                .texOffs(232, 52).addBox(-2.1F, -3.02F, 2.1F, 4.2F, 0.7F, 0.72F)
                .texOffs(148, 18).addBox(-2.14F, -3.72F, -1.58F, 4.28F, 0.66F, 3.16F)
                .texOffs(148, 18).addBox(-1.58F, -3.72F, -2.14F, 3.16F, 0.66F, 0.56F)
                .texOffs(148, 18).addBox(-1.58F, -3.72F, 1.58F, 3.16F, 0.66F, 0.56F)
                .texOffs(148, 18).addBox(-1.52F, -4.34F, -1.1F, 3.04F, 0.58F, 2.2F)
                .texOffs(148, 18).addBox(-1.1F, -4.34F, -1.52F, 2.2F, 0.58F, 0.42F)
                .texOffs(148, 18).addBox(-1.1F, -4.34F, 1.1F, 2.2F, 0.58F, 0.42F)
                .texOffs(148, 18).addBox(-0.98F, -4.88F, -0.7F, 1.96F, 0.5F, 1.4F)
                .texOffs(148, 18).addBox(-0.7F, -4.88F, -0.98F, 1.4F, 0.5F, 0.28F)
                .texOffs(148, 18).addBox(-0.7F, -4.88F, 0.7F, 1.4F, 0.5F, 0.28F)
                .texOffs(148, 18).addBox(-0.54F, -5.28F, -0.4F, 1.08F, 0.36F, 0.8F)
                .texOffs(148, 18).addBox(-0.4F, -5.28F, -0.54F, 0.8F, 0.36F, 0.14F)
                .texOffs(148, 18).addBox(-0.4F, -5.28F, 0.4F, 0.8F, 0.36F, 0.14F), PartPose.ZERO);

    }

    /**
     * Order matters: scan cone, body and eye, guns, motors and frame, then crash tilt, with the
     * body scale set last.
     */
    @Override
    public void setupAnim(DroneRenderState state) {
        // In this render-state model API the base call resets every part to its layer pose. That
        // is why flightFrame's += tilts and fields left untouched start each frame from
        // createBodyLayer values.
        super.setupAnim(state);
        // All rotation rates below are in radians per tick of this age value.
        float time = state.ageInTicks;
        // The charge value goes through the project clamp with bounds 0 and 1 before scaling gun
        // spacing, eye size and jitter.
        float charged = com.drabetia.skydrones.Math.clamp(state.chargeProgress, 0.0F, 1.0F);
        float combat = state.combatActive ? 1.0F : 0.0F;

        // The cone's scale and tilt are written in both branches, so a hidden cone never keeps the
        // previous frame's stretch.
        scanCone.visible = state.scanning;
        if (state.scanning) {
            // Scan mode 2 narrows the cone to 0.68 of its width and height; any other mode keeps
            // full size.
            float scanScale = state.scanMode == 2 ? 0.68F : 1.0F;
            // Subtle breathing animation without clipping scan length.
            float breathe = 0.985F + com.drabetia.skydrones.Math.sin(time * 0.32F) * 0.015F;
            scanCone.xScale = scanScale * breathe;
            scanCone.yScale = scanScale * breathe;
            // Maps scanLength to length scale with limits 0.34 and 1.6. Example: 6 gives 1.0, 12
            // gives 2.0 and is capped at 1.6, and 1.5 gives 0.25 and is raised to 0.34.
            scanCone.zScale = Math.max(0.34F, Math.min(1.6F, state.scanLength / 6.0F));
            // Mode 1 fixes the tilt at 28 degrees; otherwise state.xRot is used and treated as
            // degrees by the toRadians call.
            float targetTilt = state.scanMode == 1 ? 28.0F : state.xRot;
            scanCone.xRot = (float) Math.toRadians(targetTilt);
        } else {
            scanCone.xScale = 1.0F;
            scanCone.yScale = 1.0F;
            scanCone.zScale = 1.0F;
            scanCone.xRot = 0.0F;
        }

        // Bobs the body around the same 15.4 pivot height set in createBodyLayer, with a swing
        // factor of 0.28.
        body.y = 15.4F + com.drabetia.skydrones.Math.sin(time * 0.11F) * 0.28F;
        body.zRot = com.drabetia.skydrones.Math.sin(time * 0.052F) * 0.022F;
        body.xRot = com.drabetia.skydrones.Math.cos(time * 0.043F) * 0.014F;
        // Continuous spin: at 0.03 rad per tick the cap turns once about every 209 ticks, and the
        // top module at 0.02 about every 314.
        topCap.yRot = time * 0.03F;
        // These parts are set to neutral values each frame, so they hold still in their layer
        // pose.
        bottomCap.yRot = 0.0F;
        underside.yRot = 0.0F;
        thrusterCore.xScale = 1.0F;
        thrusterCore.zScale = 1.0F;
        thrusterCore.yScale = 1.0F;
        topModule.yRot = time * 0.02F;
        eyeRing.zRot = time * 0.006F;
        eyeIris.zRot = -time * 0.01F;
        // Only the pupil bobs; the ring and iris rotate about Z instead.
        eyePupil.y = com.drabetia.skydrones.Math.sin(time * 0.1F) * 0.03F;
        // At full charge the iris grows to 1.07 and the pupil deepens to 1.1.
        eyeIris.xScale = 1.0F + charged * 0.07F;
        eyeIris.yScale = 1.0F + charged * 0.07F;
        eyePupil.zScale = 1.0F + charged * 0.1F;

        // Example: in combat at full charge the spacing is 0.1 + 1.15 + 1.65 = 2.9, so the left
        // mount moves from -6.1 to -9.0. Idle with no charge it sits at -6.2.
        float gunSpacing = 0.1F + combat * 1.15F + charged * 1.65F;
        leftMount.x = -6.1F - gunSpacing;
        rightMount.x = 6.1F + gunSpacing;

        leftRail.xScale = 1.0F + charged * 0.05F;
        rightRail.xScale = 1.0F + charged * 0.05F;

        // Sway fades out as charge rises, so at charge 1 it is zero and the guns hold steady.
        float gunSway = com.drabetia.skydrones.Math.sin(time * 0.052F) * 0.025F * (1.0F - charged);
        // The guns yaw in mirror image. At full charge leftGun.yRot is 0.03 and rightGun.yRot is
        // -0.03.
        leftGun.yRot = -0.025F + gunSway + charged * 0.055F;
        rightGun.yRot = 0.025F - gunSway - charged * 0.055F;
        leftGun.xRot = -charged * 0.025F;
        rightGun.xRot = -charged * 0.025F;
        // Jitter only starts above 0.72 charge and ramps linearly. Example: charge 0.86 gives
        // lockJitter 0.5, and charge 1 gives 1.
        if (charged > 0.72F) {
            float lockJitter = (charged - 0.72F) / 0.28F;
            leftGun.zRot = com.drabetia.skydrones.Math.sin(time * 1.7F) * 0.01F * lockJitter;
            rightGun.zRot = -com.drabetia.skydrones.Math.sin(time * 1.7F) * 0.01F * lockJitter;
        } else {
            leftGun.zRot = 0.0F;
            rightGun.zRot = 0.0F;
        }

        // Must follow the body pose but precede the scale lines, since it only touches the rotor
        // frame and motors.
        applyMotorDamagePose(state, time);
        // Halves the whole drone about the body pivot. Children inherit this scale, but body.y
        // stays a pivot position and is not shrunk.
        this.body.xScale = 0.5F;
        this.body.yScale = 0.5F;
        this.body.zScale = 0.5F;
    }

    /**
     * Reads two bits per motor from motorStateMask, in slots 0 to 3 matching FL, FR, RL, RR. State
     * 1 slows, wobbles and tilts the frame; state 2 collapses the motor. Any other value,
     * including 3, behaves as healthy.
     */
    private void applyMotorDamagePose(DroneRenderState state, float time) {
        // Array index i must match the mask slot, so the order here has to agree with the field
        // comments and the sign rules below.
        ModelPart[] motors = { motorFL, motorFR, motorRL, motorRR };
        ModelPart[] cores = { motorCoreFL, motorCoreFR, motorCoreRL, motorCoreRR };
        float shiftRollTarget = 0.0F;
        float shiftPitchTarget = 0.0F;
        for (int i = 0; i < 4; i++) {
            // Example: mask 0b0100 gives slot 0 the value 0 and slot 1 (FR) the value 1.
            int motorDamageState = (state.motorStateMask >> (i * 2)) & 0b11;
            ModelPart motor = motors[i];
            ModelPart core = cores[i];

            // Scale and tilt are reset per motor before any branch, so a motor that recovers loses
            // its previous collapse or wobble.
            motor.zScale = 1.0F;
            motor.yScale = 1.0F;
            motor.xScale = 1.0F;
            core.zScale = 1.0F;
            core.xScale = 1.0F;
            core.yScale = 1.0F;
            motor.xRot = 0.0F;
            motor.zRot = 0.0F;

            // Scaling to 0.001 hides the motor together with its core and dome, which are its
            // children.
            if (motorDamageState == 2) {
                motor.zScale = 0.001F;
                motor.yScale = 0.001F;
                motor.xScale = 0.001F;
                // Skipping here leaves this motor out of the spin, wobble and frame tilt below.
                continue;
            }

            // Healthy motors turn at 0.34 rad per tick, about one turn every 18.5 ticks; damaged
            // ones at 0.23, about every 27.3.
            float spin = motorDamageState == 1 ? 0.23F : 0.34F;
            // Slots 0 and 2 (FL and RL) spin one way, and slots 1 and 3 the other.
            motor.yRot = time * spin * ((i & 1) == 0 ? 1.0F : -1.0F);

            // Adding i offsets each core's pulse phase so the four don't pulse in step.
            float coreBreath = 1.0F + com.drabetia.skydrones.Math.sin(time * 0.7F + i) * 0.07F;
            core.zScale = coreBreath;
            core.xScale = coreBreath;
            core.yScale = 1.0F + com.drabetia.skydrones.Math.sin(time * 0.88F + i) * 0.1F;

            // Wobble only applies to damaged motors; healthy ones keep the zero tilt set above.
            if (motorDamageState == 1) {
                motor.xRot = com.drabetia.skydrones.Math.sin(time * 1.7F + i * 1.9F) * 0.07F;
                motor.zRot = com.drabetia.skydrones.Math.cos(time * 1.45F + i * 1.3F) * 0.06F;
            }

            float damageTilt = motorDamageState == 1 ? 0.28F : 0.0F;
            if (motorDamageState == 2) {
                damageTilt = 1.0F;
            }
            // Left motors (0 and 2) push roll negative, and front motors (0 and 1) push pitch
            // positive. Example: FL and FR both damaged cancel in roll, while pitch totals 0.56
            // and gives xRot +0.0336.
            float rollSign = (i == 0 || i == 2) ? -1.0F : 1.0F;
            float pitchSign = (i == 0 || i == 1) ? 1.0F : -1.0F;
            shiftRollTarget += rollSign * damageTilt;
            shiftPitchTarget += pitchSign * damageTilt;
        }
        // Example: only FL in state 1 gives damageTilt 0.28. zRot then changes by -0.021 and xRot
        // by 0.0168.
        flightFrame.zRot += shiftRollTarget * 0.075F;
        flightFrame.xRot += shiftPitchTarget * 0.06F;
        // Frame yaw is assigned, not added, so it is a small sway of 0.015 scale independent of
        // damage.
        flightFrame.yRot = com.drabetia.skydrones.Math.sin(time * 0.035F) * 0.015F;
        // Runs after the damage tilt so the crash tilt stacks on top. With every motor destroyed
        // the damage loop has added nothing.
        applyCrashFallPose(state);
    }


    /**
     * Adds a fixed extra tilt toward one motor, but only when all four motors are in state 2 and
     * bits 8 to 10 of the mask name a valid motor.
     */
    private void applyCrashFallPose(DroneRenderState state) {
        int mask = state.motorStateMask;
        // Slot values 0, 1 and 3 all count as not destroyed here.
        int nonDestroyedMotors = 0;
        for (int i = 0; i < 4; i++) {
            int motorState = (mask >> (i * 2)) & 0b11;
            if (motorState != 2) {
                nonDestroyedMotors += 1;
            }
        }
        if (nonDestroyedMotors != 0) {
            return;
        }

        // Bits 8 to 10 store the motor number plus one, so 0 means none and 5 to 7 are out of
        // range; both leave the pose alone.
        int motorIndex = ((mask >> 8) & 0b111) - 1;
        if (motorIndex < 0 || motorIndex > 3) {
            return;
        }

        // Example: mask 0x1AA has all four slots at 2 and motor index 0 (FL). That gives zRot
        // +0.115 and, because pitchSign is -1, xRot +0.095.
        float rollSign = (motorIndex == 0 || motorIndex == 2) ? 1.0F : -1.0F;
        float pitchSign = (motorIndex == 0 || motorIndex == 1) ? -1.0F : 1.0F;
        flightFrame.zRot += rollSign * 0.115F;
        flightFrame.xRot -= pitchSign * 0.095F;
    }

}
