package de.maxhenkel.voicechat.api.opus;

/** Stand-in for the voice chat API's Opus application modes. */
public enum OpusEncoderMode {
    VOIP,
    AUDIO,
    RESTRICTED_LOWDELAY
}
