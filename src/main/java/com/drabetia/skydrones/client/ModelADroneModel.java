/*
 * Builds and animates the geometry for a hovering drone. createBodyLayer defines a tree of named
 * parts on a 512 by 512 texture, the constructor fetches those parts by name from the root made
 * from that layer, and setupAnim poses them each frame from a DroneRenderState. Every part sits
 * under body, so the bob and tilt given to body carry the hover base, torso, head, arms, guns,
 * stabilizers and scan beam with it. The animation mixes slow sine and cosine terms of the
 * entity's age with three inputs: a clamped charge level, a combat flag that damps idle motion,
 * and scanning settings that show, stretch and aim the scan cone.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.Math;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The import of com.drabetia.skydrones.Math shadows java.lang.Math in this file, so the standard class
 * has to be written fully qualified, as setupAnim does.
 */
public final class ModelADroneModel extends EntityModel<DroneRenderState> {
    /**
     * Each field caches one part of the tree built in createBodyLayer, so setupAnim can pose parts
     * directly instead of looking them up by name every frame.
     */
    private final ModelPart body;
    private final ModelPart hoverBase;
    private final ModelPart thrusterCore;
    private final ModelPart jetNozzle;
    private final ModelPart jetGlow;
    private final ModelPart torso;
    private final ModelPart chestCore;
    private final ModelPart head;
    private final ModelPart visor;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftGun;
    private final ModelPart rightGun;
    private final ModelPart antenna;
    private final ModelPart leftStabilizer;
    private final ModelPart rightStabilizer;
    private final ModelPart scanCone;

    /**
     * Each name passed to getChild must match a name registered in createBodyLayer under the same
     * parent. For example, jet_glow is fetched from jetNozzle because it was added to the
     * jet_nozzle definition, not to hover_base. Renaming or reparenting a part there means
     * changing its lookup here.
     */
    public ModelADroneModel(final ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.hoverBase = this.body.getChild("hover_base");
        this.thrusterCore = this.hoverBase.getChild("thruster_core");
        this.jetNozzle = this.hoverBase.getChild("jet_nozzle");
        this.jetGlow = this.jetNozzle.getChild("jet_glow");
        this.torso = this.body.getChild("torso");
        this.chestCore = this.torso.getChild("chest_core");
        this.head = this.body.getChild("head");
        this.visor = this.head.getChild("visor");
        this.leftArm = this.body.getChild("left_arm");
        this.rightArm = this.body.getChild("right_arm");
        this.leftGun = this.leftArm.getChild("left_gun");
        this.rightGun = this.rightArm.getChild("right_gun");
        this.antenna = this.head.getChild("antenna");
        this.leftStabilizer = this.body.getChild("left_stabilizer");
        this.rightStabilizer = this.body.getChild("right_stabilizer");
        this.scanCone = this.body.getChild("scan_cone");
    }

    /**
     * Parts with PartPose.ZERO pivot on the body origin, so when setupAnim rotates them, as it
     * does hover_base, torso and head, they turn about that point. Parts given an offset turn and
     * scale about their own pivot, with their boxes placed relative to it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // body holds no boxes and only serves as the common pivot at y 24. setupAnim rewrites
        // body.y as 24 plus the bob every frame, so the two values must stay equal or the drone
        // will jump when animated.
        PartDefinition body = root.addOrReplaceChild(
                "body",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 24.0F, 0.0F)
        );

        // The plates are centred on the vertical axis, and the fins sit symmetrically at plus and
        // minus x and z. This keeps the ring in place while setupAnim spins it with yRot about the
        // body origin.
        PartDefinition hoverBase = body.addOrReplaceChild(
                "hover_base",
                CubeListBuilder.create()
                        .texOffs(4, 28).addBox(-4.30F, -7.25F, -4.30F, 8.60F, 1.55F, 8.60F)
                        .texOffs(280, 28).addBox(-3.65F, -8.05F, -3.65F, 7.30F, 1.20F, 7.30F)
                        .texOffs(324, 78).addBox(-3.20F, -6.55F, -5.70F, 6.40F, 0.90F, 1.60F)
                        .texOffs(348, 78).addBox(-3.20F, -6.55F, 4.10F, 6.40F, 0.90F, 1.60F)
                        .texOffs(466, 28).addBox(-5.70F, -6.55F, -3.20F, 1.60F, 0.90F, 6.40F)
                        .texOffs(4, 47).addBox(4.10F, -6.55F, -3.20F, 1.60F, 0.90F, 6.40F)
                        .texOffs(4, 90).addBox(-2.45F, -5.75F, -6.05F, 4.90F, 0.68F, 1.15F)
                        .texOffs(25, 90).addBox(-2.45F, -5.75F, 4.90F, 4.90F, 0.68F, 1.15F),
                PartPose.ZERO
        );

        // The pivot sits 5.45 above the body origin, so the core's counter-spin and its x and z
        // pulse stay centred on the base's axis. Its boxes hang downward from y -0.30 below that
        // pivot.
        hoverBase.addOrReplaceChild(
                "thruster_core",
                CubeListBuilder.create()
                        .texOffs(28, 47).addBox(-3.05F, -0.30F, -3.05F, 6.10F, 1.15F, 6.10F)
                        .texOffs(48, 63).addBox(-2.20F, 0.62F, -2.20F, 4.40F, 0.82F, 4.40F)
                        .texOffs(46, 90).addBox(-3.40F, 1.16F, -0.72F, 6.80F, 0.52F, 1.44F)
                        .texOffs(61, 47).addBox(-0.72F, 1.20F, -3.40F, 1.44F, 0.46F, 6.80F),
                PartPose.offset(0.0F, -5.45F, 0.0F)
        );

        // The boxes lie at positive local y (1.35 to 3.26), so the yScale stretch from setupAnim
        // lengthens the nozzle downward from its pivot. At charge 1 the factor is 1.10, which
        // moves the bottom edge from 3.26 to about 3.59.
        PartDefinition jetNozzle = hoverBase.addOrReplaceChild(
                "jet_nozzle",
                CubeListBuilder.create()
                        .texOffs(86, 47).addBox(-3.45F, 1.35F, -3.45F, 6.90F, 0.85F, 6.90F)
                        .texOffs(340, 47).addBox(-2.65F, 2.00F, -2.65F, 5.30F, 0.75F, 5.30F)
                        .texOffs(281, 63).addBox(-1.90F, 2.58F, -1.90F, 3.80F, 0.68F, 3.80F)
                        .texOffs(71, 90).addBox(-2.55F, 2.24F, -3.05F, 5.10F, 0.42F, 0.78F)
                        .texOffs(74, 63).addBox(-3.05F, 2.28F, -2.55F, 0.78F, 0.34F, 5.10F),
                PartPose.offset(0.0F, -4.70F, 0.0F)
        );

        // With PartPose.ZERO relative to the nozzle, the glow shares the nozzle pivot and inherits
        // its y stretch on top of its own x and z pulse. Its boxes, from 3.18 to 4.28, sit just
        // under the nozzle plates.
        jetNozzle.addOrReplaceChild(
                "jet_glow",
                CubeListBuilder.create()
                        .texOffs(440, 63).addBox(-1.48F, 3.18F, -1.48F, 2.96F, 0.52F, 2.96F)
                        .texOffs(372, 78).addBox(-0.76F, 3.62F, -0.76F, 1.52F, 0.66F, 1.52F),
                PartPose.ZERO
        );

        // Using PartPose.ZERO, the torso's small counter-yaw in setupAnim turns it about the
        // vertical axis through the body origin, which the boxes are centred on in x.
        PartDefinition torso = body.addOrReplaceChild(
                "torso",
                CubeListBuilder.create()
                        .texOffs(59, 4).addBox(-4.15F, -21.10F, -3.32F, 8.30F, 7.75F, 6.64F)
                        .texOffs(122, 47).addBox(-6.75F, -21.92F, -2.72F, 13.50F, 2.34F, 5.44F)
                        .texOffs(47, 28).addBox(-3.30F, -14.15F, -2.72F, 6.60F, 5.55F, 5.44F)
                        .texOffs(376, 4).addBox(-5.40F, -19.48F, -3.02F, 1.48F, 5.30F, 6.04F)
                        .texOffs(400, 4).addBox(3.92F, -19.48F, -3.02F, 1.48F, 5.30F, 6.04F)
                        .texOffs(94, 63).addBox(-1.62F, -20.45F, -3.78F, 3.24F, 5.12F, 0.88F)
                        .texOffs(318, 28).addBox(-3.72F, -13.18F, -3.08F, 7.44F, 2.52F, 6.16F)
                        .texOffs(370, 47).addBox(-3.22F, -19.72F, 3.02F, 6.44F, 5.15F, 1.18F)
                        .texOffs(394, 47).addBox(-1.82F, -23.18F, -1.82F, 3.64F, 2.42F, 3.64F)
                        .texOffs(149, 28).addBox(-6.98F, -20.95F, -3.18F, 2.10F, 3.15F, 6.36F)
                        .texOffs(174, 28).addBox(4.88F, -20.95F, -3.18F, 2.10F, 3.15F, 6.36F),
                PartPose.ZERO
        );

        // The pivot is at the torso's front face (z -3.55) and at the vertical centre of the boxes
        // (-1.92 to 1.92). The x and y pulse therefore grows the panel evenly about its centre
        // without shifting it into the torso.
        torso.addOrReplaceChild(
                "chest_core",
                CubeListBuilder.create()
                        .texOffs(305, 63).addBox(-2.42F, -1.92F, -0.42F, 4.84F, 3.84F, 0.56F)
                        .texOffs(387, 78).addBox(-1.62F, -1.18F, -0.72F, 3.24F, 2.36F, 0.34F)
                        .texOffs(91, 90).addBox(-0.72F, -0.52F, -0.92F, 1.44F, 1.04F, 0.22F),
                PartPose.offset(0.0F, -16.65F, -3.55F)
        );

        // Because the head has no offset, its xRot tilts it about the body origin, about 27 units
        // below the head, rather than at a neck. Even the small 0.035 amplitude used in setupAnim
        // therefore shifts it slightly forward and back.
        PartDefinition head = body.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(293, 4).addBox(-4.58F, -29.22F, -3.24F, 9.16F, 5.74F, 6.48F)
                        .texOffs(417, 47).addBox(-4.02F, -30.02F, -2.94F, 8.04F, 1.12F, 5.88F)
                        .texOffs(111, 63).addBox(-3.42F, -30.78F, -2.36F, 6.84F, 0.94F, 4.72F)
                        .texOffs(354, 28).addBox(-5.04F, -27.92F, -2.74F, 1.10F, 3.28F, 5.48F)
                        .texOffs(376, 28).addBox(3.94F, -27.92F, -2.74F, 1.10F, 3.28F, 5.48F)
                        .texOffs(453, 47).addBox(-3.62F, -23.86F, -2.82F, 7.24F, 0.94F, 5.64F)
                        .texOffs(460, 63).addBox(-3.02F, -28.18F, 3.06F, 6.04F, 2.66F, 0.92F)
                        .texOffs(143, 63).addBox(-4.86F, -29.04F, -1.82F, 0.82F, 1.55F, 3.64F)
                        .texOffs(160, 63).addBox(4.04F, -29.04F, -1.82F, 0.82F, 1.55F, 3.64F),
                PartPose.ZERO
        );

        // The visor's pivot sits on the head's front face, and its boxes are centred on it in x
        // and y, so the width pulse and the charge-driven height growth stay centred there.
        head.addOrReplaceChild(
                "visor",
                CubeListBuilder.create()
                        .texOffs(482, 63).addBox(-3.88F, -1.36F, -0.36F, 7.76F, 2.72F, 0.44F)
                        .texOffs(403, 78).addBox(-3.30F, -0.84F, -0.68F, 6.60F, 1.68F, 0.34F)
                        .texOffs(183, 90).addBox(-2.70F, -0.28F, -0.92F, 5.40F, 0.56F, 0.22F),
                PartPose.offset(0.0F, -26.45F, -3.35F)
        );

        // The pivot sits on top of the head, off centre at x 2.45. Every box extends upward
        // (negative y) from it, so the zRot and xRot sway swings the tip while the base stays put.
        head.addOrReplaceChild(
                "antenna",
                CubeListBuilder.create()
                        .texOffs(324, 63).addBox(-0.42F, -3.38F, -0.42F, 0.84F, 3.38F, 0.84F)
                        .texOffs(425, 78).addBox(-0.88F, -4.10F, -0.88F, 1.76F, 0.82F, 1.76F)
                        .texOffs(103, 90).addBox(-0.46F, -4.72F, -0.46F, 0.92F, 0.72F, 0.92F),
                PartPose.offset(2.45F, -30.15F, 0.65F)
        );

        // The pivot is at the shoulder (-6.25, -18.75), and the boxes run down to about y 9.7 and
        // outward toward negative x, so zRot swings the arm sideways about the shoulder.
        PartDefinition leftArm = body.addOrReplaceChild(
                "left_arm",
                CubeListBuilder.create()
                        .texOffs(199, 28).addBox(-3.02F, -2.42F, -2.48F, 3.34F, 4.84F, 4.96F)
                        .texOffs(398, 28).addBox(-4.10F, -1.94F, -2.08F, 1.36F, 3.88F, 4.16F)
                        .texOffs(168, 47).addBox(-3.62F, 1.90F, -1.32F, 1.88F, 4.72F, 2.64F)
                        .texOffs(186, 47).addBox(-4.74F, 2.24F, -1.88F, 1.42F, 4.00F, 3.76F)
                        .texOffs(336, 63).addBox(-2.02F, 2.76F, -0.88F, 0.86F, 3.04F, 1.76F)
                        .texOffs(205, 47).addBox(-4.24F, 5.86F, -2.22F, 2.88F, 2.68F, 4.44F)
                        .texOffs(177, 63).addBox(-5.14F, 7.14F, -1.58F, 3.82F, 2.60F, 3.16F)
                        .texOffs(4, 78).addBox(-3.72F, 5.18F, 2.14F, 1.82F, 2.04F, 1.16F),
                PartPose.offset(-6.25F, -18.75F, 0.0F)
        );

        // The pivot places the gun at the forearm, and the barrel and muzzle boxes run along
        // negative z to -11.46. setupAnim overwrites z each frame starting from this same -0.45,
        // so both values must change together.
        leftArm.addOrReplaceChild(
                "left_gun",
                CubeListBuilder.create()
                        .texOffs(288, 47).addBox(-2.28F, -1.78F, -4.34F, 4.56F, 3.56F, 4.08F)
                        .texOffs(32, 78).addBox(-1.88F, -2.46F, -3.98F, 3.76F, 0.58F, 3.16F)
                        .texOffs(54, 78).addBox(-1.82F, 1.94F, -3.72F, 3.64F, 0.50F, 2.72F)
                        .texOffs(221, 63).addBox(-2.84F, -1.22F, -3.68F, 0.48F, 2.44F, 2.66F)
                        .texOffs(236, 63).addBox(2.36F, -1.22F, -3.68F, 0.48F, 2.44F, 2.66F)
                        .texOffs(364, 63).addBox(-1.78F, -1.46F, -6.06F, 3.56F, 2.92F, 1.58F)
                        .texOffs(75, 78).addBox(-2.08F, -1.68F, -4.72F, 4.16F, 3.36F, 0.52F)
                        .texOffs(383, 63).addBox(-1.38F, -1.28F, -8.36F, 2.76F, 2.56F, 2.42F)
                        .texOffs(441, 78).addBox(-0.96F, -1.80F, -8.02F, 1.92F, 0.32F, 2.02F)
                        .texOffs(93, 78).addBox(-0.66F, -0.66F, -10.18F, 1.32F, 1.32F, 2.02F)
                        .texOffs(108, 78).addBox(-1.58F, -1.58F, -10.58F, 3.16F, 3.16F, 0.56F)
                        .texOffs(115, 90).addBox(-1.84F, -1.94F, -11.28F, 3.68F, 0.42F, 0.72F)
                        .texOffs(132, 90).addBox(-1.84F, 1.52F, -11.24F, 3.68F, 0.42F, 0.70F)
                        .texOffs(124, 78).addBox(-1.94F, -1.54F, -11.20F, 0.42F, 3.08F, 0.68F)
                        .texOffs(135, 78).addBox(1.52F, -1.54F, -11.34F, 0.42F, 3.08F, 0.72F)
                        .texOffs(457, 78).addBox(-0.94F, -0.94F, -11.46F, 1.88F, 1.88F, 0.28F)
                        .texOffs(146, 78).addBox(-1.46F, -1.20F, -0.18F, 2.92F, 2.40F, 0.62F),
                PartPose.offset(-3.80F, 7.55F, -0.45F)
        );

        // These are the left arm's boxes mirrored in x (for example -3.02..0.32 becomes
        // -0.32..3.02), which is why setupAnim gives this arm mirror-signed zRot.
        PartDefinition rightArm = body.addOrReplaceChild(
                "right_arm",
                CubeListBuilder.create()
                        .texOffs(224, 28).addBox(-0.32F, -2.42F, -2.48F, 3.34F, 4.84F, 4.96F)
                        .texOffs(418, 28).addBox(2.74F, -1.94F, -2.08F, 1.36F, 3.88F, 4.16F)
                        .texOffs(228, 47).addBox(1.74F, 1.90F, -1.32F, 1.88F, 4.72F, 2.64F)
                        .texOffs(246, 47).addBox(3.32F, 2.24F, -1.88F, 1.42F, 4.00F, 3.76F)
                        .texOffs(350, 63).addBox(1.16F, 2.76F, -0.88F, 0.86F, 3.04F, 1.76F)
                        .texOffs(265, 47).addBox(1.36F, 5.86F, -2.22F, 2.88F, 2.68F, 4.44F)
                        .texOffs(199, 63).addBox(1.32F, 7.14F, -1.58F, 3.82F, 2.60F, 3.16F)
                        .texOffs(18, 78).addBox(1.90F, 5.18F, 2.14F, 1.82F, 2.04F, 1.16F),
                PartPose.offset(6.25F, -18.75F, 0.0F)
        );

        // The box coordinates are identical to left_gun. Only the texture offsets and the sign of
        // the pivot's x differ, so the two guns are not mirrored geometry.
        rightArm.addOrReplaceChild(
                "right_gun",
                CubeListBuilder.create()
                        .texOffs(314, 47).addBox(-2.28F, -1.78F, -4.34F, 4.56F, 3.56F, 4.08F)
                        .texOffs(162, 78).addBox(-1.88F, -2.46F, -3.98F, 3.76F, 0.58F, 3.16F)
                        .texOffs(184, 78).addBox(-1.82F, 1.94F, -3.72F, 3.64F, 0.50F, 2.72F)
                        .texOffs(251, 63).addBox(-2.84F, -1.22F, -3.68F, 0.48F, 2.44F, 2.66F)
                        .texOffs(266, 63).addBox(2.36F, -1.22F, -3.68F, 0.48F, 2.44F, 2.66F)
                        .texOffs(402, 63).addBox(-1.78F, -1.46F, -6.06F, 3.56F, 2.92F, 1.58F)
                        .texOffs(205, 78).addBox(-2.08F, -1.68F, -4.72F, 4.16F, 3.36F, 0.52F)
                        .texOffs(421, 63).addBox(-1.38F, -1.28F, -8.36F, 2.76F, 2.56F, 2.42F)
                        .texOffs(470, 78).addBox(-0.96F, -1.80F, -8.02F, 1.92F, 0.32F, 2.02F)
                        .texOffs(223, 78).addBox(-0.66F, -0.66F, -10.18F, 1.32F, 1.32F, 2.02F)
                        .texOffs(238, 78).addBox(-1.58F, -1.58F, -10.58F, 3.16F, 3.16F, 0.56F)
                        .texOffs(149, 90).addBox(-1.84F, -1.94F, -11.28F, 3.68F, 0.42F, 0.72F)
                        .texOffs(166, 90).addBox(-1.84F, 1.52F, -11.24F, 3.68F, 0.42F, 0.70F)
                        .texOffs(254, 78).addBox(-1.94F, -1.54F, -11.20F, 0.42F, 3.08F, 0.68F)
                        .texOffs(265, 78).addBox(1.52F, -1.54F, -11.34F, 0.42F, 3.08F, 0.72F)
                        .texOffs(486, 78).addBox(-0.94F, -0.94F, -11.46F, 1.88F, 1.88F, 0.28F)
                        .texOffs(276, 78).addBox(-1.46F, -1.20F, -0.18F, 2.92F, 2.40F, 0.62F),
                PartPose.offset(3.80F, 7.55F, -0.45F)
        );

        // With no offset, the zRot roll from setupAnim turns each fin about the body origin. The
        // fins extend backward to z 10.06.
        body.addOrReplaceChild(
                "left_stabilizer",
                CubeListBuilder.create()
                        .texOffs(4, 63).addBox(-5.62F, -7.02F, 2.82F, 1.58F, 1.48F, 5.12F)
                        .texOffs(292, 78).addBox(-5.20F, -6.62F, 7.28F, 1.04F, 0.82F, 2.78F),
                PartPose.ZERO
        );

        body.addOrReplaceChild(
                "right_stabilizer",
                CubeListBuilder.create()
                        .texOffs(26, 63).addBox(4.04F, -7.02F, 2.82F, 1.58F, 1.48F, 5.12F)
                        .texOffs(308, 78).addBox(4.16F, -6.62F, 7.28F, 1.04F, 0.82F, 2.78F),
                PartPose.ZERO
        );

        // Twelve segments, each 7.84 deep, are placed every 7.7 along negative z, so neighbours
        // overlap by 0.14 and leave no gaps. Width grows by about 1.217 and height by about 0.592
        // per step, from 2.117 by 1.112 up to 15.5 by 7.62, all centred on the pivot. The unscaled
        // reach runs from z 0.14 to -92.4.
        body.addOrReplaceChild(
                "scan_cone",
                CubeListBuilder.create()
                        .texOffs(438, 28).addBox(-1.058F, -0.556F, -7.700F, 2.117F, 1.112F, 7.840F)
                        .texOffs(249, 28).addBox(-1.667F, -0.852F, -15.400F, 3.333F, 1.703F, 7.840F)
                        .texOffs(80, 28).addBox(-2.275F, -1.147F, -23.100F, 4.550F, 2.295F, 7.840F)
                        .texOffs(113, 28).addBox(-2.883F, -1.443F, -30.800F, 5.767F, 2.887F, 7.840F)
                        .texOffs(424, 4).addBox(-3.492F, -1.739F, -38.500F, 6.983F, 3.478F, 7.840F)
                        .texOffs(462, 4).addBox(-4.100F, -2.035F, -46.200F, 8.200F, 4.070F, 7.840F)
                        .texOffs(333, 4).addBox(-4.708F, -2.331F, -53.900F, 9.417F, 4.662F, 7.840F)
                        .texOffs(200, 4).addBox(-5.317F, -2.627F, -61.600F, 10.633F, 5.253F, 7.840F)
                        .texOffs(245, 4).addBox(-5.925F, -2.922F, -69.300F, 11.850F, 5.845F, 7.840F)
                        .texOffs(97, 4).addBox(-6.533F, -3.218F, -77.000F, 13.067F, 6.437F, 7.840F)
                        .texOffs(147, 4).addBox(-7.142F, -3.514F, -84.700F, 14.283F, 7.028F, 7.840F)
                        .texOffs(4, 4).addBox(-7.750F, -3.810F, -92.400F, 15.500F, 7.620F, 7.840F),
                PartPose.offset(0.0F, -15.20F, -4.00F)
        );

        // Texture offsets above reach u 486 and v 90, and UVs are computed against this declared
        // 512 by 512 size.
        return LayerDefinition.create(mesh, 512, 512);
    }

    @Override
    public void setupAnim(final DroneRenderState state) {
        super.setupAnim(state);

        // Age in ticks is the phase for every oscillation. Each term uses its own frequency, so
        // the motions drift in and out of step instead of repeating together.
        final float age = state.ageInTicks;
        // charge goes through Math.clamp with bounds 0 and 1, and every charge term below is
        // linear in it. At full charge, for example, coreScale gains 0.12 and glowScale gains
        // 0.18. combat becomes 0 or 1 so it can scale amplitudes: (1 - combat * 0.45) gives 1
        // outside combat and 0.55 in it.
        final float charge = Math.clamp(state.chargeProgress, 0.0F, 1.0F);
        final float combat = state.combatActive ? 1.0F : 0.0F;

        // When scanning is off, the else branch returns the cone's scales to 1 and its pitch to 0,
        // so no scan pose lingers on the part.
        this.scanCone.visible = state.scanning;
        if (state.scanning) {
            // Mode 2 narrows the beam to 0.66 and every other mode uses 0.92. The pulse multiplies
            // the width, so the x and y scales stay equal and the cross-section keeps its shape.
            final float scanWidth = state.scanMode == 2 ? 0.66F : 0.92F;
            final float scanPulse = 0.985F + Math.sin(age * 0.32F) * 0.015F;
            this.scanCone.xScale = scanWidth * scanPulse;
            this.scanCone.yScale = scanWidth * scanPulse;
            // The length factor is scanLength / 6, kept between 0.34 and 1.6. A scanLength of 6
            // gives 1.0, the full 92.4 reach; 12 gives 2.0, capped at 1.6; 1 gives about 0.167,
            // raised to 0.34.
            this.scanCone.zScale = java.lang.Math.max(0.34F, java.lang.Math.min(1.6F, state.scanLength / 6.0F));
            // Mode 1 fixes the pitch at 14 degrees, and other modes follow state.xRot. Both are in
            // degrees and are converted to radians for the part.
            final float scanPitch = state.scanMode == 1 ? 14.0F : state.xRot;
            this.scanCone.xRot = (float) java.lang.Math.toRadians(scanPitch);
        } else {
            this.scanCone.xScale = 1.0F;
            this.scanCone.yScale = 1.0F;
            this.scanCone.zScale = 1.0F;
            this.scanCone.xRot = 0.0F;
        }

        // Two sine terms at frequencies 0.17 and 0.071 with amplitudes 0.14 and 0.055 make the
        // bob. It is added to the rest height of 24 set in createBodyLayer.
        float bodyBob = Math.sin(age * 0.17F) * 0.14F + Math.sin(age * 0.071F) * 0.055F;
        this.body.y = 24.0F + bodyBob;
        // Combat cuts the tilt amplitudes to 55 percent, so 0.012 becomes 0.0066 and 0.014 becomes
        // 0.0077.
        this.body.xRot = Math.sin(age * 0.06F) * 0.012F * (1.0F - combat * 0.45F);
        this.body.zRot = Math.cos(age * 0.051F) * 0.014F * (1.0F - combat * 0.45F);

        // yRot grows linearly by 0.02 radians per tick with no wrap, giving one turn about every
        // 314 ticks.
        this.hoverBase.yRot = age * 0.02F;
        this.hoverBase.xRot = Math.sin(age * 0.075F) * 0.018F;

        // The core is a child of the base, so this -0.085 per tick counter-spin is applied on top
        // of the base's own spin and wobble.
        this.thrusterCore.yRot = -age * 0.085F;
        // Only x and z are scaled, so the core widens without thickening. At charge 1 its baseline
        // is 1.12.
        final float coreScale = 1.0F + Math.sin(age * 0.52F) * 0.055F + charge * 0.12F;
        this.thrusterCore.xScale = coreScale;
        this.thrusterCore.zScale = coreScale;

        // The nozzle's y stretch also reaches jetGlow, its child, while the glow's own x and z
        // pulse is set separately below.
        this.jetNozzle.yScale = 1.0F + charge * 0.10F;
        final float glowScale = 1.0F + Math.sin(age * 0.72F) * 0.08F + charge * 0.18F;
        this.jetGlow.xScale = glowScale;
        this.jetGlow.zScale = glowScale;

        // lookBlend is 0 in combat, which stops the idle head sweep. Head pitch amplitude drops
        // from 0.035 to 0.00875 because of (1 - combat * 0.75). The torso turns opposite the head
        // by 16 percent of its yaw.
        final float lookBlend = (1.0F - combat);
        final float scanHead = (Math.sin(age * 0.04F) * 0.24F + Math.sin(age * 0.013F) * 0.09F) * lookBlend;
        this.head.yRot = scanHead;
        this.head.xRot = Math.cos(age * 0.046F) * 0.035F * (1.0F - combat * 0.75F);
        this.torso.yRot = -scanHead * 0.16F;
        this.torso.xRot = Math.sin(age * 0.052F) * 0.008F;

        this.antenna.zRot = Math.sin(age * 0.14F) * 0.04F;
        this.antenna.xRot = Math.cos(age * 0.095F) * 0.018F;

        // The visor widens with the pulse and with charge, but grows in height only with charge,
        // reaching 1.04 at full charge.
        final float visorPulse = 1.0F + Math.sin(age * 0.18F) * 0.015F + charge * 0.08F;
        this.visor.xScale = visorPulse;
        this.visor.yScale = 1.0F + charge * 0.04F;

        final float corePulse = 1.0F + Math.sin(age * 0.22F) * 0.025F + charge * 0.07F;
        this.chestCore.xScale = corePulse;
        this.chestCore.yScale = corePulse;

        // Sway is multiplied by (1 - combat), so it is zero in combat and the arms hold still.
        final float armSwayLeft = Math.sin(age * 0.064F) * 0.025F * (1.0F - combat);
        final float armSwayRight = Math.cos(age * 0.059F) * 0.025F * (1.0F - combat);
        // With combat 1 and charge 1, the spread is 0.055 + 0.13 = 0.185, so leftArm.zRot is
        // -0.045 - 0.185 + 0 = -0.23 and rightArm.zRot is +0.23, a mirrored outward opening.
        final float shoulderSpread = combat * 0.055F + charge * 0.13F;
        this.leftArm.zRot = -0.045F - shoulderSpread + armSwayLeft;
        this.rightArm.zRot = 0.045F + shoulderSpread + armSwayRight;
        // Both arms share the charge pitch of -0.07 at full charge, and the sway adds 40 percent
        // of its value to pitch and -55 percent to yaw.
        this.leftArm.xRot = -charge * 0.07F + armSwayLeft * 0.4F;
        this.rightArm.xRot = -charge * 0.07F + armSwayRight * 0.4F;
        this.leftArm.yRot = -armSwayLeft * 0.55F;
        this.rightArm.yRot = -armSwayRight * 0.55F;

        // The guns turn in opposite yaw directions: at charge 1, left is 0.072 and right is
        // -0.072. Both also pitch -0.042 and move along z from -0.45 to -0.79.
        final float gunAim = charge * 0.072F;
        this.leftGun.yRot = gunAim;
        this.rightGun.yRot = -gunAim;
        this.leftGun.xRot = -charge * 0.042F;
        this.rightGun.xRot = -charge * 0.042F;
        this.leftGun.z = -0.45F - charge * 0.34F;
        this.rightGun.z = -0.45F - charge * 0.34F;

        // One oscillation, applied with opposite signs, rolls the stabilizers as a mirrored pair.
        // Charge adds 0.025 of outward roll at full charge.
        final float stabOsc = Math.sin(age * 0.11F) * 0.055F;
        this.leftStabilizer.zRot = -0.035F - stabOsc - charge * 0.025F;
        this.rightStabilizer.zRot = 0.035F + stabOsc + charge * 0.025F;

        // Jitter starts above charge 0.76 and ramps from 0 there to 1 at full charge, so it does
        // not jump on at the threshold. At charge 0.88 the factor is (0.88 - 0.76) / 0.24 = 0.5,
        // giving an amplitude of 0.005. Below the threshold, zRot is set back to 0.
        if (charge > 0.76F) {
            final float barrelJitter = (charge - 0.76F) / 0.24F;
            this.leftGun.zRot = Math.sin(age * 1.6F) * 0.01F * barrelJitter;
            this.rightGun.zRot = -Math.sin(age * 1.6F) * 0.01F * barrelJitter;
        } else {
            this.leftGun.zRot = 0.0F;
            this.rightGun.zRot = 0.0F;
        }
    }
}
