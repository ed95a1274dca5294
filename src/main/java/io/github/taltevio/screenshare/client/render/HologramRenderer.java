package io.github.taltevio.screenshare.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.CinemaPlacement;
import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.PlacementController;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.net.ClientRelay;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws every feed watched in hologram mode as a flat two-sided screen in the world:
 * in front of the streamer's eyes, or at the streamer's cinema placement if they have
 * one. Also draws the local player's own cinema screen.
 */
public final class HologramRenderer {

    /** How far in front of the streamer's eyes the hologram floats. */
    private static final float DISTANCE = 1.0f;
    /**
     * Height in world units of a screen floating before the eyes. Width follows the picture's
     * aspect ratio.
     */
    private static final float HEIGHT = 1.5f;
    /**
     * Compared squared, against 32² = 1024.
     */
    private static final double VIEW_DISTANCE = 32;

    /** Offset of the front and back faces from the centre, so they don't z-fight. */
    private static final float THICKNESS = 0.0025f;

    /**
     * One texture, refilled every frame from the local capture, backs the local cinema screen.
     */
    private static final StreamTexture LOCAL_CINEMA =
            new StreamTexture(VoiceChatScreenShare.id("local_cinema"));

    /**
     * Plain white texture; the edit tint gets its colour from the vertex colour.
     */
    private static final Identifier WHITE =
            VoiceChatScreenShare.id("textures/white.png");

    private HologramRenderer() {
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(HologramRenderer::render);
    }

    private static void render(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        PoseStack poseStack = context.poseStack();
        Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();

        // Feeds with no texture yet are skipped.
        for (UUID streamerUuid : RemoteBroadcasts.watchingIn(RemoteBroadcasts.ViewMode.HOLOGRAM)) {
            StreamTexture view = RemoteBroadcasts.textureFor(streamerUuid);
            if (view == null) continue;

            AbstractClientPlayer streamer = playerOf(streamerUuid);
            // The streamer must be loaded even when a cinema placement exists. A placed screen is
            // not drawn while its streamer is unloaded.
            if (streamer == null) continue;

            CinemaPlacement cinema = ClientRelay.placementOf(streamerUuid);
            if (cinema != null) {
                // A placed cinema screen is drawn where it was placed.
                if (cinema.pos().distanceToSqr(cameraPos) > VIEW_DISTANCE * VIEW_DISTANCE) continue;
                drawFixedScreen(context, cameraPos, cinema, view, false);
                continue;
            }

            // No placement: the screen floats in front of the streamer's eyes, facing
            // where they look.
            Vec3 eyes = streamer.getEyePosition(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            if (eyes.distanceToSqr(cameraPos) > VIEW_DISTANCE * VIEW_DISTANCE) continue;
            drawScreen(context, poseStack, cameraPos, streamer, eyes, view);
        }

        // The local screen is drawn on every frame, after the remote feeds.
        renderLocalCinema(context, cameraPos);
    }

    private static void drawScreen(LevelRenderContext context, PoseStack poseStack, Vec3 cameraPos,
                                   AbstractClientPlayer streamer, Vec3 eyes, StreamTexture view) {
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

        float yaw = streamer.getViewYRot(partial);
        float pitch = streamer.getViewXRot(partial);

        Vector3f facing = direction(yaw, pitch);
        // facing × world up is horizontal, and its length falls toward zero as facing nears
        // vertical.
        Vector3f right = new Vector3f(facing).cross(new Vector3f(0, 1, 0));
        // Squared length below 1e-4 means length below 0.01, i.e. facing within about 0.6° of
        // straight up or down.
        if (right.lengthSquared() < 1.0e-4f) {
            // Looking straight up or down: any horizontal will do.
            right.set(direction(yaw + 90, 0));
        }
        right.normalize();
        // Before the negation, yaw 0 and pitch 0 give facing (0,0,1) and right (−1,0,0). right ×
        // facing is then (0,1,0).
        Vector3f up = new Vector3f(right).cross(facing).normalize();
        // Flipped after computing up, so it points to the screen's right.
        right.negate();

        // Aspect-correct width. For example, a 1920×1080 feed at height 1.5 gives 1.5 × 1920 /
        // 1080 ≈ 2.67.
        float width = HEIGHT * view.width() / view.height();
        // Centre is relative to the eyes, 1 block along the facing direction.
        Vector3f centre = new Vector3f(facing).mul(DISTANCE);

        poseStack.pushPose();
        poseStack.translate(eyes.x - cameraPos.x, eyes.y - cameraPos.y, eyes.z - cameraPos.z);
        submitScreen(context, poseStack, view.id(), (pose, vertices) ->
                HologramRenderer.emitQuad(pose, vertices, centre, right, up, facing, width, HEIGHT, 0xFFFFFFFF));
        poseStack.popPose();
    }

    /**
     * Submits the screen geometry twice: once as cutout, once as translucent emissive so
     * the picture stays bright regardless of the surrounding light.
     */
    private static void submitScreen(LevelRenderContext context, PoseStack poseStack,
                                     Identifier texture, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // The same geometry is submitted through both render types.
        context.submitNodeCollector().submitCustomGeometry(poseStack,
                RenderTypes.entityCutout(texture), geometry);
        context.submitNodeCollector().submitCustomGeometry(poseStack,
                RenderTypes.entityTranslucentEmissive(texture), geometry);
    }

    /**
     * The local player's own cinema screen, showing the captured feed while broadcasting
     * in cinema mode; while editing the placement, with a pulsing white overlay.
     */
    private static void renderLocalCinema(LevelRenderContext context, Vec3 cameraPos) {
        // Drawn only while broadcasting live in cinema mode.
        if (!LocalBroadcast.isLive() || LocalBroadcast.displayMode() != LocalBroadcast.DisplayMode.CINEMA) return;
        CinemaPlacement placement = PlacementController.placement();
        LocalBroadcast.Picture picture = LocalBroadcast.picture();
        if (placement == null || picture == null) return;

        // Updated before hasPicture is checked, so the first frame of a new picture is already
        // shown.
        LOCAL_CINEMA.update(picture.argb(), picture.width(), picture.height());
        if (!LOCAL_CINEMA.hasPicture()) return;
        drawFixedScreen(context, cameraPos, placement, LOCAL_CINEMA, PlacementController.isEditing());
    }

    private static void drawFixedScreen(LevelRenderContext context, Vec3 cameraPos, CinemaPlacement placement,
                                        StreamTexture view, boolean editing) {
        // The placement's tilt acts as the pitch.
        Vector3f facing = direction(placement.yaw(), placement.tilt());
        Vector3f right = new Vector3f(facing).cross(new Vector3f(0, 1, 0));
        if (right.lengthSquared() < 1.0e-4f) {
            right.set(direction(placement.yaw() + 90, 0));
        }
        right.normalize();
        Vector3f up = new Vector3f(right).cross(facing).normalize();
        // Flipped after computing up, so it points to the screen's right.
        right.negate();

        // The placement's scale is the screen height in world units.
        float height = placement.scale();
        float width = height * view.width() / view.height();

        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        poseStack.translate(placement.pos().x - cameraPos.x, placement.pos().y - cameraPos.y, placement.pos().z - cameraPos.z);

        submitScreen(context, poseStack, view.id(), (pose, vertices) ->
                HologramRenderer.emitQuad(pose, vertices, new Vector3f(), right, up, facing, width, height, 0xFFFFFFFF));

        if (editing) {
            // 0..1, pulsing roughly once a second.
            float t = (float) ((Math.sin(System.currentTimeMillis() / 180.0) + 1.0) / 2.0);
            // Peak alpha is 0xC0 = 192, so the picture never disappears fully under the tint.
            int alpha = (int) (t * 0xC0);
            // Alpha goes in the top byte of ARGB. For t = 0.5, alpha = 96, giving 0x60FFFFFF.
            int colour = (alpha << 24) | 0x00FFFFFF;
            // Pushed fractionally off-centre so the tint never z-fights the picture itself.
            Vector3f offset = new Vector3f(facing).mul(THICKNESS * 4);
            RenderType tint = RenderTypes.entityTranslucentEmissive(WHITE);
            context.submitNodeCollector().submitCustomGeometry(poseStack, tint, (pose, vertices) ->
                    HologramRenderer.emitQuad(pose, vertices, offset, right, up, facing, width, height, colour));
        }

        poseStack.popPose();
    }

    /**
     * Emits the screen as two quads, one just in front of the centre and one just behind
     * it, so the picture can be seen from both sides.
     */
    private static void emitQuad(PoseStack.Pose pose, VertexConsumer vertices, Vector3f centre,
                                 Vector3f right, Vector3f up, Vector3f facing,
                                 float width, float height, int colour) {
        float w = width / 2, h = height / 2;

        // Front face.
        Vector3f nearOff = new Vector3f(facing).mul(THICKNESS);
        Vector3f front = new Vector3f(centre).add(nearOff);
        Vector3f topLeft = Quads.corner(front, right, up, -w, +h);
        Vector3f topRight = Quads.corner(front, right, up, +w, +h);
        Vector3f bottomRight = Quads.corner(front, right, up, +w, -h);
        Vector3f bottomLeft = Quads.corner(front, right, up, -w, -h);
        // UVs run top-left (0,0), bottom-left (0,1), bottom-right (1,1), top-right (1,0).
        Quads.vertex(pose, vertices, topLeft, 0, 0, colour, Quads.UP);
        Quads.vertex(pose, vertices, bottomLeft, 0, 1, colour, Quads.UP);
        Quads.vertex(pose, vertices, bottomRight, 1, 1, colour, Quads.UP);
        Quads.vertex(pose, vertices, topRight, 1, 0, colour, Quads.UP);

        // Back face, behind the front one.
        Vector3f farOff = new Vector3f(facing).mul(THICKNESS);
        Vector3f back = new Vector3f(centre).sub(farOff);
        Vector3f backTopLeft = Quads.corner(back, right, up, -w, +h);
        Vector3f backTopRight = Quads.corner(back, right, up, +w, +h);
        Vector3f backBottomRight = Quads.corner(back, right, up, +w, -h);
        Vector3f backBottomLeft = Quads.corner(back, right, up, -w, -h);
        // Mirrored left↔right, so a viewer behind the screen sees the picture the right
        // way round.
        Quads.vertex(pose, vertices, backTopRight, 0, 0, colour, Quads.UP);
        Quads.vertex(pose, vertices, backBottomRight, 0, 1, colour, Quads.UP);
        Quads.vertex(pose, vertices, backBottomLeft, 1, 1, colour, Quads.UP);
        Quads.vertex(pose, vertices, backTopLeft, 1, 0, colour, Quads.UP);

    }

    /**
     * Yaw 0, pitch 0 gives (0,0,1). Yaw 90 gives (−1,0,0). Pitch −90 gives (0,1,0), straight up.
     */
    private static Vector3f direction(float yaw, float pitch) {
        float yawRad = (float) Math.toRadians(-yaw);
        float pitchRad = (float) Math.toRadians(-pitch);
        float cosPitch = (float) Math.cos(pitchRad);
        return new Vector3f(
                (float) Math.sin(yawRad) * cosPitch,
                (float) Math.sin(pitchRad),
                (float) Math.cos(yawRad) * cosPitch
        ).normalize();
    }

    /**
     * Same lookup as in HeadIconRenderer; null when the player is not loaded.
     */
    private static AbstractClientPlayer playerOf(UUID id) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }
}
