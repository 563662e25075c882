/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * the promise a native method settles for its JS caller.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
