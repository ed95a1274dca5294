package io.github.taltevio.screenshare.client.capture;

/**
 * Capturing could not start or go on. The message is shown to the player as the broadcast's error.
 */
public class CaptureException extends Exception {

    public CaptureException(String message) {
        super(message);
    }
}
