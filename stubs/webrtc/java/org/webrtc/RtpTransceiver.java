/*
 * Plain stand-in for org.webrtc.RtpTransceiver of the WebRTC Android library, written from this
 * project's callers: one media section of a connection, its sender and receiver, the direction it
 * wants and the one negotiated, and the codec preferences that order its codecs in the next
 * description.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
  final MediaStreamTrack.MediaType kind;
  final RtpSender sender;
  final RtpReceiver receiver;
  String mid;
  /** Whether the transceiver was made by addTrack, so a remote offer's section may take it. */
  final boolean fromAddTrack;
  /** Wanted direction ("sendrecv", "recvonly"...) and the direction the last answer settled. */
  String direction;
  String currentDirection;
  /** The peer's direction in the last remote description; onAddTrack is told when it starts sending. */
  String remoteDirection;
  boolean trackAnnounced;
  List<RtpCapabilities.CodecCapability> preferences = new ArrayList<>();
  List<RtpCapabilities.CodecCapability> negotiated = new ArrayList<>();
  boolean stopped;
  /** The stream id given to addTrack, named with the track in the SDP's msid line. */
  String streamId;
  // Received counters for getStats, credited by the in-process peer's sender of the same section.
  double bytesReceived;
  double packetsReceived;

  RtpTransceiver(PeerConnection pc, MediaStreamTrack.MediaType kind, MediaStreamTrack track,
      String direction, boolean fromAddTrack) {
    this.kind = kind;
    this.sender = new RtpSender(pc, track);
    MediaStreamTrack remote = kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        ? new AudioTrack(PeerConnection.randomToken(8))
        : new VideoTrack(PeerConnection.randomToken(8), null);
    this.receiver = new RtpReceiver(remote);
    this.direction = direction;
    this.fromAddTrack = fromAddTrack;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return kind;
  }

  public String getMid() {
    synchronized (PeerConnection.LOCK) {
      return mid;
    }
  }

  public boolean isStopped() {
    synchronized (PeerConnection.LOCK) {
      return stopped;
    }
  }

  /**
   * Every codec must be one of the receiver capabilities of this kind; an empty list goes back to
   * the default order.
   */
  public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    synchronized (PeerConnection.LOCK) {
      List<RtpCapabilities.CodecCapability> supported = sender.pc.receiveCodecs(kind);
      for (RtpCapabilities.CodecCapability c : codecs) {
        boolean known = false;
        for (RtpCapabilities.CodecCapability s : supported) known |= s.sameCodec(c);
        if (!known) {
          return new RtcError(new RtcException(
              "Invalid codec preferences: Missing codec from codec capabilities: " + c.mimeType));
        }
      }
      preferences = new ArrayList<>(codecs);
      return new RtcError(null);
    }
  }
}
