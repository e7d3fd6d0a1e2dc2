// Ersatz für die zbar-Bibliothek (net.sourceforge.zbar): ein Graustufenbild (Y800) der Kameravorschau.
package net.sourceforge.zbar;

public class Image {
	int width;
	int height;
	String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
