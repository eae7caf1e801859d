/*
 * Stand-in for the RTMP streaming library's connection callback, which no registry reached here
 * serves: only the members that ExampleRtmpActivity implements.
 */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
