package io.github.taltevio.screenshare.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.HiddenStreamers;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.net.ClientRelay;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Draws and hit-tests the icon beside each broadcasting player's name tag. */
public final class HeadIconRenderer {

    /** Drawn while the streamer is being watched; {@link #ICON_OFF} otherwise. */
    private static final Identifier ICON_ON =
            VoiceChatScreenShare.id("textures/gui/head_icon_on.png");
    private static final Identifier ICON_OFF =
            VoiceChatScreenShare.id("textures/gui/head_icon_off.png");

    /** The icon's size in world units. */
    private static final float SIZE = 0.25f;

    /**
     * Space in world units between the name tag's edge and the icon's edge.
     */
    private static final float GAP = 0.01f;
    /** The scale name tags are drawn at, used to measure the name's width. */
    private static final float NAME_TAG_SCALE = 0.025f;
    /** Height of the icon above the top of the player's bounding box. */
    private static final float NAME_TAG_HEIGHT = 0.38f;

    /** Icons farther than this are neither drawn nor clickable. */
    private static final double VIEW_DISTANCE = 32;

    /** Grey tint for streamers the player has hidden. */
    private static final int HIDDEN_COLOUR = 0xFF707070;

    private HeadIconRenderer() {
    }

    /**
     * Icons are drawn while the level's render submits are collected. The tick hook is the only
     * place that clears useHeld.
     */
    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(HeadIconRenderer::render);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Re-arm click handling once the use key is released.
            if (!client.options.keyUse.isDown()) useHeld = false;
        });
    }

    /** Set once a click has been handled; cleared when the use key is released, so one
     *  held press acts only once. */
    private static boolean useHeld;

    /**
     * Acts on a {@code Use} click aimed at a broadcaster's icon: a plain click toggles
     * watching that streamer; a sneaking click hides or shows them instead.
     *
     * @return whether the click landed on an icon, so the caller can swallow it
     */
    public static boolean handleUseClick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;

        // Looked up before useHeld is checked. A held click that drifts off every icon therefore
        // returns false and reaches the game again.
        UUID streamer = targetedStreamer();
        if (streamer == null) return false;
        // Never a second time for one physical click — see useHeld.
        if (useHeld) return true;
        useHeld = true;

        // Sneaking toggles hiding. The message reports the state after the toggle.
        if (minecraft.options.keyShift.isDown()) {
            HiddenStreamers.toggle(streamer);
            minecraft.player.sendOverlayMessage(Component.translatable(
                    HiddenStreamers.isHidden(streamer)
                            ? "message.voice-chat-screen-share.streamer_hidden"
                            : "message.voice-chat-screen-share.streamer_shown"));
        } else if (HiddenStreamers.isHidden(streamer)) {
            // A plain click on a hidden streamer never starts watching; it only shows the hint.
            minecraft.player.sendOverlayMessage(
                    Component.translatable("message.voice-chat-screen-share.hidden_hint"));
        } else {
            RemoteBroadcasts.toggle(streamer);
        }
        return true;
    }

    private static void render(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();

        PoseStack poseStack = context.poseStack();
        // The camera's left vector, negated, is its right. Together with its up vector this keeps
        // the icon square-on to the camera.
        Vector3f right = new Vector3f(camera.leftVector()).negate();
        Vector3f up = new Vector3f(camera.upVector());

        for (ClientRelay.KnownBroadcast broadcast : ClientRelay.broadcasts()) {
            // Group-only broadcasts get no icon.
            if (broadcast.groupOnly()) continue;
            UUID streamerUuid = broadcast.streamer();
            AbstractClientPlayer streamer = playerOf(streamerUuid);
            // No icon for yourself or for streamers who are not loaded in the level.
            if (streamer == null || streamer == minecraft.player) continue;

            Vec3 at = iconCentre(streamer, right);
            // Squared distances avoid a square root: 32² = 1024, about 1024 squared blocks.
            if (at.distanceToSqr(cameraPos) > VIEW_DISTANCE * VIEW_DISTANCE) continue;

            Identifier icon = RemoteBroadcasts.isWatching(streamerUuid) ? ICON_ON : ICON_OFF;
            // Hidden streamers keep their icon, greyed out.
            int colour = HiddenStreamers.isHidden(streamerUuid) ? HIDDEN_COLOUR : 0xFFFFFFFF;

            poseStack.pushPose();
            // Camera-relative translation, so the quad can be built around the origin.
            poseStack.translate(at.x - cameraPos.x, at.y - cameraPos.y, at.z - cameraPos.z);

            context.submitNodeCollector().submitCustomGeometry(poseStack,
                    RenderTypes.entityCutout(icon), (pose, vertices) -> {
                        // Corners lie ±0.125 around the origin. Texture V grows downward, so the
                        // top corners take v = 0.
                        Vector3f c = new Vector3f();
                        float h = SIZE / 2f;
                        Quads.vertex(pose, vertices, Quads.corner(c, right, up, -h, +h), 0, 0, colour, Quads.UP);
                        Quads.vertex(pose, vertices, Quads.corner(c, right, up, -h, -h), 0, 1, colour, Quads.UP);
                        Quads.vertex(pose, vertices, Quads.corner(c, right, up, +h, -h), 1, 1, colour, Quads.UP);
                        Quads.vertex(pose, vertices, Quads.corner(c, right, up, +h, +h), 1, 0, colour, Quads.UP);
                    });

            poseStack.popPose();
        }
    }

    /**
     * The broadcaster whose icon {@code Use} points at, by the same geometry that draws
     * the icon; the nearest one if several line up.
     */
    @Nullable
    public static UUID targetedStreamer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return null;

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 eye = camera.position();
        Vec3 look = minecraft.player.getLookAngle();
        Vector3f right = new Vector3f(camera.leftVector()).negate();

        UUID best = null;
        double bestDistance = Double.MAX_VALUE;

        for (ClientRelay.KnownBroadcast broadcast : ClientRelay.broadcasts()) {
            // See render(): group-only broadcasts have no icon.
            if (broadcast.groupOnly()) continue;
            UUID streamerUuid = broadcast.streamer();
            AbstractClientPlayer streamer = playerOf(streamerUuid);
            if (streamer == null || streamer == minecraft.player) continue;

            Vec3 centre = iconCentre(streamer, right);
            Vec3 fromEye = centre.subtract(eye);

            // look is a unit vector, so this is the icon's distance along the view ray.
            double along = fromEye.dot(look);
            // Behind you, or beyond the distance icons are drawn at.
            if (along <= 0 || along * along > VIEW_DISTANCE * VIEW_DISTANCE) continue;

            // Distance of the icon centre from the look ray.
            double missBy = fromEye.subtract(look.scale(along)).length();
            // A hit needs the centre within 0.125 of the ray. That is a disc inside the square
            // icon, so its corners do not register.
            if (missBy > SIZE / 2.0) continue;

            // If several icons lie on the ray, the nearest one along it wins.
            if (along < bestDistance) {
                bestDistance = along;
                best = streamerUuid;
            }
        }
        return best;
    }

    /** Where the icon sits in the world, partial-tick interpolated like the name tag. */
    private static Vec3 iconCentre(AbstractClientPlayer streamer, Vector3f right) {
        Minecraft minecraft = Minecraft.getInstance();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Partial tick 0 gives last tick's position and 1 the current one, which matches where the
        // name tag is drawn.
        double x = streamer.xo + (streamer.getX() - streamer.xo) * partial;
        double y = streamer.yo + (streamer.getY() - streamer.yo) * partial
                + streamer.getBbHeight() + NAME_TAG_HEIGHT;
        double z = streamer.zo + (streamer.getZ() - streamer.zo) * partial;

        // Just left of the name tag, as seen from the camera.
        float nameHalfWidth = minecraft.font.width(streamer.getDisplayName())
                * NAME_TAG_SCALE / 2f;
        float offset = nameHalfWidth + GAP + SIZE / 2f;
        // Only x and z move along right. The icon stays level with the tag however far the camera
        // pitches.
        return new Vec3(x - right.x * offset, y, z - right.z * offset);
    }

    @Nullable
    private static AbstractClientPlayer playerOf(UUID id) {
        Minecraft minecraft = Minecraft.getInstance();
        // Linear scan of loaded players; null when the player is not in the level.
        if (minecraft.level == null) return null;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }
}
