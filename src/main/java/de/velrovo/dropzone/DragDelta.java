/*
 * Mutable coordinate pair with no behavior of its own.
 */
package de.velrovo.dropzone;

public class DragDelta {

  /**
   * Package-visible fields that both start at 0.0.
   */
  double x, y;
}
