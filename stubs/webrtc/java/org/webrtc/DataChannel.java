/*
 * Plain stand-in for org.webrtc.DataChannel of the WebRTC Android library, written from this
 * project's callers. A channel opens once its connection is joined to another connection of this
 * process (see PeerConnection): the peer then gets the matching channel through onDataChannel, and
 * every message sent is handed to the other end on the peer's signalling thread. bufferedAmount
 * counts the bytes not yet handed over. A connection whose peer is not in this process never opens
 * its channels.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmits = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSED }

  final PeerConnection pc;
  private final String label;
  final Init init;
  private Observer observer;
  private State state = State.CONNECTING;
  private long buffered;
  /** The other end, on the peer connection; null until the two connections are joined. */
  DataChannel twin;
  long messagesSent;
  long bytesSent;
  long messagesReceived;
  long bytesReceived;

  DataChannel(PeerConnection pc, String label, Init init) {
    this.pc = pc;
    this.label = label;
    this.init = init;
  }

  public void registerObserver(Observer observer) {
    synchronized (PeerConnection.LOCK) {
      this.observer = observer;
    }
  }

  public void unregisterObserver() {
    synchronized (PeerConnection.LOCK) {
      observer = null;
    }
  }

  public String label() {
    return label;
  }

  public State state() {
    synchronized (PeerConnection.LOCK) {
      return state;
    }
  }

  public long bufferedAmount() {
    synchronized (PeerConnection.LOCK) {
      return buffered;
    }
  }

  public boolean send(Buffer buffer) {
    ByteBuffer src = buffer.data.duplicate();
    final byte[] bytes = new byte[src.remaining()];
    src.get(bytes);
    final DataChannel to;
    synchronized (PeerConnection.LOCK) {
      if (state != State.OPEN || twin == null) return false;
      to = twin;
      buffered += bytes.length;
      messagesSent++;
      bytesSent += bytes.length;
      pc.dataBytesSent += bytes.length;
    }
    final boolean binary = buffer.binary;
    to.pc.post(() -> to.receive(bytes, binary, this));
    return true;
  }

  /** On the receiving connection's thread: hand the message over, then tell the sender. */
  private void receive(byte[] bytes, boolean binary, final DataChannel from) {
    Observer o;
    synchronized (PeerConnection.LOCK) {
      o = state == State.OPEN ? observer : null;
      if (state == State.OPEN) {
        messagesReceived++;
        bytesReceived += bytes.length;
        pc.dataBytesReceived += bytes.length;
      }
    }
    if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    final int n = bytes.length;
    from.pc.post(() -> from.handedOver(n));
  }

  private void handedOver(int n) {
    long previous;
    Observer o;
    synchronized (PeerConnection.LOCK) {
      previous = buffered;
      buffered -= n;
      o = observer;
    }
    if (o != null) o.onBufferedAmountChange(previous);
  }

  /** Opens the end made for the peer's channel, which its connection announces as open. */
  void accept(DataChannel other) {
    twin = other;
    state = State.OPEN;
  }

  /** Opens this end (caller holds PeerConnection.LOCK); stateChanged then tells the observer. */
  void open(DataChannel other) {
    twin = other;
    state = State.OPEN;
  }

  /** Closes this end (caller holds PeerConnection.LOCK); the other end closes with it. */
  void closeLocked() {
    if (state == State.CLOSED) return;
    state = State.CLOSED;
    pc.post(this::stateChanged);
    DataChannel other = twin;
    twin = null;
    if (other != null) other.closeLocked();
  }

  void stateChanged() {
    Observer o;
    synchronized (PeerConnection.LOCK) {
      o = observer;
    }
    if (o != null) o.onStateChange();
  }

  public void close() {
    synchronized (PeerConnection.LOCK) {
      closeLocked();
    }
  }

  public void dispose() {
    synchronized (PeerConnection.LOCK) {
      closeLocked();
      observer = null;
      pc.forget(this);
    }
  }
}
