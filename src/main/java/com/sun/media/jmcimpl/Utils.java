/*
 * Static helpers for clamping values and for AWT image handling; the image helpers reach
 * sun.awt.image.CachingSurfaceManager through reflection.
 */
package com.sun.media.jmcimpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class Utils {

	/**
	 * Clamps value into [min, max]; for example, 1.5 with range 0 to 1 gives 1, and a NaN fails
	 * both tests and comes back unchanged.
	 */
	public static float reduceValue(float value, float min, float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static double reduceValue(double value, double min, double max) {
		return value < min ? min : (value > max ? max : value);
	}

	private static boolean accThresholdSet = false;
	public static void restoreImageAcceleration(final Image im) {
		// Any failure, including a missing class or denied access, is caught and ignored, so this
		// call never throws.
		try {  AccessController.doPrivileged(
					new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								Class csmClass = Class.forName("sun.awt.image.CachingSurfaceManager");
								// The flag is set before the field write, so the threshold is
								// zeroed at most once per JVM even if that write fails.
								if (!Utils.accThresholdSet) {
									Utils.accThresholdSet = true;
									Field f = csmClass.getDeclaredField("accelerationThreshold");
									f.setAccessible(true);
									f.setInt(csmClass, 0);
								}
								Method m = csmClass.getDeclaredMethod("restoreLocalAcceleration", Image.class);
								m.setAccessible(true);
								m.invoke(csmClass, im);
								return null;
							};
						});
		} catch (Throwable ignore) {}
	}

	private static final Color translucentColor = new Color(0,0,0,0);
	public static void markImageDirty(Image image) {
		if (image != null) {
			// Fills one pixel with a colour whose alpha is 0, which under the default SrcOver
			// composite leaves the pixel's value unchanged.
			Graphics g = image.getGraphics();
			g.setColor(translucentColor);
			g.fillRect(0,0, 1,1);
			g.dispose();
		}
	}

	public static interface TypedRunnable<T> {
		T run();
	}
}
