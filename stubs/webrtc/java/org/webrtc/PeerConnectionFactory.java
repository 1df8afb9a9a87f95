/*
 * Plain stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library, written from
 * this project's callers. It builds connections, sources and tracks. Each factory has one
 * signalling thread, on which its connections call their observers, as the library does. Its
 * video decoder and encoder factories decide which video codecs its connections receive and send.
 */
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  public static class Builder {
    private VideoEncoderFactory videoEncoderFactory;
    private DefaultVideoDecoderFactory videoDecoderFactory;

    Builder() {}

    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
      videoEncoderFactory = factory;
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      videoDecoderFactory = factory;
      return this;
    }

    /** The microphone is a device: the stand-in records nothing, so the module only stands in. */
    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      return this;
    }

    /** No behaviour of the stand-in depends on a field trial. */
    public Builder setFieldTrials(String fieldTrials) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (applicationContext == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory);
    }
  }

  /** The process-wide application context given to initialize. */
  static volatile Context applicationContext;

  private final VideoEncoderFactory videoEncoderFactory;
  private final DefaultVideoDecoderFactory videoDecoderFactory;
  private final ScheduledExecutorService signalingThread =
      Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
      });

  private PeerConnectionFactory(
      VideoEncoderFactory videoEncoderFactory, DefaultVideoDecoderFactory videoDecoderFactory) {
    this.videoEncoderFactory = videoEncoderFactory;
    this.videoDecoderFactory = videoDecoderFactory;
  }

  public static void initialize(InitializationOptions options) {
    applicationContext = options.applicationContext;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Null when the configuration names an ICE server the library would refuse. */
  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    if (!PeerConnection.validServers(rtcConfig.iceServers)) return null;
    return new PeerConnection(this, rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id, source);
    source.addTrack(track);
    return track;
  }

  public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
    return new RtpCapabilities(receiveCodecs(mediaType));
  }

  /** Opus for audio; for video the decoder factory's codecs, numbered from payload type 96. */
  List<RtpCapabilities.CodecCapability> receiveCodecs(MediaStreamTrack.MediaType kind) {
    List<RtpCapabilities.CodecCapability> list = new ArrayList<>();
    if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
      Map<String, String> opus = new HashMap<>();
      opus.put("minptime", "10");
      opus.put("useinbandfec", "1");
      list.add(new RtpCapabilities.CodecCapability(111, "opus", kind, 48000, 2, opus));
      return list;
    }
    if (videoDecoderFactory == null) return list;
    int pt = 96;
    for (VideoCodecInfo c : videoDecoderFactory.getSupportedCodecs()) {
      list.add(new RtpCapabilities.CodecCapability(pt++, c.name, kind, 90000, null, c.params));
    }
    return list;
  }

  /** Names of the video codecs the encoder factory can send. */
  List<String> sendVideoCodecNames() {
    List<String> names = new ArrayList<>();
    if (videoEncoderFactory == null) return Collections.emptyList();
    for (VideoCodecInfo c : videoEncoderFactory.getSupportedCodecs()) names.add(c.name);
    return names;
  }

  /** Runs task on the signalling thread; after dispose nothing runs any more. */
  void post(Runnable task) {
    postDelayed(task, 0);
  }

  /** A task's exception goes to the thread's uncaught-exception handler, not into a dropped Future. */
  void postDelayed(final Runnable task, long delayMs) {
    try {
      signalingThread.schedule(() -> {
        try {
          task.run();
        } catch (RuntimeException | Error e) {
          Thread t = Thread.currentThread();
          t.getUncaughtExceptionHandler().uncaughtException(t, e);
        }
      }, delayMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException ignored) {
      // disposed
    }
  }

  public void dispose() {
    signalingThread.shutdown();
  }
}
