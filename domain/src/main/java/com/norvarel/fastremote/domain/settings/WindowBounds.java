/*
 * Window position and size: any finite position is accepted, including negative values, but width
 * and height must be finite and strictly positive.
 */
package com.norvarel.fastremote.domain.settings;

public record WindowBounds(double x, double y, double width, double height) {
  public WindowBounds {
    if (!Double.isFinite(x) || !Double.isFinite(y)) {
      throw new IllegalArgumentException("window position must be finite");
    }
    if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0) {
      throw new IllegalArgumentException("window size must be positive and finite");
    }
  }
}
