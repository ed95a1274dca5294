/*
 * Registers with the voice chat plugin API and stores the server and client API handles that
 * arrive through its events, exposing them through static getters for other code. The server
 * handle is set when the voice chat server starts, and the client handle when the client voice
 * chat initializes; until then both getters return null. Group join, leave and removal events are
 * all forwarded to ScreenShareServer.onGroupChanged, so the relay can recheck who may see which
 * broadcast.
 */
package io.github.taltevio.screenshare;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.RemoveGroupEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Hooks the mod into the Simple Voice Chat API and keeps hold of the server and client APIs once they are available.
 */
public class ScreenSharePlugin implements VoicechatPlugin {

    /**
     * Volatile because the events that set these may run on a different thread from the callers
     * that read them; nothing here ever clears them.
     */
    private static volatile @Nullable VoicechatServerApi serverApi;
    private static volatile @Nullable VoicechatClientApi clientApi;

    /**
     * Null until the voice chat server started event has fired.
     */
    public static @Nullable VoicechatServerApi serverApi() {
        return serverApi;
    }

    public static @Nullable VoicechatClientApi clientApi() {
        return clientApi;
    }

    @Override
    public String getPluginId() {
        return VoiceChatScreenShare.MOD_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        VoiceChatScreenShare.LOGGER.info("Simple Voice Chat API detected, screen sharing available");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(JoinGroupEvent.class, event -> ScreenShareServer.onGroupChanged());
        registration.registerEvent(LeaveGroupEvent.class, event -> ScreenShareServer.onGroupChanged());
        registration.registerEvent(RemoveGroupEvent.class, event -> ScreenShareServer.onGroupChanged());
        // Only the client handle is captured here; the server handle is set in onServerStarted.
        registration.registerEvent(ClientVoicechatInitializationEvent.class, event -> clientApi = event.getVoicechat());
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        serverApi = event.getVoicechat();
        VoiceChatScreenShare.LOGGER.info("Voice chat server started, broadcasts can follow voice groups");
    }
}
