package de.maxhenkel.voicechat.api.events;

/** Stand-in for the voice chat API's event: a player left a group. */
public interface LeaveGroupEvent {
}
