/*
 * Stand-in for the RTMP streaming library's camera error, which no registry reached here serves.
 */
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
