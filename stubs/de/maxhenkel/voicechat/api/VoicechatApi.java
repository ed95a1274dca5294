package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

/** Stand-in for the Simple Voice Chat API: its Opus codec. */
public interface VoicechatApi {

    OpusEncoder createEncoder(OpusEncoderMode mode);

    OpusDecoder createDecoder();
}
