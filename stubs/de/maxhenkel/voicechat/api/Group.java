package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** Stand-in for a voice chat group. */
public interface Group {

    UUID getId();
}
