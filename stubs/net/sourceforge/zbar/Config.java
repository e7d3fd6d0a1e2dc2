// Ersatz für die zbar-Bibliothek (net.sourceforge.zbar): nur die Konstanten, die ScanActivity setzt.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
