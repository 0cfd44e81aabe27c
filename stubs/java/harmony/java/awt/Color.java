/*
 * Stand-in for the Android port's harmony.java.awt.Color (the port is not served): the same
 * colour as java.awt.Color, which it extends so that itext 2.1.7 (Font.setColor) takes it.
 */
package harmony.java.awt;

public class Color extends java.awt.Color {

	public static final Color RED = new Color(255, 0, 0);
	public static final Color BLUE = new Color(0, 0, 255);

	public Color(int r, int g, int b) {
		super(r, g, b);
	}
}
