/*
 * Bridges Media3 player callbacks to the host view's channel, turning each into a named event with
 * a simple payload. The "playing" event carries the boolean, "state" carries a word for the
 * playback state, and "error" carries a readable code name joined to the exception message. Each
 * method reads host.channel at call time, so it reaches whatever channel the host holds when the
 * event fires. Every invoke here passes null as its third argument. Most of the class is the
 * error-code lookup, which turns a numeric code into an ERROR_CODE_ name or a fallback label.
 */
package app.device;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import channel.Channel;

public final class PlayerEventListener implements Player.Listener {
    /**
     * The view whose channel receives every event. It stays reachable for as long as the player
     * keeps this listener registered.
     */
    public final DrmPlayerPlatformView host;

    public PlayerEventListener(DrmPlayerPlatformView drmPlayerPlatformView) {
        this.host = drmPlayerPlatformView;
    }

    /**
     * Forwards the flag unchanged. The callback fires only when the value changes, so the receiver
     * sees transitions rather than a steady stream.
     */
    @Override
    public final void onIsPlayingChanged(boolean playing) {
        this.host.channel.invoke("playing", playing, null);
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // The nested ternary reads from the inside out: 2 gives "buffering", 3 gives "ready", 4
        // gives "ended", and any other value, including 1, gives "idle". Tracing state 3: the
        // first test (3 != 2) is true and the second (3 != 3) is false, so "ready" is chosen. An
        // unknown state value is reported as "idle" rather than failing.
        this.host.channel.invoke("state", state != 2 ? state != 3 ? state != 4 ? "idle" : "ended" : "ready" : "buffering", null);
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Channel channel = this.host.channel;
        // The lookup below only compares this value against fixed numbers and never throws, so
        // each error yields exactly one "error" event with some name.
        int code = error.errorCode;
        // Every path through the if-chain and switches assigns this. Java's definite-assignment
        // check rejects the method if a branch leaves it unset, so any new branch has to set it
        // too.
        String codeName;
        // Negative codes and the 7000 pair are tested first in an if-chain. Codes that pass all of
        // those go through a cascade of switches, one per thousand-block, where each default falls
        // into the next block. -100 and -6 are tested with != here, so their names sit in the else
        // arms at the very bottom, far from the test.
        if (code != -100) {
            if (code != -6) {
                // -4, -3 and -2 are matched with ==, so their names sit directly under the test,
                // unlike -100 and -6 above.
                if (code == -4) {
                    codeName = "ERROR_CODE_PERMISSION_DENIED";
                } else if (code == -3) {
                    codeName = "ERROR_CODE_BAD_VALUE";
                } else if (code == -2) {
                    codeName = "ERROR_CODE_INVALID_STATE";
                } else if (code == 7000) {
                    // 7000 and 7001 are the only named codes above 6008. Any other code from 7000
                    // up ends at the final fallback.
                    codeName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                } else if (code == 7001) {
                    codeName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                } else if (code != -108) {
                    if (code != -107) {
                        if (code != -106) {
                            if (code != -105) {
                                if (code != -104) {
                                    if (code != -103) {
                                        if (code != -102) {
                                            if (code != -110) {
                                                if (code != -109) {
                                                    // Only a code that passed every negative and
                                                    // 7000-range test reaches this switch. 1000 through
                                                    // 1004 are named here, and anything else drops into
                                                    // the 2000 block.
                                                    switch (code) {
                                                        case 1000:
                                                            codeName = "ERROR_CODE_UNSPECIFIED";
                                                            break;
                                                        case 1001:
                                                            codeName = "ERROR_CODE_REMOTE_ERROR";
                                                            break;
                                                        case 1002:
                                                            codeName = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                                                            break;
                                                        case 1003:
                                                            codeName = "ERROR_CODE_TIMEOUT";
                                                            break;
                                                        case 1004:
                                                            codeName = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                                                            break;
                                                        default:
                                                            // The IO block covers 2000 through 2008; a miss
                                                            // continues to the parsing block.
                                                            switch (code) {
                                                                case 2000:
                                                                    codeName = "ERROR_CODE_IO_UNSPECIFIED";
                                                                    break;
                                                                case 2001:
                                                                    codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                                                                    break;
                                                                case 2002:
                                                                    codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                                                                    break;
                                                                case 2003:
                                                                    codeName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                                                                    break;
                                                                case 2004:
                                                                    codeName = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                                                                    break;
                                                                case 2005:
                                                                    codeName = "ERROR_CODE_IO_FILE_NOT_FOUND";
                                                                    break;
                                                                case 2006:
                                                                    codeName = "ERROR_CODE_IO_NO_PERMISSION";
                                                                    break;
                                                                case 2007:
                                                                    codeName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                                                                    break;
                                                                case 2008:
                                                                    codeName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                                                                    break;
                                                                default:
                                                                    // The parsing block starts at 3001, so 3000 itself
                                                                    // is unnamed and ends at the fallback as "invalid
                                                                    // error code".
                                                                    switch (code) {
                                                                        case 3001:
                                                                            codeName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                                                                            break;
                                                                        case 3002:
                                                                            codeName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                                                                            break;
                                                                        case 3003:
                                                                            codeName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                                                                            break;
                                                                        case 3004:
                                                                            codeName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                                                                            break;
                                                                        default:
                                                                            // The decoder block covers 4001 through 4006, so
                                                                            // 4000 is unnamed; a miss continues to the audio
                                                                            // block.
                                                                            switch (code) {
                                                                                case 4001:
                                                                                    codeName = "ERROR_CODE_DECODER_INIT_FAILED";
                                                                                    break;
                                                                                case 4002:
                                                                                    codeName = "ERROR_CODE_DECODER_QUERY_FAILED";
                                                                                    break;
                                                                                case 4003:
                                                                                    codeName = "ERROR_CODE_DECODING_FAILED";
                                                                                    break;
                                                                                case 4004:
                                                                                    codeName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                                                                                    break;
                                                                                case 4005:
                                                                                    codeName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                                                                                    break;
                                                                                case 4006:
                                                                                    codeName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                                                                                    break;
                                                                                default:
                                                                                    // The audio block covers 5001 through 5004; a miss
                                                                                    // continues to the DRM block, the last switch in the
                                                                                    // cascade.
                                                                                    switch (code) {
                                                                                        case 5001:
                                                                                            codeName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                                                                                            break;
                                                                                        case 5002:
                                                                                            codeName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                                                                                            break;
                                                                                        case 5003:
                                                                                            codeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                                                                                            break;
                                                                                        case 5004:
                                                                                            codeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                                                                                            break;
                                                                                        default:
                                                                                            // The DRM block covers 6000 through 6008. This is
                                                                                            // the deepest switch, and its default catches every
                                                                                            // code that no branch above named.
                                                                                            switch (code) {
                                                                                                case 6000:
                                                                                                    codeName = "ERROR_CODE_DRM_UNSPECIFIED";
                                                                                                    break;
                                                                                                case 6001:
                                                                                                    codeName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                                                                                                    break;
                                                                                                case 6002:
                                                                                                    codeName = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                                                                                                    break;
                                                                                                case 6003:
                                                                                                    codeName = "ERROR_CODE_DRM_CONTENT_ERROR";
                                                                                                    break;
                                                                                                case 6004:
                                                                                                    codeName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                                                                                                    break;
                                                                                                case 6005:
                                                                                                    codeName = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                                                                                                    break;
                                                                                                case 6006:
                                                                                                    codeName = "ERROR_CODE_DRM_SYSTEM_ERROR";
                                                                                                    break;
                                                                                                case 6007:
                                                                                                    codeName = "ERROR_CODE_DRM_DEVICE_REVOKED";
                                                                                                    break;
                                                                                                case 6008:
                                                                                                    codeName = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                                                                                                    break;
                                                                                                default:
                                                                                                    // The fallback splits on one threshold: 1000000 and
                                                                                                    // above gives "custom error code", and everything
                                                                                                    // below gives "invalid error code". For example,
                                                                                                    // 999999, 3000 and -1 all become "invalid error
                                                                                                    // code", while 1000000 becomes "custom error code".
                                                                                                    codeName = code >= 1000000 ? "custom error code" : "invalid error code";
                                                                                                    break;
                                                                                            }
                                                                                    }
                                                                            }
                                                                    }
                                                            }
                                                    }
                                                } else {
                                                    // Else arm of the innermost != test, reached only by
                                                    // -109.
                                                    codeName = "ERROR_CODE_END_OF_PLAYLIST";
                                                }
                                            } else {
                                                // Reached only by -110, which passes the tests for
                                                // -108 through -102 first.
                                                codeName = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                                            }
                                        } else {
                                            // Reached only by -102.
                                            codeName = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                                        }
                                    } else {
                                        // Reached only by -103.
                                        codeName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                                    }
                                } else {
                                    // Reached only by -104.
                                    codeName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                                }
                            } else {
                                // Reached only by -105.
                                codeName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                            }
                        } else {
                            // Reached only by -106.
                            codeName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                        }
                    } else {
                        // Reached only by -107.
                        codeName = "ERROR_CODE_SKIP_LIMIT_REACHED";
                    }
                } else {
                    // Reached only by -108, the first != test after the 7001 check.
                    codeName = "ERROR_CODE_SETUP_REQUIRED";
                }
            } else {
                // Else arm of the second test at the top, reached only by -6.
                codeName = "ERROR_CODE_NOT_SUPPORTED";
            }
        } else {
            // Else arm of the outermost test, reached only by -100.
            codeName = "ERROR_CODE_DISCONNECTED";
        }
        // The payload is the name, a colon and a space, then the exception message. String
        // concatenation turns a null message into the text "null", so the name is always present.
        // For example, code 2001 with message "x" sends "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
        // x".
        channel.invoke("error", codeName + ": " + error.getMessage(), null);
    }
}
