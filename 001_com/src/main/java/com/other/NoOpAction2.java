/*
 * Action that does nothing and leaves the request unchanged.
 */
package com.other;

public class NoOpAction2 implements Action {
  public void process(Request request) {
  }
}
