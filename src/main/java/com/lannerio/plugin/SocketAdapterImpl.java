/*
 * Runs one TCP or TLS client connection. open starts a thread that connects, reports success or
 * failure, and then stays in read(), which hands each received chunk to the data consumer until
 * the stream ends. The other methods run on the caller's thread against the same socket field, so
 * they only work once the open event has fired. Each way the read can end reports a close event,
 * and it is preceded by an error event only when the socket was not closed locally.
 */
package com.lannerio.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;

/**
 * SocketAdapter over java.net.Socket. A thread of its own connects, then reads until the stream
 * ends or fails.
 */
public class SocketAdapterImpl implements SocketAdapter {
  /**
   * Each data event carries at most 16384 bytes, so a large burst from the peer arrives as several
   * events.
   */
  private static final int INPUT_BUFFER_SIZE = 16 * 1024;

  /**
   * Null until the opening thread has connected; write, shutdownWrite, close and setOptions all
   * need it set.
   */
  private Socket socket;
  private Consumer<Void> openEventHandler;
  private Consumer<String> openErrorEventHandler;
  private Consumer<byte[]> dataConsumer;
  private Consumer<Boolean> closeEventHandler;
  private Consumer<String> errorEventHandler;

  @Override
  public void open(final String host, final int port, final boolean useTLS) {
    new Thread(new Runnable() {
      public void run() {
        try {
          // Both constructors block until connected or failed, which is why this runs off the
          // caller's thread.
          socket = useTLS ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        } catch (IOException e) {
          // A failed connect is reported only here; no close event follows and socket stays null.
          openErrorEventHandler.accept(e.toString());
          return;
        }
        // Success is reported before reading starts, so the listener knows of the socket before
        // any data event.
        openEventHandler.accept(null);
        read();
      }
    }).start();
  }

  private void read() {
    // Reused for every read; each chunk is copied out because the next read overwrites it.
    byte[] buffer = new byte[INPUT_BUFFER_SIZE];
    try {
      InputStream in = socket.getInputStream();
      int count;
      // The read blocks until bytes arrive. It returns -1 when the peer ends its output by close
      // or shutdownOutput, and that ends the loop with a close event without error.
      while ((count = in.read(buffer)) >= 0) {
        // Example: 2 bytes read into the 16384-byte buffer give a 2-byte array.
        dataConsumer.accept(Arrays.copyOf(buffer, count));
      }
      closeEventHandler.accept(false);
    } catch (IOException e) {
      // A socket closed by close() ends the read with an exception too; that is no error.
      if (socket.isClosed()) {
        closeEventHandler.accept(false);
        return;
      }
      // Any other failure, such as a reset from the peer, sends its text and then a close flagged
      // as an error.
      errorEventHandler.accept(e.toString());
      closeEventHandler.accept(true);
    }
  }

  @Override
  public void write(byte[] data) throws IOException {
    socket.getOutputStream().write(data);
  }

  @Override
  public void shutdownWrite() throws IOException {
    // Half-close: the peer reads end of stream, while this side can still receive.
    socket.shutdownOutput();
  }

  @Override
  public void close() throws IOException {
    // This makes the blocked read throw; read() then finds isClosed true and reports a plain
    // close.
    socket.close();
  }

  @Override
  public void setOptions(SocketAdapterOptions options) throws IOException {
    // Only options that are present are applied, in this order; an IOException from one leaves the
    // later ones unapplied.
    if (options.getKeepAlive() != null) {
      socket.setKeepAlive(options.getKeepAlive());
    }
    if (options.getOobInline() != null) {
      socket.setOOBInline(options.getOobInline());
    }
    if (options.getReceiveBufferSize() != null) {
      socket.setReceiveBufferSize(options.getReceiveBufferSize());
    }
    if (options.getSendBufferSize() != null) {
      socket.setSendBufferSize(options.getSendBufferSize());
    }
    // Example: 5 turns lingering on for up to 5 seconds, 0 makes close send a reset, and -1 turns
    // it off.
    if (options.getSoLinger() != null) {
      // A negative linger turns SO_LINGER off, as getSoLinger() reports it.
      socket.setSoLinger(options.getSoLinger() >= 0, options.getSoLinger());
    }
    if (options.getSoTimeout() != null) {
      // 0 lets reads wait without limit. A positive value makes a silent peer time the read out,
      // and read() reports that as an error followed by a close.
      socket.setSoTimeout(options.getSoTimeout());
    }
    if (options.getTrafficClass() != null) {
      socket.setTrafficClass(options.getTrafficClass());
    }
  }

  @Override
  public void setOpenEventHandler(Consumer<Void> openEventHandler) {
    // These handlers are plain fields called from the opening thread, so all five are set before
    // open.
    this.openEventHandler = openEventHandler;
  }

  @Override
  public void setOpenErrorEventHandler(Consumer<String> openErrorEventHandler) {
    this.openErrorEventHandler = openErrorEventHandler;
  }

  @Override
  public void setDataConsumer(Consumer<byte[]> dataConsumer) {
    this.dataConsumer = dataConsumer;
  }

  @Override
  public void setCloseEventHandler(Consumer<Boolean> closeEventHandler) {
    this.closeEventHandler = closeEventHandler;
  }

  @Override
  public void setErrorEventHandler(Consumer<String> errorEventHandler) {
    this.errorEventHandler = errorEventHandler;
  }
}
