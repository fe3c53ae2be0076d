/*
 * Builds the geometry of a large drone once and then poses it on every frame from a
 * DroneRenderState. createBodyLayer nests every part under one "body" part, so the body's bob,
 * tilt and scale move the whole drone. Helper methods place plates in rings of eight around an
 * axis to make round-looking hulls, tubes and bars. The constructor then looks up by name the
 * parts that setupAnim animates. setupAnim drives the scan cone, idle motion and gun charge, then
 * calls applyMotorDamagePose, which decodes a per-motor bit mask and finishes with
 * applyCrashFallPose; the final body and motor scaling must come after that call.
 */
package com.drabetia.skydrones.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class BigDroneModel extends EntityModel<DroneRenderState> {
    /**
     * References resolved once in the constructor, so setupAnim writes transforms straight to
     * these parts without looking them up by name each frame.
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
    private final ModelPart leftGun;
    private final ModelPart rightGun;
    private final ModelPart underside;
    private final ModelPart thrusterCore;
    private final ModelPart topModule;
    private final ModelPart flightFrame;
    private final ModelPart motorFL;
    private final ModelPart motorFR;
    private final ModelPart motorRL;
    private final ModelPart motorRR;
    private final ModelPart motorCoreFL;
    private final ModelPart motorCoreFR;
    private final ModelPart motorCoreRL;
    private final ModelPart motorCoreRR;
    private final ModelPart scanCone;

    /**
     * Each name and nesting level here must match createBodyLayer exactly. For example, left_gun
     * is a child of left_mount, thruster_core of underside, which is a child of bottom_cap, and
     * each motor's "core" sits under its own motor.
     */
    public BigDroneModel(ModelPart root) {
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
        // The guns are fetched from their mounts rather than from body, so when setupAnim moves a
        // mount's x the gun travels with it.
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
        // All four cores share the name "core"; this works because each lookup is scoped to its
        // own motor part.
        this.motorCoreFL = this.motorFL.getChild("core");
        this.motorCoreFR = this.motorFR.getChild("core");
        this.motorCoreRL = this.motorRL.getChild("core");
        this.motorCoreRR = this.motorRR.getChild("core");
        this.scanCone = this.body.getChild("scan_cone");
    }

    /**
     * Only "body" hangs off the root, so every other part inherits its pose; the returned layer
     * maps texture offsets onto a 256 by 256 sheet.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The 15.9 rest height is repeated as the base of the bob in setupAnim; changing one
        // without the other shifts where the drone floats.
        PartDefinition body = root.addOrReplaceChild(
                "body",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 15.9F, 0.0F));

        // A 10 by 8 by 10 block with a one-unit plate on each of the four sides, 6 tall and 8
        // wide.
        body.addOrReplaceChild(
                "core",
                CubeListBuilder.create()
                        .texOffs(15, 0).addBox(-5.0F, -4.0F, -5.0F, 10.0F, 8.0F, 10.0F)
                        .texOffs(55, 0).addBox(-6.0F, -3.0F, -4.0F, 1.0F, 6.0F, 8.0F)
                        .texOffs(134, 0).addBox(5.0F, -3.0F, -4.0F, 1.0F, 6.0F, 8.0F)
                        .texOffs(169, 2).addBox(-4.0F, -3.0F, -6.0F, 8.0F, 6.0F, 1.0F)
                        .texOffs(238, 4).addBox(-4.0F, -3.0F, 5.0F, 8.0F, 6.0F, 1.0F),
                PartPose.ZERO);

        // A 14 by 5 by 14 band around the middle, wider than the core.
        body.addOrReplaceChild(
                "equator",
                CubeListBuilder.create()
                        .texOffs(132, 24).addBox(-7.0F, -2.5F, -7.0F, 14.0F, 5.0F, 14.0F),
                PartPose.ZERO);

        // Front face plate at z -8 to -7 with thin strips on its top, bottom and sides, so the
        // front of the drone points toward negative Z.
        body.addOrReplaceChild(
                "front_shell",
                CubeListBuilder.create()
                        .texOffs(64, 214).addBox(-6.0F, -4.0F, -8.0F, 12.0F, 8.0F, 1.0F)
                        .texOffs(92, 214).addBox(-5.0F, -5.0F, -8.0F, 10.0F, 1.0F, 1.0F)
                        .texOffs(116, 214).addBox(-5.0F, 4.0F, -8.0F, 10.0F, 1.0F, 1.0F)
                        .texOffs(140, 214).addBox(-7.0F, -3.0F, -8.0F, 1.0F, 6.0F, 1.0F)
                        .texOffs(146, 214).addBox(6.0F, -3.0F, -8.0F, 1.0F, 6.0F, 1.0F),
                PartPose.ZERO);

        body.addOrReplaceChild(
                "rear_shell",
                CubeListBuilder.create()
                        .texOffs(128, 160).addBox(-4.7F, -3.0F, 7.05F, 9.4F, 6.0F, 1.14F),
                PartPose.ZERO);

        // Three rings of eight plates, one at the centre and two offset by -2.7 and +2.7 on Y.
        // They share texture column 120 and use rows 0, 12 and 24; the lower ring uses tapered
        // plates instead of equal ones.
        addHullRing(body, "hull_main", 0.0F, 7.3F, 7.1F, 6.1F, 0.90F, 120, 0);
        addHullRing(body, "hull_upper", -2.7F, 3.0F, 6.1F, 4.9F, 0.78F, 120, 12);
        addLowerHull(body, "hull_lower", 2.7F, 3.0F, 6.1F, 4.9F, 0.78F, 120, 24);

        // Two stacked tiers, each a centre slab with narrow strips on its front and back edges,
        // giving a stepped rounded top; setupAnim spins this part about Y.
        body.addOrReplaceChild(
                "top_cap",
                CubeListBuilder.create()
                        .texOffs(0, 190).addBox(-5.5F, -5.4F, -4.5F, 11.0F, 1.0F, 9.0F)
                        .texOffs(0, 202).addBox(-4.5F, -5.4F, -5.5F, 9.0F, 1.0F, 1.0F)
                        .texOffs(24, 202).addBox(-4.5F, -5.4F, 4.5F, 9.0F, 1.0F, 1.0F)
                        .texOffs(40, 184).addBox(-3.5F, -6.4F, -2.5F, 7.0F, 1.0F, 5.0F)
                        .texOffs(0, 205).addBox(-2.5F, -6.4F, -3.5F, 5.0F, 1.0F, 1.0F)
                        .texOffs(16, 205).addBox(-2.5F, -6.4F, 2.5F, 5.0F, 1.0F, 1.0F),
                PartPose.ZERO);

        // Held in a variable because "underside" is attached to it below.
        PartDefinition bottomCap = body.addOrReplaceChild(
                "bottom_cap",
                CubeListBuilder.create()
                        .texOffs(64, 168).addBox(-5.5F, 3.9F, -4.5F, 11.0F, 1.0F, 9.0F)
                        .texOffs(106, 168).addBox(-4.5F, 3.9F, -5.5F, 9.0F, 1.0F, 1.0F)
                        .texOffs(128, 168).addBox(-4.5F, 3.9F, 4.5F, 9.0F, 1.0F, 1.0F)
                        .texOffs(150, 168).addBox(-4.5F, 4.8F, -3.5F, 9.0F, 1.0F, 7.0F)
                        .texOffs(184, 168).addBox(-3.5F, 4.8F, -4.5F, 7.0F, 1.0F, 1.0F)
                        .texOffs(202, 168).addBox(-3.5F, 4.8F, 3.5F, 7.0F, 1.0F, 1.0F)
                        .texOffs(64, 180).addBox(-3.5F, 5.6F, -2.5F, 7.0F, 1.0F, 5.0F)
                        .texOffs(90, 180).addBox(-2.5F, 5.6F, -3.5F, 5.0F, 1.0F, 1.0F)
                        .texOffs(104, 180).addBox(-2.5F, 5.6F, 2.5F, 5.0F, 1.0F, 1.0F),
                PartPose.ZERO);

        // Four bars forming a square frame whose front face lies at z -9, one unit in front of the
        // front shell.
        body.addOrReplaceChild(
                "upper_eye_socket",
                CubeListBuilder.create()
                        .texOffs(152, 214).addBox(-3.5F, -3.5F, -9.0F, 7.0F, 1.0F, 1.0F)
                        .texOffs(170, 214).addBox(-3.5F, 2.5F, -9.0F, 7.0F, 1.0F, 1.0F)
                        .texOffs(188, 214).addBox(-3.5F, -2.5F, -9.0F, 1.0F, 5.0F, 1.0F)
                        .texOffs(194, 214).addBox(2.5F, -2.5F, -9.0F, 1.0F, 5.0F, 1.0F),
                PartPose.ZERO);

        // Ring and iris parts have no cubes; they exist so the constructor lookups succeed and
        // setupAnim has transforms to write.
        body.addOrReplaceChild("upper_eye_ring", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("upper_eye_iris", CubeListBuilder.create(), PartPose.ZERO);

        // All three pupils share texture offset 224, 200 and start at z -9.15 or -9.12, just in
        // front of the sockets' -9.0 face.
        body.addOrReplaceChild(
                "upper_eye_pupil",
                CubeListBuilder.create()
                        .texOffs(224, 200).addBox(-2.0F, -1.5F, -9.15F, 4.0F, 3.0F, 0.34F),
                PartPose.ZERO);

        // A 3 by 3 frame of one-unit bars on the lower left front, leaving a one-unit hole at x
        // -5.5 where the pupil sits.
        body.addOrReplaceChild(
                "lower_left_eye_socket",
                CubeListBuilder.create()
                        .texOffs(200, 214).addBox(-6.5F, 0.5F, -9.0F, 3.0F, 1.0F, 1.0F)
                        .texOffs(210, 214).addBox(-6.5F, 2.5F, -9.0F, 3.0F, 1.0F, 1.0F)
                        .texOffs(220, 214).addBox(-6.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F)
                        .texOffs(226, 214).addBox(-4.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F),
                PartPose.ZERO);

        body.addOrReplaceChild("lower_left_eye_ring", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("lower_left_eye_iris", CubeListBuilder.create(), PartPose.ZERO);

        body.addOrReplaceChild(
                "lower_left_eye_pupil",
                CubeListBuilder.create()
                        .texOffs(224, 200).addBox(-5.5F, 1.5F, -9.12F, 1.0F, 1.0F, 0.30F),
                PartPose.ZERO);

        // Mirror of the left socket across X, with its hole at x 4.5 to 5.5.
        body.addOrReplaceChild(
                "lower_right_eye_socket",
                CubeListBuilder.create()
                        .texOffs(64, 224).addBox(3.5F, 0.5F, -9.0F, 3.0F, 1.0F, 1.0F)
                        .texOffs(74, 224).addBox(3.5F, 2.5F, -9.0F, 3.0F, 1.0F, 1.0F)
                        .texOffs(84, 224).addBox(3.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F)
                        .texOffs(90, 224).addBox(5.5F, 1.5F, -9.0F, 1.0F, 1.0F, 1.0F),
                PartPose.ZERO);

        body.addOrReplaceChild("lower_right_eye_ring", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("lower_right_eye_iris", CubeListBuilder.create(), PartPose.ZERO);

        body.addOrReplaceChild(
                "lower_right_eye_pupil",
                CubeListBuilder.create()
                        .texOffs(224, 200).addBox(4.5F, 1.5F, -9.12F, 1.0F, 1.0F, 0.30F),
                PartPose.ZERO);

        // The rails span x -13.8 to -6.3 and 6.3 to 13.8, mirror images of each other with a
        // thinner strip on top.
        body.addOrReplaceChild(
                "left_rail",
                CubeListBuilder.create()
                        .texOffs(0, 104).addBox(-13.8F, -0.95F, -1.35F, 7.5F, 1.9F, 2.7F)
                        .texOffs(22, 104).addBox(-12.7F, -1.3F, -0.98F, 6.2F, 0.46F, 1.96F),
                PartPose.ZERO);

        body.addOrReplaceChild(
                "right_rail",
                CubeListBuilder.create()
                        .texOffs(0, 110).addBox(6.3F, -0.95F, -1.35F, 7.5F, 1.9F, 2.7F)
                        .texOffs(22, 110).addBox(6.5F, -1.3F, -0.98F, 6.2F, 0.46F, 1.96F),
                PartPose.ZERO);

        // The left box spans local x -4.6 to 0.5 and the right -0.5 to 4.6, mirrored. The ±7.8
        // offsets are only the rest pose; setupAnim overwrites x with a value pushed further out
        // by combat and charge.
        PartDefinition leftMount = body.addOrReplaceChild(
                "left_mount",
                CubeListBuilder.create()
                        .texOffs(0, 84).addBox(-4.6F, -1.95F, -2.3F, 5.1F, 3.9F, 4.6F),
                PartPose.offset(-7.8F, -0.10F, -0.30F));

        // Offset -4.7 places the gun at the outer end of the left mount; the right gun uses +4.7.
        // Both share every other argument, so they are identical apart from side.
        addRoundedGun(leftMount, "left_gun", -4.7F, 0.0F, -0.55F, 2.32F, 6.8F, 2.58F, 0.78F, 1.14F, 5.15F, 1.42F);

        PartDefinition rightMount = body.addOrReplaceChild(
                "right_mount",
                CubeListBuilder.create()
                        .texOffs(24, 84).addBox(-0.5F, -1.95F, -2.3F, 5.1F, 3.9F, 4.6F),
                PartPose.offset(7.8F, -0.10F, -0.30F));

        addRoundedGun(rightMount, "right_gun", 4.7F, 0.0F, -0.55F, 2.32F, 6.8F, 2.58F, 0.78F, 1.14F, 5.15F, 1.42F);

        // Stepped pad under the bottom cap, from y 6.4 down to 8.2.
        PartDefinition underside = bottomCap.addOrReplaceChild(
                "underside",
                CubeListBuilder.create()
                        .texOffs(118, 180).addBox(-2.5F, 6.4F, -1.5F, 5.0F, 1.0F, 3.0F)
                        .texOffs(136, 180).addBox(-1.5F, 6.4F, -2.5F, 3.0F, 1.0F, 1.0F)
                        .texOffs(146, 180).addBox(-1.5F, 6.4F, 1.5F, 3.0F, 1.0F, 1.0F)
                        .texOffs(156, 180).addBox(-1.5F, 7.2F, -1.5F, 3.0F, 1.0F, 3.0F),
                PartPose.ZERO);

        // Offset 8 with a box starting at -0.15 puts the thruster core from y 7.85 to 8.85, just
        // below the underside pad.
        underside.addOrReplaceChild(
                "thruster_core",
                CubeListBuilder.create()
                        .texOffs(170, 180).addBox(-1.5F, -0.15F, -1.5F, 3.0F, 1.0F, 3.0F),
                PartPose.offset(0.0F, 8.0F, 0.0F));

        // Frame pieces stacked above the body: a column from y -11.5 to -7.4, a wide plate at its
        // top and a thin plate at its base.
        PartDefinition flightFrame = body.addOrReplaceChild(
                "flight_frame",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.8F, -11.5F, -1.8F, 3.6F, 4.1F, 3.6F)
                        .texOffs(0, 28).addBox(-2.7F, -12.4F, -2.7F, 5.4F, 1.35F, 5.4F)
                        .texOffs(16, 28).addBox(-2.4F, -7.52F, -2.4F, 4.8F, 0.72F, 4.8F),
                PartPose.ZERO);

        // An empty group holding two bars crossed at ±45 degrees about Y plus a hub where they
        // meet.
        PartDefinition xArms = flightFrame.addOrReplaceChild("x_arms", CubeListBuilder.create(), PartPose.ZERO);
        // Each bar is 60.4 long, so it reaches 30.2 from the centre along its diagonal. The motors
        // at ±21.4 on both X and Z sit about 30.26 from the centre, right at the bar ends.
        addRoundedBar(xArms, "bar_a", -13.22F, (float) (Math.PI * 0.25D), 60.4F, 1.36F, 1.3F, 0.32F);
        addRoundedBar(xArms, "bar_b", -13.24F, (float) -(Math.PI * 0.25D), 60.4F, 1.36F, 1.3F, 0.32F);

        // The hub's offset of -13.23 lies between the two bar heights, and its two crossing slabs
        // plus two thin top plates form a rounded square.
        xArms.addOrReplaceChild(
                "cross_hub",
                CubeListBuilder.create()
                        .texOffs(204, 0).addBox(-2.62F, -0.64F, -1.81F, 5.25F, 1.28F, 3.62F)
                        .texOffs(204, 8).addBox(-1.81F, -0.64F, -2.62F, 3.62F, 1.28F, 5.25F)
                        .texOffs(228, 0).addBox(-2.08F, -0.86F, -1.46F, 4.15F, 0.22F, 2.92F)
                        .texOffs(228, 7).addBox(-1.46F, -0.86F, -2.08F, 2.92F, 0.22F, 4.15F),
                PartPose.offset(0.0F, -13.23F, 0.0F));

        // Front motors take their core texture from column 240 and rear motors from 248; all four
        // use row 60.
        addMotor(flightFrame, "motor_fl", -21.4F, -11.8F, -21.4F, 240, 60);
        addMotor(flightFrame, "motor_fr", 21.4F, -11.8F, -21.4F, 240, 60);
        addMotor(flightFrame, "motor_rl", -21.4F, -11.8F, 21.4F, 248, 60);
        addMotor(flightFrame, "motor_rr", 21.4F, -11.8F, 21.4F, 248, 60);

        body.addOrReplaceChild(
                "top_module",
                CubeListBuilder.create()
                        .texOffs(100, 184).addBox(-3.5F, -7.4F, -2.5F, 7.0F, 1.0F, 5.0F)
                        .texOffs(126, 184).addBox(-1.5F, -10.4F, -1.5F, 3.0F, 3.0F, 3.0F)
                        .texOffs(140, 184).addBox(-2.5F, -11.4F, -2.0F, 5.0F, 1.0F, 4.0F)
                        .texOffs(160, 184).addBox(-1.0F, -12.4F, -1.0F, 2.0F, 1.0F, 2.0F)
                        .texOffs(170, 184).addBox(-1.0F, -11.4F, -3.0F, 2.0F, 1.0F, 1.0F),
                PartPose.ZERO);

        // Twelve boxes, each wider and taller than the last, stepping away from the model toward
        // negative Z. For i=0, t is 1/12, giving 2.25 by about 1.17 at z -8; for i=11, t is 1,
        // giving 16 by 8 at z -96. Each box is 8.15 deep on an 8 step, so neighbours overlap by
        // 0.15.
        CubeListBuilder scanCone = CubeListBuilder.create();
        for (int i = 0; i < 12; i++) {
            float t = (i + 1) / 12.0F;
            float spanX = 1.0F + t * 15.0F;
            float spanY = 0.55F + t * 7.45F;
            scanCone.texOffs(0, 50).addBox(
                    -spanX * 0.5F,
                    -spanY * 0.5F,
                    -8.0F * (i + 1),
                    spanX,
                    spanY,
                    8.15F);
        }

        // The -9.3 offset starts the cone 0.3 in front of the eye sockets' front face at z -9.
        body.addOrReplaceChild(
                "scan_cone",
                scanCone,
                PartPose.offset(0.0F, 0.0F, -9.3F));

        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Four tiers, each a centre slab plus two narrow strips on its front and back, shrinking in
     * width as they go down from y -1.68 to about 1.76. This gives a rounded, tapering rotor
     * housing centred on (x, y, z) in the parent's space.
     */
    private static PartDefinition addMotor(PartDefinition parent, String name, float x, float y, float z, int coreU, int coreV) {
        PartDefinition motor = parent.addOrReplaceChild(
                name,
                CubeListBuilder.create()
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
                        .texOffs(148, 18).addBox(-1.04F, 1.42F, 1.04F, 2.08F, 0.34F, 0.34F),
                PartPose.offset(x, y, z));

        // Offset 1.84 puts the core's top at 1.78, just under the lowest tier; setupAnim flickers
        // this part's scale.
        motor.addOrReplaceChild(
                "core",
                CubeListBuilder.create()
                        .texOffs(coreU, coreV).addBox(-0.78F, -0.06F, -0.78F, 1.56F, 0.34F, 1.56F),
                PartPose.offset(0.0F, 1.84F, 0.0F));

        // The dome adds four more tiers above the housing, from y -1.9 up to -4.02.
        addMotorDome(motor);
        return motor;
    }

    /**
     * Wraps a ring of eight equal plates in its own group offset on Y, so the whole ring can move
     * as one part.
     */
    private static void addHullRing(PartDefinition parent, String prefix, float y, float plateHeight, float innerRadius, float plateWidth, float plateDepth, int u, int v) {
        PartDefinition ring = parent.addOrReplaceChild(prefix, CubeListBuilder.create(), PartPose.offset(0.0F, y, 0.0F));
        addRadialFacesY(ring, "face_", plateHeight, innerRadius, plateWidth, plateDepth, u, v);
    }

    /**
     * Builds eight tapered plates whose size, radius, height offset and depth shrink from face_0
     * to face_4. The pairs 1 and 7, 2 and 6, and 3 and 5 reuse the same values, so the ring is
     * mirror symmetric across the plane x = 0.
     */
    private static void addLowerHull(PartDefinition parent, String prefix, float y, float plateHeight, float innerRadius, float plateWidth, float plateDepth, int u, int v) {
        PartDefinition ring = parent.addOrReplaceChild(prefix, CubeListBuilder.create(), PartPose.offset(0.0F, y, 0.0F));
        // Width, height, radius, vertical shift and depth factors run in parallel arrays indexed 0
        // to 4; index 0 is the face at +Z and index 4 the face at -Z, the side with the eye
        // sockets.
        float plateW0 = plateWidth * 0.86F;
        float plateW1 = plateWidth * 0.82F;
        float plateW2 = plateWidth * 0.70F;
        float plateW3 = plateWidth * 0.68F;
        float plateW4 = plateWidth * 0.56F;
        float plateH0 = plateHeight * 0.96F;
        float plateH1 = plateHeight * 1.0F;
        float plateH2 = plateHeight * 0.90F;
        float plateH3 = plateHeight * 0.80F;
        float plateH4 = plateHeight * 0.66F;
        float sideR0 = innerRadius * 1.0F;
        float sideR1 = innerRadius * 0.98F;
        float sideR2 = innerRadius * 0.95F;
        float sideR3 = innerRadius * 0.92F;
        float sideR4 = innerRadius * 0.89F;
        float dropY0 = plateHeight * 0.10F;
        float dropY1 = plateHeight * 0.04F;
        float dropY2 = 0.0F;
        float dropY3 = -plateHeight * 0.05F;
        float dropY4 = -plateHeight * 0.12F;
        float plateD0 = plateDepth * 1.02F;
        float plateD1 = plateDepth;
        float plateD2 = plateDepth * 0.98F;
        float plateD3 = plateDepth * 0.94F;
        float plateD4 = plateDepth * 0.92F;

        // With the values passed here (plateWidth 4.9, plateHeight 3.0, radius 6.1), face_0 is
        // 4.214 wide, 2.88 tall, at radius 6.1 and y 0.3. face_4 is 2.744 wide, 1.98 tall, at
        // radius 5.429 and y -0.36.
        addLowerHullFace(ring, "face_0", 0.0F, sideR0, dropY0, plateW0, plateH0, plateD0, u, v);
        addLowerHullFace(ring, "face_1", (float) (Math.PI * 0.25D), sideR1, dropY1, plateW1, plateH1, plateD1, u, v);
        addLowerHullFace(ring, "face_2", (float) (Math.PI * 0.5D), sideR2, dropY2, plateW2, plateH2, plateD2, u, v);
        addLowerHullFace(ring, "face_3", (float) (Math.PI * 0.75D), sideR3, dropY3, plateW3, plateH3, plateD3, u, v);
        addLowerHullFace(ring, "face_4", (float) Math.PI, sideR4, dropY4, plateW4, plateH4, plateD4, u, v);
        addLowerHullFace(ring, "face_5", (float) (Math.PI * 1.25D), sideR3, dropY3, plateW3, plateH3, plateD3, u, v);
        addLowerHullFace(ring, "face_6", (float) (Math.PI * 1.5D), sideR2, dropY2, plateW2, plateH2, plateD2, u, v);
        addLowerHullFace(ring, "face_7", (float) (Math.PI * 1.75D), sideR1, dropY1, plateW1, plateH1, plateD1, u, v);
    }

    /**
     * Same placement as the radial rings: the plate centre lands at (-sin yaw, cos yaw) times the
     * radius in XZ, and the plate is turned by yaw so its width runs along the ring. The box is
     * centred on its own origin.
     */
    private static void addLowerHullFace(PartDefinition ring, String name, float yaw, float radius, float y, float w, float h, float d, int u, int v) {
        float cx = -com.drabetia.skydrones.Math.sin(yaw) * radius;
        float cz = com.drabetia.skydrones.Math.cos(yaw) * radius;
        ring.addOrReplaceChild(
                name,
                CubeListBuilder.create()
                        .texOffs(u, v)
                        .addBox(-w * 0.5F, -h * 0.5F, -d * 0.5F, w, h, d),
                PartPose.offsetAndRotation(cx, y, cz, 0.0F, yaw, 0.0F));
    }

    /**
     * Only housingRadius, housingFaceWidth, housingFaceHeight, barrelRadius and barrelLength change
     * the geometry. The housing core, barrel offset and muzzle positions are fixed values.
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
            float muzzleScale) {
        // An empty group at the given offset, so the housing, barrel and muzzle can be built
        // around a shared local origin.
        PartDefinition gun = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));

        // A 4.04 square core running from z -3.4 to 3.4, centred in the gun.
        gun.addOrReplaceChild(
                "housing_core",
                CubeListBuilder.create()
                        .texOffs(82, 0).addBox(-2.02F, -2.02F, -3.4F, 4.04F, 4.04F, 6.8F),
                PartPose.ZERO);

        // Eight housing plates circle the core around the Z axis, making the housing look round
        // from the front.
        addTubeFacesNamed(gun, "housing_face_", housingLength, housingRadius, housingFaceWidth, housingFaceHeight, 82, 40);

        // With barrelLength 5.15, the barrel core spans about z -8.135 to -2.985 in gun space. The
        // inner muzzle ring at -8.66 to -8.12 bridges that front end to the outer ring at -9.50 to
        // -8.64.
        PartDefinition barrel = gun.addOrReplaceChild("barrel", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -5.56F));
        barrel.addOrReplaceChild(
                "core",
                CubeListBuilder.create()
                        .texOffs(82, 24).addBox(-0.86F, -0.86F, -barrelLength * 0.5F,
                                1.72F, 1.72F, barrelLength),
                PartPose.ZERO);
        // The barrel's own eight faces use fixed 1.12 by 0.44 plates; only their radius and length
        // come from the arguments.
        addTubeFacesNamed(barrel, "face_", barrelLength, barrelRadius, 1.12F, 0.44F, 100, 40);

        // Four side bars and four corner blocks make an octagonal ring. A thinner ring sits just
        // in front of it, and a second, smaller ring sits behind, toward the barrel.
        gun.addOrReplaceChild(
                "muzzle_ring",
                CubeListBuilder.create()
                        .texOffs(166, 0).addBox(-0.74F, -1.42F, -9.50F, 1.48F, 0.42F, 0.86F)
                        .texOffs(166, 0).addBox(-0.74F, 1.0F, -9.50F, 1.48F, 0.42F, 0.86F)
                        .texOffs(166, 0).addBox(-1.42F, -0.74F, -9.50F, 0.42F, 1.48F, 0.86F)
                        .texOffs(166, 0).addBox(1.0F, -0.74F, -9.50F, 0.42F, 1.48F, 0.86F)
                        .texOffs(166, 0).addBox(-1.16F, -1.16F, -9.50F, 0.42F, 0.42F, 0.86F)
                        .texOffs(166, 0).addBox(0.74F, -1.16F, -9.50F, 0.42F, 0.42F, 0.86F)
                        .texOffs(166, 0).addBox(-1.16F, 0.74F, -9.50F, 0.42F, 0.42F, 0.86F)
                        .texOffs(166, 0).addBox(0.74F, 0.74F, -9.50F, 0.42F, 0.42F, 0.86F)
                        .texOffs(182, 0).addBox(-0.63F, -1.23F, -9.72F, 1.26F, 0.28F, 0.28F)
                        .texOffs(182, 0).addBox(-0.63F, 0.95F, -9.72F, 1.26F, 0.28F, 0.28F)
                        .texOffs(182, 0).addBox(-1.23F, -0.63F, -9.72F, 0.28F, 1.26F, 0.28F)
                        .texOffs(182, 0).addBox(0.95F, -0.63F, -9.72F, 0.28F, 1.26F, 0.28F)
                        .texOffs(166, 0).addBox(-0.72F, -0.92F, -8.66F, 1.44F, 0.2F, 0.54F)
                        .texOffs(166, 0).addBox(-0.72F, 0.72F, -8.66F, 1.44F, 0.2F, 0.54F)
                        .texOffs(166, 0).addBox(-0.92F, -0.72F, -8.66F, 0.2F, 1.44F, 0.54F)
                        .texOffs(166, 0).addBox(0.72F, -0.72F, -8.66F, 0.2F, 1.44F, 0.54F),
                PartPose.ZERO);
        // The tip spans z -9.54 to -9.40, slightly proud of the outer ring.
        gun.addOrReplaceChild(
                "muzzle_tip",
                CubeListBuilder.create()
                        .texOffs(198, 0).addBox(-0.59F, -0.59F, -9.54F, 1.18F, 1.18F, 0.14F),
                PartPose.ZERO);
    }

    /**
     * A long bar along local Z, turned by yaw about Y at height y. It has a square core, eight
     * tube faces and a joint block near each end.
     */
    private static void addRoundedBar(PartDefinition parent, String name, float y, float yaw, float length, float faceRadius, float faceWidth, float faceHeight) {
        PartDefinition bar = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, y, 0.0F, 0.0F, yaw, 0.0F));
        bar.addOrReplaceChild(
                "core",
                CubeListBuilder.create()
                        .texOffs(0, 190).addBox(-0.83F, -0.83F, -length * 0.5F,
                                1.66F, 1.66F, length),
                PartPose.ZERO);
        addTubeFacesNamed(bar, "face_", length, faceRadius, faceWidth, faceHeight, 108, 60);
        // The joints sit 0.85 in from each end. For length 60.4, endCap is 29.35, so the far joint
        // covers z 28.34 to 30.36 and the near joint mirrors it.
        float endCap = length * 0.5F - 0.85F;
        bar.addOrReplaceChild(
                "joint_near",
                CubeListBuilder.create()
                        .texOffs(204, 24).addBox(-1.46F, -0.95F, -endCap - 1.01F,
                                2.92F, 1.9F, 2.02F)
                        .texOffs(220, 24).addBox(-1.22F, -1.13F, -endCap - 0.84F,
                                2.44F, 0.18F, 1.68F),
                PartPose.ZERO);
        bar.addOrReplaceChild(
                "joint_far",
                CubeListBuilder.create()
                        .texOffs(204, 24).addBox(-1.46F, -0.95F, endCap - 1.01F,
                                2.92F, 1.9F, 2.02F)
                        .texOffs(220, 24).addBox(-1.22F, -1.13F, endCap - 0.84F,
                                2.44F, 0.18F, 1.68F),
                PartPose.ZERO);
    }

    /**
     * Places eight plates around the Z axis at 45 degree steps, each at (-sin yaw, cos yaw) times
     * the radius in XY and rolled by yaw so it lies tangent to the circle. Child names are the
     * prefix plus 0 to 7, so two calls on one parent need different prefixes to avoid replacing
     * each other.
     */
    private static void addTubeFacesNamed(PartDefinition parent, String namePrefix, float length, float innerRadius, float plateW, float plateH, int u, int v) {
        // Plates are 0.18 shorter than the tube, with a floor of 0.1 so a very short or negative
        // length still gives a valid box. For example, length 5.15 gives 4.97.
        float plateLen = Math.max(0.1F, length - 0.18F);
        for (int i = 0; i < 8; i++) {
            float yaw = i * (float) (Math.PI * 0.25D);
            float x = -com.drabetia.skydrones.Math.sin(yaw) * innerRadius;
            float y = com.drabetia.skydrones.Math.cos(yaw) * innerRadius;
            parent.addOrReplaceChild(
                    namePrefix + i,
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-plateW * 0.5F, -plateH * 0.5F, -plateLen * 0.5F, plateW, plateH, plateLen),
                    PartPose.offsetAndRotation(x, y, 0.0F, 0.0F, 0.0F, yaw));
        }
    }

    /**
     * Like addRadialFacesY, but each plate is placed at an explicit height y instead of 0.
     */
    private static void addRadialRingY(PartDefinition parent, String namePrefix, float y, float plateHeight, float innerRadius, float plateWidth, float plateDepth, int u, int v) {
        for (int i = 0; i < 8; i++) {
            float yaw = i * (float) (Math.PI * 0.25D);
            float x = -com.drabetia.skydrones.Math.sin(yaw) * innerRadius;
            float z = com.drabetia.skydrones.Math.cos(yaw) * innerRadius;
            parent.addOrReplaceChild(
                    namePrefix + i,
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-plateWidth * 0.5F, -plateHeight * 0.5F, -plateDepth * 0.5F, plateWidth, plateHeight, plateDepth),
                    PartPose.offsetAndRotation(x, y, z, 0.0F, yaw, 0.0F));
        }
    }

    /**
     * Eight slanted plates joining a circle of radius rTop at yTop to one of radius rBottom at
     * yBottom. For example, yTop 0, yBottom 3, rTop 6 and rBottom 2 give dy 3, dr 4, a slant of 5
     * and a pitch of atan2(3, 4), about 0.644 radians. Each plate is centred at radius 4 and
     * height 1.5.
     */
    private static void addFacetedSkirt(PartDefinition parent, String namePrefix, float yTop, float yBottom, float rTop, float rBottom, float plateW, float plateH, int u, int v) {
        float dy = yBottom - yTop;
        float dr = rTop - rBottom;
        float slant = (float) Math.sqrt(dy * dy + dr * dr);
        float pitch = (float) Math.atan2(dy, dr);
        float yMid = (yTop + yBottom) * 0.5F;
        float rMid = (rTop + rBottom) * 0.5F;

        for (int i = 0; i < 8; i++) {
            float yaw = i * (float) (Math.PI * 0.25D);
            float x = -com.drabetia.skydrones.Math.sin(yaw) * rMid;
            float z = com.drabetia.skydrones.Math.cos(yaw) * rMid;
            // Yaw goes on an outer empty part and pitch on the inner plate, so the tilt is applied
            // in the face's own turned frame rather than around the model's X axis.
            PartDefinition face = parent.addOrReplaceChild(
                    namePrefix + i,
                    CubeListBuilder.create(),
                    PartPose.offsetAndRotation(x, yMid, z, 0.0F, yaw, 0.0F));
            face.addOrReplaceChild(
                    "plate",
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-plateW * 0.5F, -plateH * 0.5F, -slant * 0.5F, plateW, plateH, slant),
                    PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, pitch, 0.0F, 0.0F));
        }
    }

    /**
     * Four plates at 90 degree steps: i=0 sits at +Z, i=1 at -X, i=2 at -Z and i=3 at +X, each
     * turned so its width runs along the circle.
     */
    private static void addCardinalVents(PartDefinition parent, String namePrefix, float y, float radius, float w, float h, float d, int u, int v) {
        for (int i = 0; i < 4; i++) {
            float yaw = i * (float) (Math.PI * 0.5D);
            float x = -com.drabetia.skydrones.Math.sin(yaw) * radius;
            float z = com.drabetia.skydrones.Math.cos(yaw) * radius;
            parent.addOrReplaceChild(
                    namePrefix + i,
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-w * 0.5F, -h * 0.5F, -d * 0.5F, w, h, d),
                    PartPose.offsetAndRotation(x, y, z, 0.0F, yaw, 0.0F));
        }
    }

    /**
     * Places eight plates at 45° steps around the Y axis. Plate 0 sits at z=+innerRadius.
     */
    private static void addRadialFacesY(PartDefinition parent, String namePrefix, float plateHeight, float innerRadius, float plateWidth, float plateDepth, int u, int v) {
        // Each plate's offset and yRot come from the same yaw, which keeps its wide face along the
        // circle at every step.
        for (int i = 0; i < 8; i++) {
            float yaw = i * (float) (Math.PI * 0.25D);
            float x = -com.drabetia.skydrones.Math.sin(yaw) * innerRadius;
            float z = com.drabetia.skydrones.Math.cos(yaw) * innerRadius;
            parent.addOrReplaceChild(
                    namePrefix + i,
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-plateWidth * 0.5F, -plateHeight * 0.5F, -plateDepth * 0.5F, plateWidth, plateHeight, plateDepth),
                    PartPose.offsetAndRotation(x, 0.0F, z, 0.0F, yaw, 0.0F));
        }
    }

    /**
     * Four more tiers above the housing, each a centre slab with front and back strips, narrowing
     * toward the top at y -4.02.
     */
    private static void addMotorDome(PartDefinition motor) {
        motor.addOrReplaceChild(
                "dome",
                CubeListBuilder.create()
                        .texOffs(204, 52).addBox(-4.05F, -2.48F, -3.05F, 8.1F, 0.58F, 6.1F)
                        .texOffs(204, 52).addBox(-3.05F, -2.48F, -4.05F, 6.1F, 0.58F, 1.0F)
                        .texOffs(204, 52).addBox(-3.05F, -2.48F, 3.05F, 6.1F, 0.58F, 1.0F)
                        .texOffs(232, 52).addBox(-3.15F, -3.08F, -2.38F, 6.3F, 0.58F, 4.76F)
                        .texOffs(232, 52).addBox(-2.38F, -3.08F, -3.15F, 4.76F, 0.58F, 0.77F)
                        .texOffs(232, 52).addBox(-2.38F, -3.08F, 2.38F, 4.76F, 0.58F, 0.77F)
                        .texOffs(148, 18).addBox(-2.15F, -3.62F, -1.62F, 4.3F, 0.52F, 3.24F)
                        .texOffs(148, 18).addBox(-1.62F, -3.62F, -2.15F, 3.24F, 0.52F, 0.53F)
                        .texOffs(148, 18).addBox(-1.62F, -3.62F, 1.62F, 3.24F, 0.52F, 0.53F)
                        .texOffs(148, 18).addBox(-1.20F, -4.02F, -0.90F, 2.4F, 0.38F, 1.8F)
                        .texOffs(148, 18).addBox(-0.90F, -4.02F, -1.20F, 1.8F, 0.38F, 0.30F)
                        .texOffs(148, 18).addBox(-0.90F, -4.02F, 0.90F, 1.8F, 0.38F, 0.30F),
                PartPose.ZERO);
    }

    /**
     * Writes the whole pose for one frame from the render state. Most transforms are assigned
     * outright rather than adjusted, so nothing carries over between frames except through these
     * explicit writes.
     */
    @Override
    public void setupAnim(DroneRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        // Charge is clamped to 0 to 1 because the rail, gun and tremble formulas below all assume
        // that range.
        float charge = com.drabetia.skydrones.Math.clamp(state.chargeProgress, 0.0F, 1.0F);
        float combat = state.combatActive ? 1.0F : 0.0F;

        // Showing the cone only while scanning; the else branch still resets its transforms so the
        // next scan starts from a neutral pose.
        this.scanCone.visible = state.scanning;
        if (state.scanning) {
            // Mode 2 narrows the cone to 0.74 and every other mode uses 1.18. The flare factor
            // swings between 0.97 and 1.0.
            float modeRadius = state.scanMode == 2 ? 0.74F : 1.18F;
            float flare = 0.985F + com.drabetia.skydrones.Math.sin(t * 0.32F) * 0.015F;
            this.scanCone.xScale = modeRadius * flare;
            this.scanCone.yScale = modeRadius * flare;
            // Length is scanLength / 6, held between 0.34 and 1.6. For example, scanLength 3 gives
            // 0.5, 12 is capped at 1.6 and 1 is raised to 0.34.
            this.scanCone.zScale = Math.max(0.34F, Math.min(1.6F, state.scanLength / 6.0F));
            // Mode 1 fixes the cone 28 degrees downward; other modes follow the state's xRot,
            // which is taken in degrees and converted here.
            float pitch = state.scanMode == 1 ? 28.0F : state.xRot;
            this.scanCone.xRot = (float) Math.toRadians(pitch);
        } else {
            this.scanCone.xScale = 1.0F;
            this.scanCone.yScale = 1.0F;
            this.scanCone.zScale = 1.0F;
            this.scanCone.xRot = 0.0F;
        }

        // The body floats 0.24 either side of its 15.9 rest height over a cycle of about 63 ticks;
        // the roll and pitch wobble use slower, unrelated rates so the motion does not repeat in
        // step.
        this.body.y = 15.9F + com.drabetia.skydrones.Math.sin(t * 0.10F) * 0.24F;
        this.body.zRot = com.drabetia.skydrones.Math.sin(t * 0.047F) * 0.018F;
        this.body.xRot = com.drabetia.skydrones.Math.cos(t * 0.041F) * 0.012F;
        // The top cap turns at 0.024 radians per tick, about 262 ticks per turn; the top module
        // turns more slowly at about 370 ticks per turn.
        this.topCap.yRot = t * 0.024F;
        // Bottom cap, underside and thruster are pinned to their rest pose each frame.
        this.bottomCap.yRot = 0.0F;
        this.underside.yRot = 0.0F;
        this.thrusterCore.xScale = 1.0F;
        this.thrusterCore.zScale = 1.0F;
        this.thrusterCore.yScale = 1.0F;
        this.topModule.yRot = t * 0.017F;

        // All eye parts are put back to neutral rotation, scale and height on every frame.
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

        // With combat off and no charge, the mounts sit 0.18 beyond rest; with combat on and full
        // charge the push is 3.73, putting the left mount at x -11.53 and the right at 11.53.
        float railExtend = 0.18F + combat * 1.45F + charge * 2.10F;
        this.leftMount.x = -7.8F - railExtend;
        this.rightMount.x = 7.8F + railExtend;
        // The rails stretch by up to 5% along X at full charge.
        this.leftRail.xScale = 1.0F + charge * 0.05F;
        this.rightRail.xScale = 1.0F + charge * 0.05F;

        // The sway fades out as charge rises and is zero at charge=1. At full charge each gun turns
        // inward by 0.05, so the left gun's yRot becomes 0.028 and the right's -0.028.
        float gunSway = com.drabetia.skydrones.Math.sin(t * 0.052F) * 0.028F * (1.0F - charge);
        float chargePointIn = 0.05F * charge;
        // The left and right guns use opposite signs, so they sway and turn inward as mirror
        // images.
        this.leftGun.yRot = -0.022F + gunSway + chargePointIn;
        this.rightGun.yRot = 0.022F - gunSway - chargePointIn;
        // Both guns tip by the same small amount, reaching -0.02 radians at full charge.
        this.leftGun.xRot = -charge * 0.02F;
        this.rightGun.xRot = -charge * 0.02F;
        if (charge > 0.72F) {
            // This remaps the last part of the charge to 0–1. For example, charge=0.86 gives 0.5
            // and charge=1 gives full shake.
            float tremble = (charge - 0.72F) / 0.28F;
            this.leftGun.zRot = com.drabetia.skydrones.Math.sin(t * 1.55F) * 0.008F * tremble;
            this.rightGun.zRot = -com.drabetia.skydrones.Math.sin(t * 1.55F) * 0.008F * tremble;
        } else {
            this.leftGun.zRot = 0.0F;
            this.rightGun.zRot = 0.0F;
        }

        // Must run after the body's zRot and xRot are assigned above, because the damage and crash
        // tilts are added on top of them.
        applyMotorDamagePose(state, t);

        // Render the whole model at double size.
        this.body.xScale = 2.0F;
        this.body.yScale = 2.0F;
        this.body.zScale = 2.0F;

        // Enlarge the arm-mounted rotors a little on top of the body scale.
        ModelPart[] largerMotors = new ModelPart[] { this.motorFL, this.motorFR, this.motorRL, this.motorRR };
        // This multiplies rather than assigns, so it relies on applyMotorDamagePose having just
        // reset every motor scale to 1 or 0.001. Without that reset, the 1.18 factor would
        // compound from frame to frame. A hidden motor stays tiny at about 0.00118.
        for (ModelPart motor : largerMotors) {
            motor.xScale *= 1.18F;
            motor.yScale *= 1.18F;
            motor.zScale *= 1.18F;
        }
    }

    /**
     * Reads two bits per motor from motorStateMask: FL in bits 0–1, FR in 2–3, RL in 4–5 and RR in
     * 6–7, matching the array order below. State 2 hides the motor, state 1 spins it slower and
     * adds a wobble, and states 0 and 3 spin at full speed. The combined loss then tilts the body.
     */
    private void applyMotorDamagePose(DroneRenderState state, float t) {
        ModelPart[] motors = new ModelPart[] { this.motorFL, this.motorFR, this.motorRL, this.motorRR };
        ModelPart[] cores = new ModelPart[] { this.motorCoreFL, this.motorCoreFR, this.motorCoreRL, this.motorCoreRR };
        float rollLoss = 0.0F;
        float pitchLoss = 0.0F;

        for (int i = 0; i < 4; i++) {
            // For example, mask 0x24 gives state 0 for FL, 1 for FR, 2 for RL and 0 for RR.
            int motorState = (state.motorStateMask >> (i * 2)) & 3;
            ModelPart motor = motors[i];
            ModelPart core = cores[i];

            // Scales and tilts are reset for every motor before its state is applied. That keeps
            // both this method's own result and the later 1.18 multiply from drifting over frames.
            motor.zScale = 1.0F;
            motor.yScale = 1.0F;
            motor.xScale = 1.0F;
            core.zScale = 1.0F;
            core.xScale = 1.0F;
            core.yScale = 1.0F;
            motor.xRot = 0.0F;
            motor.zRot = 0.0F;

            // A state 2 motor is shrunk to 0.001 rather than made invisible; its core keeps scale
            // 1 but, as a child of the motor, shrinks with it.
            if (motorState == 2) {
                motor.zScale = 0.001F;
                motor.yScale = 0.001F;
                motor.xScale = 0.001F;
            } else {
                // Even indices (FL, RL) spin one way and odd indices (FR, RR) the other. State 1
                // turns at 0.19 radians per tick and other working states at 0.29.
                float spin = motorState == 1 ? 0.19F : 0.29F;
                motor.yRot = t * spin * ((i & 1) == 0 ? 1.0F : -1.0F);
                // Adding the index to the phase makes each core pulse out of step with the others.
                // Width and depth vary by ±7.5% and height by ±11%.
                float coreFlicker = 1.0F + com.drabetia.skydrones.Math.sin(t * 0.62F + i) * 0.075F;
                core.zScale = coreFlicker;
                core.xScale = coreFlicker;
                core.yScale = 1.0F + com.drabetia.skydrones.Math.sin(t * 0.80F + i) * 0.11F;
                if (motorState == 1) {
                    // The wobble uses different rates and index-based phases for each axis and
                    // motor, so damaged motors shake unevenly.
                    motor.xRot = com.drabetia.skydrones.Math.sin(t * 1.46F + i * 1.8F) * 0.060F;
                    motor.zRot = com.drabetia.skydrones.Math.cos(t * 1.32F + i * 1.4F) * 0.054F;
                }
            }

            // Each motor's weight is 1.0 when destroyed, 0.24 when damaged and 0 otherwise. Left
            // motors (FL, RL) push the roll negative and front motors (FL, FR) push the pitch
            // positive. With FL destroyed alone, rollLoss=-1 and pitchLoss=1, so body.zRot shifts
            // by -0.064 and body.xRot by 0.052.
            float weight = motorState == 2 ? 1.0F : motorState == 1 ? 0.24F : 0.0F;
            rollLoss += ((i == 0 || i == 2) ? -1.0F : 1.0F) * weight;
            pitchLoss += ((i == 0 || i == 1) ? 1.0F : -1.0F) * weight;
        }

        // When all four motors are in state 2, the roll terms give -1+1-1+1 and the pitch terms
        // 1+1-1-1, so both sums are zero. In that case the lean comes only from
        // applyCrashFallPose.
        this.body.zRot += rollLoss * 0.064F;
        this.body.xRot += pitchLoss * 0.052F;
        // A slow ±0.012 radian yaw sway of the whole rotor frame, independent of motor state.
        this.flightFrame.yRot = com.drabetia.skydrones.Math.sin(t * 0.030F) * 0.012F;

        // Called last so its tilt adds to the damage tilt already applied to the body.
        applyCrashFallPose(state);
    }

    /**
     * Adds a fixed lean only when no motor is working, meaning every two-bit field equals 2, and
     * the bias field holds 1 to 4. Any other case returns before touching the pose.
     */
    private void applyCrashFallPose(DroneRenderState state) {
        int mask = state.motorStateMask;
        int workingMotors = 0;
        for (int i = 0; i < 4; i++) {
            if (((mask >> (i * 2)) & 3) != 2) {
                workingMotors++;
            }
        }
        if (workingMotors != 0) {
            return;
        }

        // Bits 8–10 hold a three-bit bias; 0 and 5 to 7 mean no crash lean.
        int bias = (mask >> 8) & 7;
        if (bias < 1 || bias > 4) {
            return;
        }

        float tiltStrength = 0.105F;
        // Bias 1 gives roll +0.105 and xRot +0.085; bias 2 gives roll -0.105 and xRot +0.085; bias
        // 3 gives roll +0.105 and xRot -0.085; bias 4 gives roll -0.105 and xRot -0.085.
        float rollTerm = bias == 1 || bias == 3 ? 1.0F : -1.0F;
        float pitchTerm = bias == 1 || bias == 2 ? -1.0F : 1.0F;
        this.body.zRot += rollTerm * tiltStrength;
        this.body.xRot -= pitchTerm * 0.085F;
    }
}
