// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (not the real class): keeps
// what a frame submits; custom geometry is recorded vertex by vertex, already transformed.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Runs each custom-geometry renderer at once on a copy of the top pose and keeps its vertices in
 * submission order; colour, overlay and light are dropped, unlike the game's vertex consumers,
 * which carry them.
 */
public class SubmitNodeCollector {
    private final List<Submission> submissions = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        PoseStack.Pose top = poseStack.last();
        PoseStack.Pose pose = new PoseStack.Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal()));
        Submission s = new Submission(type, new ArrayList<>());
        renderer.render(pose, new Recorder(s.vertices));
        submissions.add(s);
    }

    /** Everything submitted so far, in order. */
    public List<Submission> submissions() { return submissions; }

    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record Submission(RenderType renderType, List<Vertex> vertices) {}

    /** One vertex: position after the pose matrix, uv, normal after the normal matrix. */
    public static final class Vertex {
        public final Vector3f position = new Vector3f();
            public float u;
        public float v;
                public final Vector3f normal = new Vector3f();
    }

    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> out;
        private Vertex current;

        Recorder(List<Vertex> out) {
            this.out = out;
        }

        @Override public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            current = new Vertex();
            pose.transformPosition(x, y, z, current.position);
            out.add(current);
            return this;
        }

        @Override public VertexConsumer setColor(int argb) { return this; }

        @Override public VertexConsumer setUv(float u, float v) { current.u = u; current.v = v; return this; }

        @Override public VertexConsumer setOverlay(int overlay) { return this; }

        @Override public VertexConsumer setLight(int packedLight) { return this; }

        @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            pose.normal().transform(x, y, z, current.normal).normalize();
            return this;
        }
    }
}
