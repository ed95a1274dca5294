package de.maxhenkel.voicechat.api.events;

/** Stand-in for the voice chat API's event: a player joined a group. */
public interface JoinGroupEvent {
}
