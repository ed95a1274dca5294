package de.maxhenkel.voicechat.api.events;

/** Stand-in for the voice chat API's event: a group was removed. */
public interface RemoveGroupEvent {
}
