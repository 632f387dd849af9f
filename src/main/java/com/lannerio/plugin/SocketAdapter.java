/*
 * Contract for one plugin socket. Results come back only through the handlers given to the
 * setters, so those are set before open. The other calls act on the connected socket and can throw
 * IOException to their caller.
 */
package com.lannerio.plugin;

import java.io.IOException;

/**
 * One socket of SocketPlugin. open() returns at once; the outcome and everything read later
 * arrive through the handlers.
 */
public interface SocketAdapter {
  void open(String host, int port, boolean useTLS);

  void write(byte[] data) throws IOException;

  void shutdownWrite() throws IOException;

  void close() throws IOException;

  void setOptions(SocketAdapterOptions options) throws IOException;

  void setOpenEventHandler(Consumer<Void> openEventHandler);

  void setOpenErrorEventHandler(Consumer<String> openErrorEventHandler);

  void setDataConsumer(Consumer<byte[]> dataConsumer);

  /**
   * The flag is true only when the close followed a read error.
   */
  void setCloseEventHandler(Consumer<Boolean> closeEventHandler);

  void setErrorEventHandler(Consumer<String> errorEventHandler);
}
