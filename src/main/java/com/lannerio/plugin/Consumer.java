/*
 * Callback type for socket events; handlers typed Consumer<Void> are called with null.
 */
package com.lannerio.plugin;

/**
 * Receives one value; SocketPlugin's socket event handlers implement it.
 */
public interface Consumer<T> {
  void accept(T value);
}
