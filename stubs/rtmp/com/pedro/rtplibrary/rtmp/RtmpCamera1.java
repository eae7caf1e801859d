/*
 * Stand-in for the RTMP streaming library's camera streamer, which no registry reached here serves.
 * Camera, microphone and encoders are devices and are kept as plain state; the connection to the
 * RTMP server is a real TCP connection, reported through ConnectCheckerRtmp.
 */
package com.pedro.rtplibrary.rtmp;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.pedro.encoder.input.video.CameraOpenException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class RtmpCamera1 {
    private final SurfaceView surfaceView;
    private final ConnectCheckerRtmp connectChecker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean streaming = false;
    private volatile Socket socket;
    private boolean onPreview = false;
    private boolean frontCamera = false;
    private int reTries = 0;
    private String url;

    public RtmpCamera1(SurfaceView surfaceView, ConnectCheckerRtmp connectChecker) {
        this.surfaceView = surfaceView;
        this.connectChecker = connectChecker;
    }

    public void setReTries(int reTries) {
        this.reTries = reTries;
    }

    /** Connects again after delay ms; false once no retries are left. */
    public boolean reTry(long delay, String reason) {
        if (reTries <= 0) {
            return false;
        }
        reTries--;
        handler.postDelayed(() -> {
            if (streaming) {
                connect();
            }
        }, delay);
        return true;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Always false in this stub, unlike the library, where it reports whether an MP4 recording is
     * running.
     */
    public boolean isRecording() {
        return false;
    }

    public void stopRecord() {
    }

    /**
     * Always true here, while the library returns false when its encoder cannot be prepared.
     */
    public boolean prepareAudio() {
        return true;
    }

    public boolean prepareVideo() {
        return true;
    }

    public void startPreview() {
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public void switchCamera() throws CameraOpenException {
        if (!onPreview) {
            throw new CameraOpenException("Camera is not running");
        }
        frontCamera = !frontCamera;
    }

    public void startStream(String url) {
        this.url = url;
        streaming = true;
        connect();
    }

    public void stopStream() {
        streaming = false;
        handler.removeCallbacksAndMessages(null);
        Socket open = socket;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Opens only a plain TCP connection, with no RTMP handshake and no media sent, unlike the
     * library, which streams encoded audio and video.
     */
    private void connect() {
        new Thread(() -> {
            Socket connection = new Socket();
            try {
                URI uri = URI.create(url);
                connection.connect(new InetSocketAddress(uri.getHost(),
                        uri.getPort() == -1 ? 1935 : uri.getPort()), 5000);
            } catch (IOException | IllegalArgumentException e) {
                connectChecker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
                return;
            }
            socket = connection;
            if (!streaming) {
                stopStream();
                return;
            }
            connectChecker.onConnectionSuccessRtmp();
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) {
                    // the server's bytes are not used
                }
            } catch (IOException ignored) {
                // closed by stopStream
            }
            socket = null;
            connectChecker.onDisconnectRtmp();
        }).start();
    }
}
