/*
 * Plain stand-in for org.webrtc.PeerConnection of the WebRTC Android library, written from this
 * project's callers. It negotiates as the library does, without media:
 * - createOffer/createAnswer write SDP from the connection's transceivers and data channels (one
 *   m= section each: m=audio, m=video for a video track or OfferToReceiveVideo, m=application for
 *   data), with the codecs of the factory or the transceiver's codec preferences; an ICE restart
 *   (IceRestart constraint, or a remote offer with new credentials) writes new ice-ufrag/ice-pwd.
 * - Setting descriptions moves the signalling state and reports it; a remote offer's sections get
 *   transceivers, and onAddTrack is told when the peer starts sending on one.
 * - After a local description with new credentials, candidates are gathered from the configuration
 *   in force: a host candidate on 127.0.0.1 (not when relay-only) and a relay candidate for each
 *   TURN URL whose host resolves. A server-reflexive address would equal the host one on this
 *   loopback-only stand-in and is left out, as the library drops such duplicates. setConfiguration
 *   changes servers and policies for the next gathering, that is the next ICE restart.
 * - Once both descriptions are set and a remote candidate pairs with a local one, ICE goes to
 *   CHECKING and CONNECTED and the selected pair is reported. Two connections of this process whose
 *   ICE credentials match each other are joined: their data channels open and carry bytes, and
 *   each one's sent media counts as the other's received media. When one closes, the other is
 *   reported DISCONNECTED after its ICE receiving timeout.
 * - getStats reports transport, candidates, the selected pair, RTP streams, codecs and data
 *   channels. Live senders count packets at nominal rates (audio 20 ms Opus frames, video at the
 *   encoding's frame rate and bitrate limit) while ICE is connected; nothing is really encoded.
 * Observers are called on the factory's signalling thread.
 */
package org.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
  public enum IceTransportsType { RELAY, ALL }

  public enum SdpSemantics { UNIFIED_PLAN }

  public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum AdapterType { ETHERNET, WIFI, CELLULAR }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  /**
   * The library's enum also has the provisional-answer states and CLOSED. Here the signalling
   * state stays within these three, and close does not change it.
   */
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) {
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      /** The stand-in opens no connection to the server, so there is no certificate to check. */
      public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  /**
   * The ICE servers, transport policy, gathering policy and receiving timeout are used; the other
   * settings tune the library's connectivity checks, which the stand-in does not run.
   */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public int iceConnectionReceivingTimeout = -1;
    public Integer iceCheckIntervalStrongConnectivityMs;
    public Integer iceUnwritableTimeMs;
    public Integer iceUnwritableMinChecks;
    public AdapterType networkPreference;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    /**
     * Never called here. The library calls it when gathered candidates are dropped, for example by
     * continual gathering after a network change.
     */
    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  /** Guards the state of every connection, data channel and sender of the stand-in. */
  static final Object LOCK = new Object();
  /** Connections of this process by their current local ICE ufrag, for joining two of them. */
  private static final Map<String, PeerConnection> BY_UFRAG = new HashMap<>();
  /** Marks the data (m=application) section in the section order. */
  private static final Object DATA = new Object();
  private static final String HOST_ADDRESS = "127.0.0.1";
  private static final double AUDIO_PACKETS_PER_S = 50;
  private static final double AUDIO_PACKET_BYTES = 92;
  private static final int VIDEO_BITRATE_BPS = 2_500_000;
  private static final int VIDEO_FPS = 30;
  private static final int DEFAULT_RECEIVING_TIMEOUT_MS = 2500;

  private final PeerConnectionFactory factory;
  private Observer observer;
  private List<IceServer> iceServers;
  private IceTransportsType transports;
  private boolean gatherOnce;
  private int receivingTimeoutMs;

  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<DataChannel> channels = new ArrayList<>();
  /** The m= sections in SDP order: transceivers and DATA. */
  private final List<Object> order = new ArrayList<>();
  private String dataMid;
  private int nextMid;
  /**
   * Random bytes with no DTLS certificate behind them. In the library the fingerprint is the
   * digest of the connection's certificate; here nothing ever checks it.
   */
  private final String fingerprint = fingerprint();
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private int sessionVersion = 1;

  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private IceGatheringState gatheringState = IceGatheringState.NEW;
  private SessionDescription remoteDescription;
  private Media[] remoteOffer;
  private String localUfrag;
  private String localPwd;
  private String remoteUfrag;
  private String negotiatedRemoteUfrag;
  private final List<Candidate> localCandidates = new ArrayList<>();
  private final List<Candidate> remoteCandidates = new ArrayList<>();
  private Candidate selectedLocal;
  private Candidate selectedRemote;
  private int candidateIds;
  /** The joined connection of this process, if any, and whether their data channels run. */
  private PeerConnection peer;
  private boolean sctpUp;
  /** The remote end was a connection of this process that has closed. */
  private boolean remoteGone;
  private boolean closed;
  long dataBytesSent;
  long dataBytesReceived;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    configure(config);
  }

  private void configure(RTCConfiguration config) {
    iceServers = config.iceServers == null ? new ArrayList<>() : new ArrayList<>(config.iceServers);
    transports = config.iceTransportsType;
    gatherOnce = config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY;
    receivingTimeoutMs = config.iceConnectionReceivingTimeout;
  }

  // ---- public API --------------------------------------------------------------------------

  public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
    post(() -> {
      SessionDescription offer = null;
      synchronized (LOCK) {
        if (!closed) {
          if (constraints.isTrue("OfferToReceiveAudio")) wantReceive(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
          if (constraints.isTrue("OfferToReceiveVideo")) wantReceive(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
          boolean restart = localUfrag == null || constraints.isTrue("IceRestart");
          assignMids();
          offer = new SessionDescription(SessionDescription.Type.OFFER,
              offerSdp(restart ? randomToken(4) : localUfrag, restart ? randomToken(24) : localPwd));
        }
      }
      if (offer != null) sdpObserver.onCreateSuccess(offer);
      else sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
    });
  }

  public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      SessionDescription answer = null;
      String error = null;
      synchronized (LOCK) {
        if (closed) {
          error = "CreateAnswer failed because the session was shut down";
        } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
          error = "PeerConnection cannot create an answer in a state other than have-remote-offer.";
        } else {
          // New remote credentials mean the peer restarts ICE, so this side takes new ones too.
          boolean restart = localUfrag == null || !remoteUfrag.equals(negotiatedRemoteUfrag);
          answer = new SessionDescription(SessionDescription.Type.ANSWER,
              answerSdp(restart ? randomToken(4) : localUfrag, restart ? randomToken(24) : localPwd));
        }
      }
      if (answer != null) sdpObserver.onCreateSuccess(answer);
      else sdpObserver.onCreateFailure(error);
    });
  }

  public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
    post(() -> {
      List<Runnable> out = new ArrayList<>();
      String error;
      String gatherFor = null;
      synchronized (LOCK) {
        String ufragBefore = localUfrag;
        error = applyLocal(sdp, out);
        if (error == null && !localUfrag.equals(ufragBefore)) gatherFor = localUfrag;
      }
      run(out);
      if (error == null) sdpObserver.onSetSuccess();
      else sdpObserver.onSetFailure(error);
      if (gatherFor != null) {
        final String ufrag = gatherFor;
        post(() -> gather(ufrag));
      }
    });
  }

  public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
    post(() -> {
      List<Runnable> out = new ArrayList<>();
      String error;
      synchronized (LOCK) {
        error = applyRemote(sdp, out);
      }
      run(out);
      if (error == null) sdpObserver.onSetSuccess();
      else sdpObserver.onSetFailure(error);
    });
  }

  public SessionDescription getRemoteDescription() {
    synchronized (LOCK) {
      return remoteDescription;
    }
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    List<Runnable> out = new ArrayList<>();
    String error;
    synchronized (LOCK) {
      error = addRemoteCandidate(candidate, out);
    }
    postAll(out);
    return error == null;
  }

  public void addIceCandidate(final IceCandidate candidate, final AddIceObserver addIceObserver) {
    post(() -> {
      List<Runnable> out = new ArrayList<>();
      String error;
      synchronized (LOCK) {
        error = addRemoteCandidate(candidate, out);
      }
      run(out);
      if (error == null) addIceObserver.onAddSuccess();
      else addIceObserver.onAddFailure(error);
    });
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType kind = track instanceof AudioTrack
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    List<Runnable> out = new ArrayList<>();
    RtpTransceiver chosen = null;
    synchronized (LOCK) {
      if (closed) throw new IllegalStateException("C++ addTrack failed.");
      countSent(System.nanoTime());
      // A transceiver of this kind that never sent (made by a remote offer or OfferToReceive*)
      // takes the track, as the library does.
      for (RtpTransceiver t : transceivers) {
        if (t.kind == kind && t.sender.track == null && !t.stopped
            && (t.currentDirection == null || !sends(t.currentDirection))) {
          chosen = t;
          chosen.direction = withSend(t.direction);
          break;
        }
      }
      if (chosen == null) {
        chosen = new RtpTransceiver(this, kind, null, "sendrecv", true);
        transceivers.add(chosen);
      }
      chosen.sender.track = track;
      chosen.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
      tell(out, Observer::onRenegotiationNeeded);
    }
    postAll(out);
    return chosen.sender;
  }

  public List<RtpTransceiver> getTransceivers() {
    synchronized (LOCK) {
      return new ArrayList<>(transceivers);
    }
  }

  public List<RtpSender> getSenders() {
    synchronized (LOCK) {
      List<RtpSender> senders = new ArrayList<>();
      for (RtpTransceiver t : transceivers) senders.add(t.sender);
      return senders;
    }
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    List<Runnable> out = new ArrayList<>();
    DataChannel channel;
    synchronized (LOCK) {
      if (closed) return null;
      channel = new DataChannel(this, label, init);
      channels.add(channel);
      if (sctpUp && peer != null) openChannel(channel, out);
      else if (dataMid == null) tell(out, Observer::onRenegotiationNeeded);
    }
    postAll(out);
    return channel;
  }

  /** False when a server URL is refused or the connection is closed. */
  public boolean setConfiguration(RTCConfiguration config) {
    if (!validServers(config.iceServers)) return false;
    synchronized (LOCK) {
      if (closed) return false;
      configure(config);
      return true;
    }
  }

  public void getStats(final RTCStatsCollectorCallback callback) {
    post(() -> {
      RTCStatsReport report;
      synchronized (LOCK) {
        report = report();
      }
      callback.onStatsDelivered(report);
    });
  }

  /**
   * Queues no observer call. The library reports the closed signalling and ICE states through the
   * observer as it closes.
   */
  public void close() {
    synchronized (LOCK) {
      if (closed) return;
      long now = System.nanoTime();
      countSent(now);
      closed = true;
      if (localUfrag != null && BY_UFRAG.get(localUfrag) == this) BY_UFRAG.remove(localUfrag);
      for (RtpTransceiver t : transceivers) t.stopped = true;
      for (DataChannel c : channels) c.closeLocked();
      PeerConnection p = peer;
      peer = null;
      sctpUp = false;
      if (p != null && p.peer == this) {
        p.countSent(now);
        p.peer = null;
        p.sctpUp = false;
        p.remoteGone = true;
        p.scheduleLoss();
      }
    }
  }

  public void dispose() {
    close();
    synchronized (LOCK) {
      observer = null;
      channels.clear();
    }
  }

  // ---- negotiation -------------------------------------------------------------------------

  /** A section that can receive this kind, as OfferToReceiveAudio/Video ask for. */
  private void wantReceive(MediaStreamTrack.MediaType kind) {
    for (RtpTransceiver t : transceivers) {
      if (t.kind != kind || t.stopped) continue;
      if (t.direction.equals("sendonly")) t.direction = "sendrecv";
      if (t.direction.equals("inactive")) t.direction = "recvonly";
      return;
    }
    transceivers.add(new RtpTransceiver(this, kind, null, "recvonly", false));
  }

  /** New transceivers and the first data channel get the next section numbers. */
  private void assignMids() {
    for (RtpTransceiver t : transceivers) {
      if (t.mid == null && !t.stopped) {
        t.mid = String.valueOf(nextMid++);
        order.add(t);
      }
    }
    if (dataMid == null && !channels.isEmpty()) {
      dataMid = String.valueOf(nextMid++);
      order.add(DATA);
    }
  }

  private String applyLocal(SessionDescription sdp, List<Runnable> out) {
    String what = "Failed to set local " + typeName(sdp.type) + " sdp: ";
    if (closed) return what + "The PeerConnection is closed.";
    Media[] media = parse(sdp.description);
    String ufrag = media == null ? null : ufragOf(sdp.description);
    if (media == null || ufrag == null) return what + "Failed to parse SessionDescription.";
    countSent(System.nanoTime());
    if (sdp.type == SessionDescription.Type.OFFER) {
      if (signalingState == SignalingState.HAVE_REMOTE_OFFER) return what + wrongState();
      setSignaling(SignalingState.HAVE_LOCAL_OFFER, out);
    } else {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) return what + wrongState();
      for (Media m : media) {
        RtpTransceiver t = transceiverByMid(m.mid);
        if (t == null) continue;
        t.currentDirection = m.direction;
        t.negotiated = m.codecs;
      }
      setSignaling(SignalingState.STABLE, out);
      negotiatedRemoteUfrag = remoteUfrag;
    }
    if (!ufrag.equals(localUfrag)) {
      if (localUfrag != null && BY_UFRAG.get(localUfrag) == this) BY_UFRAG.remove(localUfrag);
      localUfrag = ufrag;
      localPwd = valueOf(sdp.description, "a=ice-pwd:");
      BY_UFRAG.put(localUfrag, this);
      localCandidates.clear();
    }
    checkIce(out);
    return null;
  }

  private String applyRemote(SessionDescription sdp, List<Runnable> out) {
    String what = "Failed to set remote " + typeName(sdp.type) + " sdp: ";
    if (closed) return what + "The PeerConnection is closed.";
    Media[] media = parse(sdp.description);
    String ufrag = media == null ? null : ufragOf(sdp.description);
    if (media == null || ufrag == null) return what + "Failed to parse SessionDescription.";
    countSent(System.nanoTime());
    if (sdp.type == SessionDescription.Type.OFFER) {
      if (signalingState == SignalingState.HAVE_LOCAL_OFFER) return what + wrongState();
      for (Media m : media) takeSection(m);
      remoteOffer = media;
      setSignaling(SignalingState.HAVE_REMOTE_OFFER, out);
    } else {
      if (signalingState != SignalingState.HAVE_LOCAL_OFFER) return what + wrongState();
      if (media.length != order.size()) {
        return what + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
      }
      for (int i = 0; i < media.length; i++) {
        if (!media[i].mid.equals(midOf(order.get(i)))) {
          return what + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
        }
      }
      for (Media m : media) {
        RtpTransceiver t = transceiverByMid(m.mid);
        if (t == null) continue;
        t.remoteDirection = m.direction;
        t.currentDirection = reverse(m.direction);
        t.negotiated = m.codecs;
      }
      setSignaling(SignalingState.STABLE, out);
    }
    remoteDescription = sdp;
    if (!ufrag.equals(remoteUfrag)) {
      remoteUfrag = ufrag;
      remoteCandidates.clear();
      remoteGone = false;
    }
    if (signalingState == SignalingState.STABLE) negotiatedRemoteUfrag = remoteUfrag;
    for (Media m : media) {
      RtpTransceiver t = transceiverByMid(m.mid);
      if (t == null) continue;
      if (!sends(m.direction)) t.trackAnnounced = false;
      if (t.trackAnnounced || !sends(m.direction)) continue;
      t.trackAnnounced = true;
      final RtpReceiver receiver = t.receiver;
      final MediaStream[] streams = m.stream == null ? new MediaStream[0] : new MediaStream[] {new MediaStream()};
      tell(out, o -> o.onAddTrack(receiver, streams));
    }
    checkIce(out);
    return null;
  }

  /** A remote offer's section: the transceiver or data section it names, or a new one. */
  private void takeSection(Media m) {
    try {
      nextMid = Math.max(nextMid, Integer.parseInt(m.mid) + 1);
    } catch (NumberFormatException ignored) {
      // a non-numeric mid takes no number
    }
    if (m.kind == null) {
      if (dataMid == null) {
        dataMid = m.mid;
        order.add(DATA);
      }
      return;
    }
    RtpTransceiver t = transceiverByMid(m.mid);
    if (t == null) {
      for (RtpTransceiver c : transceivers) {
        if (c.kind == m.kind && c.mid == null && c.fromAddTrack && !c.stopped) {
          t = c;
          break;
        }
      }
      if (t == null) {
        t = new RtpTransceiver(this, m.kind, null, "recvonly", false);
        transceivers.add(t);
      }
      t.mid = m.mid;
      order.add(t);
    }
    t.remoteDirection = m.direction;
  }

  private void setSignaling(final SignalingState state, List<Runnable> out) {
    if (signalingState == state) return;
    signalingState = state;
    tell(out, o -> o.onSignalingChange(state));
  }

  private String wrongState() {
    return "Called in wrong state: " + signalingState.name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  // ---- SDP ---------------------------------------------------------------------------------

  private String offerSdp(String ufrag, String pwd) {
    List<String> mids = new ArrayList<>();
    for (Object s : order) mids.add(midOf(s));
    StringBuilder b = header(mids);
    for (Object s : order) {
      if (s == DATA) {
        appendData(b, dataMid, ufrag, pwd, "actpass");
      } else {
        RtpTransceiver t = (RtpTransceiver) s;
        appendMedia(b, t, t.direction, offerCodecs(t), ufrag, pwd, "actpass");
      }
    }
    return b.toString();
  }

  private String answerSdp(String ufrag, String pwd) {
    List<String> mids = new ArrayList<>();
    for (Media m : remoteOffer) mids.add(m.mid);
    StringBuilder b = header(mids);
    for (Media m : remoteOffer) {
      if (m.kind == null) {
        appendData(b, m.mid, ufrag, pwd, "active");
        continue;
      }
      RtpTransceiver t = transceiverByMid(m.mid);
      String local = t.stopped ? "inactive" : t.direction;
      String direction = direction(sends(local) && receives(m.direction), receives(local) && sends(m.direction));
      appendMedia(b, t, direction, answerCodecs(t, m.codecs), ufrag, pwd, "active");
    }
    return b.toString();
  }

  private StringBuilder header(List<String> mids) {
    StringBuilder b = new StringBuilder();
    line(b, "v=0");
    line(b, "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 " + HOST_ADDRESS);
    line(b, "s=-");
    line(b, "t=0 0");
    if (!mids.isEmpty()) line(b, "a=group:BUNDLE " + String.join(" ", mids));
    line(b, "a=msid-semantic: WMS");
    return b;
  }

  private void appendTransport(StringBuilder b, String ufrag, String pwd, String setup, String mid) {
    line(b, "c=IN IP4 0.0.0.0");
    line(b, "a=ice-ufrag:" + ufrag);
    line(b, "a=ice-pwd:" + pwd);
    line(b, "a=ice-options:trickle");
    line(b, "a=fingerprint:sha-256 " + fingerprint);
    line(b, "a=setup:" + setup);
    line(b, "a=mid:" + mid);
  }

  private void appendMedia(StringBuilder b, RtpTransceiver t, String direction,
      List<RtpCapabilities.CodecCapability> codecs, String ufrag, String pwd, String setup) {
    StringBuilder m = new StringBuilder(t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "m=audio" : "m=video");
    m.append(" 9 UDP/TLS/RTP/SAVPF");
    for (RtpCapabilities.CodecCapability c : codecs) m.append(' ').append(c.preferredPayloadType);
    line(b, m.toString());
    appendTransport(b, ufrag, pwd, setup, t.mid);
    line(b, "a=" + direction);
    if (sends(direction) && t.sender.track != null) line(b, "a=msid:" + t.streamId + " " + t.sender.track.id);
    line(b, "a=rtcp-mux");
    for (RtpCapabilities.CodecCapability c : codecs) {
      line(b, "a=rtpmap:" + c.preferredPayloadType + " " + c.name + "/" + c.clockRate
          + (c.numChannels != null ? "/" + c.numChannels : ""));
      if (!c.parameters.isEmpty()) line(b, "a=fmtp:" + c.preferredPayloadType + " " + fmtp(c.parameters));
    }
  }

  private void appendData(StringBuilder b, String mid, String ufrag, String pwd, String setup) {
    line(b, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
    appendTransport(b, ufrag, pwd, setup, mid);
    line(b, "a=sctp-port:5000");
  }

  /** Preferred codecs or the factory's; a video section that sends keeps only encodable ones. */
  private List<RtpCapabilities.CodecCapability> offerCodecs(RtpTransceiver t) {
    List<RtpCapabilities.CodecCapability> base =
        t.preferences.isEmpty() ? factory.receiveCodecs(t.kind) : t.preferences;
    if (t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO || !sends(t.direction)) return base;
    List<String> encodable = factory.sendVideoCodecNames();
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    for (RtpCapabilities.CodecCapability c : base) {
      for (String name : encodable) {
        if (name.equalsIgnoreCase(c.name)) {
          codecs.add(c);
          break;
        }
      }
    }
    return codecs;
  }

  /** The offered codecs this side supports, with the offer's payload types, in preference order. */
  private List<RtpCapabilities.CodecCapability> answerCodecs(
      RtpTransceiver t, List<RtpCapabilities.CodecCapability> offered) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    if (!t.preferences.isEmpty()) {
      for (RtpCapabilities.CodecCapability p : t.preferences) {
        for (RtpCapabilities.CodecCapability o : offered) {
          if (o.sameCodec(p) && !codecs.contains(o)) codecs.add(o);
        }
      }
      return codecs;
    }
    List<RtpCapabilities.CodecCapability> local = factory.receiveCodecs(t.kind);
    for (RtpCapabilities.CodecCapability o : offered) {
      for (RtpCapabilities.CodecCapability l : local) {
        if (l.sameCodec(o)) {
          codecs.add(o);
          break;
        }
      }
    }
    return codecs;
  }

  /** One m= section of a parsed description; kind null for the data section. */
  private static final class Media {
    MediaStreamTrack.MediaType kind;
    String mid;
    String direction = "sendrecv";
    String stream;
    final List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
  }

  /** The sections of an SDP text, or null when it is not one. */
  private static Media[] parse(String sdp) {
    if (sdp == null) return null;
    String[] lines = sdp.split("\r?\n");
    if (lines.length == 0 || !lines[0].trim().equals("v=0")) return null;
    List<Media> media = new ArrayList<>();
    Media m = null;
    List<String> pts = new ArrayList<>();
    Map<String, String> rtpmap = new HashMap<>();
    Map<String, String> fmtp = new HashMap<>();
    for (String raw : lines) {
      String l = raw.trim();
      if (l.startsWith("m=")) {
        if (m != null) finish(m, pts, rtpmap, fmtp);
        String[] f = l.substring(2).split(" ");
        if (f.length < 3) return null;
        m = new Media();
        m.kind = f[0].equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            : f[0].equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : null;
        if (f[1].equals("0")) m.direction = "inactive";
        pts = new ArrayList<>();
        for (int i = 3; i < f.length; i++) pts.add(f[i]);
        rtpmap = new HashMap<>();
        fmtp = new HashMap<>();
        media.add(m);
      } else if (m != null) {
        if (l.startsWith("a=mid:")) {
          m.mid = l.substring(6);
        } else if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")) {
          if (!m.direction.equals("inactive")) m.direction = l.substring(2);
        } else if (l.startsWith("a=msid:")) {
          m.stream = l.substring(7).split(" ")[0];
        } else if (l.startsWith("a=rtpmap:")) {
          String v = l.substring(9);
          int sp = v.indexOf(' ');
          if (sp > 0) rtpmap.put(v.substring(0, sp), v.substring(sp + 1));
        } else if (l.startsWith("a=fmtp:")) {
          String v = l.substring(7);
          int sp = v.indexOf(' ');
          if (sp > 0) fmtp.put(v.substring(0, sp), v.substring(sp + 1));
        }
      }
    }
    if (m != null) finish(m, pts, rtpmap, fmtp);
    for (Media x : media) {
      if (x.mid == null) return null;
    }
    return media.toArray(new Media[0]);
  }

  private static void finish(Media m, List<String> pts, Map<String, String> rtpmap, Map<String, String> fmtp) {
    if (m.kind == null) return;
    for (String pt : pts) {
      String map = rtpmap.get(pt);
      if (map == null) continue;
      String[] f = map.split("/");
      Map<String, String> params = new HashMap<>();
      String fp = fmtp.get(pt);
      if (fp != null) {
        for (String kv : fp.split(";")) {
          int eq = kv.indexOf('=');
          if (eq > 0) params.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
        }
      }
      try {
        m.codecs.add(new RtpCapabilities.CodecCapability(Integer.parseInt(pt), f[0], m.kind,
            f.length > 1 ? Integer.parseInt(f[1]) : 90000, f.length > 2 ? Integer.valueOf(f[2]) : null, params));
      } catch (NumberFormatException ignored) {
        // not a codec line this stand-in can read
      }
    }
  }

  /** The description's ICE ufrag, or null when it has no ufrag and pwd. */
  private static String ufragOf(String sdp) {
    String ufrag = valueOf(sdp, "a=ice-ufrag:");
    return ufrag != null && valueOf(sdp, "a=ice-pwd:") != null ? ufrag : null;
  }

  private static String valueOf(String sdp, String prefix) {
    for (String l : sdp.split("\r?\n")) {
      if (l.startsWith(prefix)) return l.substring(prefix.length()).trim();
    }
    return null;
  }

  private static String fmtp(Map<String, String> params) {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
      if (b.length() > 0) b.append(';');
      b.append(e.getKey()).append('=').append(e.getValue());
    }
    return b.toString();
  }

  private static void line(StringBuilder b, String l) {
    b.append(l).append("\r\n");
  }

  private static String typeName(SessionDescription.Type type) {
    return type == SessionDescription.Type.OFFER ? "offer" : "answer";
  }

  static boolean sends(String direction) {
    return direction.equals("sendrecv") || direction.equals("sendonly");
  }

  static boolean receives(String direction) {
    return direction.equals("sendrecv") || direction.equals("recvonly");
  }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  /** The direction seen from the other side. */
  private static String reverse(String direction) {
    return direction(receives(direction), sends(direction));
  }

  private static String withSend(String direction) {
    return direction(true, receives(direction));
  }

  // ---- ICE ---------------------------------------------------------------------------------

  /** One ICE candidate, local (gathered) or remote (from addIceCandidate). */
  private static final class Candidate {
    final String id;
    final String type;
    final String address;
    final int port;
    final long priority;
    final String ufrag;
    final String url;
    final String relayProtocol;
    final String networkType;

    Candidate(String id, String type, String address, int port, long priority, String ufrag,
        String url, String relayProtocol, String networkType) {
      this.id = id;
      this.type = type;
      this.address = address;
      this.port = port;
      this.priority = priority;
      this.ufrag = ufrag;
      this.url = url;
      this.relayProtocol = relayProtocol;
      this.networkType = networkType;
    }

    String sdp() {
      int foundation = Math.abs((type + address + relayProtocol).hashCode());
      return "candidate:" + foundation + " 1 udp " + priority + " " + address + " " + port + " typ " + type
          + (type.equals("relay") ? " raddr 0.0.0.0 rport 0" : "")
          + " generation 0 ufrag " + ufrag + " network-id 1";
    }

    static Candidate parse(String line, String id) {
      String[] f = line.trim().split(" ");
      if (f.length < 8 || !f[0].startsWith("candidate:") || !f[6].equals("typ")) return null;
      String ufrag = null;
      for (int i = 8; i + 1 < f.length; i += 2) {
        if (f[i].equals("ufrag")) ufrag = f[i + 1];
      }
      try {
        return new Candidate(id, f[7], f[4], Integer.parseInt(f[5]), Long.parseLong(f[3]), ufrag,
            null, null, null);
      } catch (NumberFormatException e) {
        return null;
      }
    }

    boolean sameFamily(Candidate o) {
      return address.contains(":") == o.address.contains(":");
    }
  }

  /** A STUN or TURN URL as the library reads it: scheme:host[:port][?transport=udp|tcp]. */
  private static final Pattern SERVER_URL =
      Pattern.compile("(stuns?|turns?):(\\[[0-9a-fA-F:.]+\\]|[^:?\\[\\]]+)(:[0-9]{1,5})?(\\?transport=(udp|tcp))?");

  /** Every URL parses, and every TURN server has a username and password. */
  static boolean validServers(List<IceServer> servers) {
    if (servers == null) return true;
    for (IceServer s : servers) {
      for (String url : s.urls) {
        Matcher u = SERVER_URL.matcher(url);
        if (!u.matches()) return false;
        if (u.group(1).startsWith("turn") && (s.username.isEmpty() || s.password.isEmpty())) return false;
      }
    }
    return true;
  }

  /** Gathers for ufrag on the signalling thread, unless the credentials changed meanwhile. */
  private void gather(String ufrag) {
    List<IceServer> servers;
    boolean relayOnly;
    boolean once;
    synchronized (LOCK) {
      if (closed || !ufrag.equals(localUfrag) || order.isEmpty()) return;
      servers = new ArrayList<>(iceServers);
      relayOnly = transports == IceTransportsType.RELAY;
      once = gatherOnce;
    }
    String net = networkType();
    List<Candidate> found = new ArrayList<>();
    if (!relayOnly) {
      found.add(new Candidate(null, "host", HOST_ADDRESS, randomPort(), priority(126, 65535), ufrag, null, null, net));
    }
    for (IceServer s : servers) {
      for (String url : s.urls) {
        Matcher u = SERVER_URL.matcher(url);
        if (!u.matches() || !u.group(1).startsWith("turn")) continue;
        InetAddress relayed;
        try {
          relayed = InetAddress.getByName(u.group(2));
        } catch (UnknownHostException e) {
          continue;
        }
        String proto = u.group(1).equals("turns") ? "tls" : "tcp".equals(u.group(5)) ? "tcp" : "udp";
        int preference = proto.equals("udp") ? 65535 : proto.equals("tcp") ? 32767 : 16383;
        found.add(new Candidate(null, "relay", relayed.getHostAddress(), randomPort(), priority(0, preference),
            ufrag, url, proto, net));
      }
    }
    List<Runnable> out = new ArrayList<>();
    synchronized (LOCK) {
      if (closed || !ufrag.equals(localUfrag)) return;
      String mid = midOf(order.get(0));
      setGathering(IceGatheringState.GATHERING, out);
      for (Candidate f : found) {
        Candidate c = new Candidate(String.valueOf(++candidateIds), f.type, f.address, f.port, f.priority,
            f.ufrag, f.url, f.relayProtocol, f.networkType);
        localCandidates.add(c);
        final IceCandidate ice = new IceCandidate(mid, 0, c.sdp(), c.url == null ? "" : c.url);
        tell(out, o -> o.onIceCandidate(ice));
      }
      if (once) setGathering(IceGatheringState.COMPLETE, out);
      checkIce(out);
    }
    run(out);
  }

  private String addRemoteCandidate(IceCandidate candidate, List<Runnable> out) {
    if (closed) return "The PeerConnection is closed.";
    if (remoteDescription == null) return "The remote description was null";
    boolean known = false;
    for (Object s : order) known |= midOf(s).equals(candidate.sdpMid);
    if (!known && (candidate.sdpMid != null || candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= order.size())) {
      return "Error processing ICE candidate: no media section for mid " + candidate.sdpMid;
    }
    Candidate c = Candidate.parse(candidate.sdp, String.valueOf(++candidateIds));
    if (c == null) return "Error processing ICE candidate: failed to parse " + candidate.sdp;
    if (c.ufrag != null && !c.ufrag.equals(remoteUfrag)) {
      return "Error processing ICE candidate: the candidate's ufrag is not the remote description's";
    }
    remoteCandidates.add(c);
    checkIce(out);
    return null;
  }

  /**
   * With both descriptions set, picks the best pair of a usable local and a remote candidate and
   * reports CHECKING, the selected pair and CONNECTED; then joins an in-process peer.
   */
  private void checkIce(List<Runnable> out) {
    if (closed || signalingState != SignalingState.STABLE || localUfrag == null || remoteUfrag == null
        || remoteGone || remoteCandidates.isEmpty()) {
      return;
    }
    if (iceState == IceConnectionState.NEW) setIce(IceConnectionState.CHECKING, out);
    Candidate local = null;
    Candidate remote = null;
    for (Candidate l : localCandidates) {
      if (transports == IceTransportsType.RELAY && !l.type.equals("relay")) continue;
      for (Candidate r : remoteCandidates) {
        if (!l.sameFamily(r)) continue;
        if (local == null || l.priority > local.priority || (l == local && r.priority > remote.priority)) {
          local = l;
          remote = r;
        }
      }
    }
    if (local == null) return;
    if (local != selectedLocal || remote != selectedRemote) {
      selectedLocal = local;
      selectedRemote = remote;
      tell(out, o -> o.onSelectedCandidatePairChanged(new CandidatePairChangeEvent()));
    }
    // The library reaches CONNECTED only after a connectivity check to the remote candidate
    // succeeds. Here the pairing alone is enough, so a remote candidate that nothing answers still
    // counts as connected.
    setIce(IceConnectionState.CONNECTED, out);
    join(out);
  }

  private void setGathering(final IceGatheringState state, List<Runnable> out) {
    if (gatheringState == state) return;
    gatheringState = state;
    tell(out, o -> o.onIceGatheringChange(state));
  }

  private void setIce(final IceConnectionState state, List<Runnable> out) {
    if (iceState == state) return;
    countSent(System.nanoTime());
    iceState = state;
    tell(out, o -> o.onIceConnectionChange(state));
  }

  /** Joins the connection of this process whose credentials match ours, and opens the channels. */
  private void join(List<Runnable> out) {
    PeerConnection p = BY_UFRAG.get(remoteUfrag);
    if (p == null || p == this || p.closed || !localUfrag.equals(p.remoteUfrag)) return;
    long now = System.nanoTime();
    countSent(now);
    p.countSent(now);
    if (peer != p) {
      if (peer != null && peer.peer == this) peer.peer = null;
      peer = p;
    }
    if (p.peer != this) {
      if (p.peer != null && p.peer.peer == p) p.peer.peer = null;
      p.peer = this;
    }
    if (p.iceState == IceConnectionState.CONNECTED && dataMid != null && p.dataMid != null && !sctpUp) {
      sctpUp = true;
      p.sctpUp = true;
      for (DataChannel c : new ArrayList<>(channels)) openChannel(c, out);
      for (DataChannel c : new ArrayList<>(p.channels)) p.openChannel(c, out);
    }
  }

  /**
   * Opens a channel made here: the peer gets its end through onDataChannel, already open. Both
   * are told on their own connection's thread, after the events already in out.
   */
  private void openChannel(final DataChannel c, List<Runnable> out) {
    if (c.twin != null || c.state() != DataChannel.State.CONNECTING) return;
    final DataChannel end = new DataChannel(peer, c.label(), c.init);
    peer.channels.add(end);
    end.accept(c);
    c.open(end);
    out.add(() -> post(c::stateChanged));
    final List<Runnable> announce = new ArrayList<>();
    peer.tell(announce, o -> o.onDataChannel(end));
    final PeerConnection p = peer;
    out.add(() -> p.postAll(announce));
  }

  private void scheduleLoss() {
    int timeout = receivingTimeoutMs > 0 ? receivingTimeoutMs : DEFAULT_RECEIVING_TIMEOUT_MS;
    factory.postDelayed(() -> {
      List<Runnable> out = new ArrayList<>();
      synchronized (LOCK) {
        // Only DISCONNECTED is reported here. The library goes on to FAILED if the peer stays
        // silent past its timeouts.
        if (!closed && remoteGone && peer == null && iceState == IceConnectionState.CONNECTED) {
          setIce(IceConnectionState.DISCONNECTED, out);
        }
      }
      run(out);
    }, timeout);
  }

  /** The network the device is on, as the library names it in candidate stats. */
  private static String networkType() {
    Context context = PeerConnectionFactory.applicationContext;
    if (context == null) return "unknown";
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    Network network = cm == null ? null : cm.getActiveNetwork();
    NetworkCapabilities nc = network == null ? null : cm.getNetworkCapabilities(network);
    if (nc == null) return "unknown";
    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
    return "unknown";
  }

  private static long priority(int typePreference, int localPreference) {
    return ((long) typePreference << 24) + ((long) localPreference << 8) + 255;
  }

  private static int randomPort() {
    return ThreadLocalRandom.current().nextInt(49152, 65536);
  }

  // ---- stats -------------------------------------------------------------------------------

  /**
   * Advances the sent counters to now (caller holds LOCK); what is sent while joined to a peer of
   * this process is credited to the peer's transceiver of the same section.
   */
  void countSent(long now) {
    for (RtpTransceiver t : transceivers) {
      RtpSender s = t.sender;
      double seconds = (now - s.countedUntilNs) / 1e9;
      s.countedUntilNs = now;
      if (seconds <= 0 || !sending(t)) continue;
      RtpParameters.Encoding e = s.current().encodings.get(0);
      double packets;
      double bytes;
      if (t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
        packets = AUDIO_PACKETS_PER_S * seconds;
        bytes = packets * AUDIO_PACKET_BYTES;
      } else {
        double scale = e.scaleResolutionDownBy == null ? 1 : e.scaleResolutionDownBy;
        double bps = (e.maxBitrateBps == null ? VIDEO_BITRATE_BPS : Math.min(e.maxBitrateBps, VIDEO_BITRATE_BPS))
            / (scale * scale);
        packets = (e.maxFramerate == null ? VIDEO_FPS : e.maxFramerate) * seconds;
        bytes = bps / 8 * seconds;
      }
      s.packetsSent += packets;
      s.bytesSent += bytes;
      RtpTransceiver theirs = peer == null ? null : peer.transceiverByMid(t.mid);
      if (theirs != null) {
        theirs.packetsReceived += packets;
        theirs.bytesReceived += bytes;
      }
    }
  }

  private boolean sending(RtpTransceiver t) {
    MediaStreamTrack track = t.sender.track;
    return iceState == IceConnectionState.CONNECTED && !closed && t.currentDirection != null
        && sends(t.currentDirection) && track != null && !track.disposed
        && t.sender.current().encodings.get(0).active
        && (t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO || track.enabled);
  }

  private RTCStatsReport report() {
    long now = System.nanoTime();
    countSent(now);
    if (peer != null) peer.countSent(now);
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    long sent = dataBytesSent;
    long received = dataBytesReceived;
    for (RtpTransceiver t : transceivers) {
      if (t.mid == null || t.currentDirection == null) continue;
      String kind = t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
      String codecId = null;
      if (!t.negotiated.isEmpty()) {
        RtpCapabilities.CodecCapability c = t.negotiated.get(0);
        codecId = "C" + t.mid + "_" + c.preferredPayloadType;
        Map<String, Object> m = new HashMap<>();
        m.put("mimeType", c.mimeType);
        m.put("payloadType", (long) c.preferredPayloadType);
        m.put("clockRate", (long) c.clockRate);
        if (!c.parameters.isEmpty()) m.put("sdpFmtpLine", fmtp(c.parameters));
        stats.put(codecId, new RTCStats("codec", m));
      }
      if (sends(t.currentDirection)) {
        Map<String, Object> m = rtp(kind, t.mid, codecId);
        m.put("bytesSent", (long) t.sender.bytesSent);
        m.put("packetsSent", (long) t.sender.packetsSent);
        stats.put("OT" + t.mid, new RTCStats("outbound-rtp", m));
        sent += (long) t.sender.bytesSent;
      }
      if (receives(t.currentDirection)) {
        Map<String, Object> m = rtp(kind, t.mid, codecId);
        m.put("bytesReceived", (long) t.bytesReceived);
        m.put("packetsReceived", (long) t.packetsReceived);
        // Fixed at zero, since nothing crosses a network. The library counts the packets that
        // never arrived.
        m.put("packetsLost", 0L);
        stats.put("IT" + t.mid, new RTCStats("inbound-rtp", m));
        received += (long) t.bytesReceived;
      }
    }
    int n = 0;
    for (DataChannel c : channels) {
      Map<String, Object> m = new HashMap<>();
      m.put("label", c.label());
      m.put("state", c.state().name().toLowerCase(Locale.ROOT));
      m.put("messagesSent", c.messagesSent);
      m.put("bytesSent", c.bytesSent);
      m.put("messagesReceived", c.messagesReceived);
      m.put("bytesReceived", c.bytesReceived);
      stats.put("D" + (n++), new RTCStats("data-channel", m));
    }
    for (Candidate c : localCandidates) stats.put("I" + c.id, candidateStats("local-candidate", c));
    for (Candidate c : remoteCandidates) stats.put("I" + c.id, candidateStats("remote-candidate", c));
    Map<String, Object> transport = new HashMap<>();
    transport.put("bytesSent", sent);
    transport.put("bytesReceived", received);
    if (selectedLocal != null) {
      String pairId = "CP" + selectedLocal.id + "_" + selectedRemote.id;
      Map<String, Object> pair = new HashMap<>();
      pair.put("transportId", "T01");
      pair.put("localCandidateId", "I" + selectedLocal.id);
      pair.put("remoteCandidateId", "I" + selectedRemote.id);
      pair.put("state", iceState == IceConnectionState.CONNECTED ? "succeeded" : "failed");
      pair.put("nominated", true);
      pair.put("bytesSent", sent);
      pair.put("bytesReceived", received);
      stats.put(pairId, new RTCStats("candidate-pair", pair));
      transport.put("selectedCandidatePairId", pairId);
    }
    stats.put("T01", new RTCStats("transport", transport));
    return new RTCStatsReport(System.currentTimeMillis() * 1000.0, stats);
  }

  private static Map<String, Object> rtp(String kind, String mid, String codecId) {
    Map<String, Object> m = new HashMap<>();
    m.put("kind", kind);
    m.put("mid", mid);
    m.put("transportId", "T01");
    if (codecId != null) m.put("codecId", codecId);
    return m;
  }

  private static RTCStats candidateStats(String type, Candidate c) {
    Map<String, Object> m = new HashMap<>();
    m.put("transportId", "T01");
    m.put("candidateType", c.type);
    m.put("address", c.address);
    m.put("port", (long) c.port);
    m.put("protocol", "udp");
    m.put("priority", c.priority);
    if (c.networkType != null) m.put("networkType", c.networkType);
    if (c.url != null) m.put("url", c.url);
    if (c.relayProtocol != null) m.put("relayProtocol", c.relayProtocol);
    return new RTCStats(type, m);
  }

  // ---- helpers -----------------------------------------------------------------------------

  boolean isClosed() {
    return closed;
  }

  List<RtpCapabilities.CodecCapability> receiveCodecs(MediaStreamTrack.MediaType kind) {
    return factory.receiveCodecs(kind);
  }

  void forget(DataChannel channel) {
    channels.remove(channel);
  }

  private RtpTransceiver transceiverByMid(String mid) {
    for (RtpTransceiver t : transceivers) {
      if (t.mid != null && t.mid.equals(mid)) return t;
    }
    return null;
  }

  private String midOf(Object section) {
    return section == DATA ? dataMid : ((RtpTransceiver) section).mid;
  }

  /** Adds a call to the observer, made later unless the connection is disposed by then. */
  private void tell(List<Runnable> out, final Consumer<Observer> call) {
    out.add(() -> {
      Observer o;
      synchronized (LOCK) {
        o = observer;
      }
      if (o != null) call.accept(o);
    });
  }

  private static void run(List<Runnable> out) {
    for (Runnable r : out) r.run();
  }

  private void postAll(final List<Runnable> out) {
    if (!out.isEmpty()) post(() -> run(out));
  }

  void post(Runnable task) {
    factory.post(task);
  }

  static String randomToken(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
    return b.toString();
  }

  private static String fingerprint() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      if (i > 0) b.append(':');
      b.append(String.format(Locale.ROOT, "%02X", ThreadLocalRandom.current().nextInt(256)));
    }
    return b.toString();
  }
}
