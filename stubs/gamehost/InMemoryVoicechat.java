package gamehost;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.ClientStaticAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.RemoveGroupEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The in-memory voice chat behind the stand-in Simple Voice Chat API, one object for the server and
 * the client side. It loads plugins, keeps which player is in which group and fires the group events.
 * Its Opus codec is real (Concentus, 48 kHz mono, 20 ms frames); its audio channels are a device
 * stand-in that keeps the samples they are given.
 */
public final class InMemoryVoicechat implements VoicechatServerApi, VoicechatClientApi {

    private static final int FRAME_SAMPLES = 960;

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private final Map<String, UUID> groups = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> groupOfPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, List<short[]>> played = new ConcurrentHashMap<>();

    public void loadPlugins(List<VoicechatPlugin> plugins) {
        for (VoicechatPlugin plugin : plugins) {
            plugin.initialize(this);
            plugin.registerEvents(this::registerEvent);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) onEvent);
    }

    private <T> void fire(Class<T> eventClass, T event) {
        listeners.getOrDefault(eventClass, List.of()).forEach(listener -> listener.accept(event));
    }

    public void serverStarted() {
        fire(VoicechatServerStartedEvent.class, () -> this);
    }

    public void clientStarted() {
        fire(ClientVoicechatInitializationEvent.class, () -> this);
    }

    /** A player joins the group of that name, which is made if there is none. */
    public void joinGroup(UUID player, String name) {
        groupOfPlayer.put(player, groups.computeIfAbsent(name, n -> UUID.randomUUID()));
        fire(JoinGroupEvent.class, new JoinGroupEvent() {
        });
    }

    public void leaveGroup(UUID player) {
        if (groupOfPlayer.remove(player) != null) {
            fire(LeaveGroupEvent.class, new LeaveGroupEvent() {
            });
        }
    }

    /** The group goes, and everyone in it is left without one. */
    public void removeGroup(String name) {
        UUID id = groups.remove(name);
        if (id == null) return;
        groupOfPlayer.values().removeIf(id::equals);
        fire(RemoveGroupEvent.class, new RemoveGroupEvent() {
        });
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
        // Any UUID gets a connection here, even one for a player who never joined, whereas Simple
        // Voice Chat's getConnectionOf gives null for a player who is not on the server.
        return new VoicechatConnection() {
            @Override
            public boolean isInGroup() {
                return groupOfPlayer.containsKey(player);
            }

            @Override
            public @Nullable Group getGroup() {
                UUID id = groupOfPlayer.get(player);
                return id == null ? null : () -> id;
            }
        };
    }

    @Override
    public OpusEncoder createEncoder(OpusEncoderMode mode) {
        io.github.jaredmdobson.concentus.OpusEncoder encoder;
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(48000, 1, switch (mode) {
                case VOIP -> OpusApplication.OPUS_APPLICATION_VOIP;
                case AUDIO -> OpusApplication.OPUS_APPLICATION_AUDIO;
                case RESTRICTED_LOWDELAY -> OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY;
            });
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        return new OpusEncoder() {
            @Override
            public byte[] encode(short[] samples) {
                byte[] packet = new byte[1500];
                try {
                    return Arrays.copyOf(packet, encoder.encode(samples, 0, FRAME_SAMPLES, packet, 0, packet.length));
                } catch (OpusException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public OpusDecoder createDecoder() {
        io.github.jaredmdobson.concentus.OpusDecoder decoder;
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(48000, 1);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        return new OpusDecoder() {
            @Override
            public short[] decode(byte[] opus) {
                short[] samples = new short[FRAME_SAMPLES];
                try {
                    return Arrays.copyOf(samples, decoder.decode(opus, 0, opus.length, samples, 0, FRAME_SAMPLES, false));
                } catch (OpusException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public ClientStaticAudioChannel createStaticAudioChannel(UUID id) {
        return samples -> played.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(samples.clone());
    }

    /** What the audio channel of that id was given to play, frame by frame. */
    public List<short[]> played(UUID channel) {
        return played.getOrDefault(channel, List.of());
    }
}
