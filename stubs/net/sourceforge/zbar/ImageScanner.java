// Ersatz für die zbar-Bibliothek (net.sourceforge.zbar): scanImage gibt das Graustufenbild an ZXing weiter.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	public void setConfig(int symbology, int config, int value) {
		// Die Scan-Dichte betrifft nur zbar; ZXing liest das ganze Bild
	}

	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		try {
			results.add(new Symbol(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
		} catch (ReaderException e) {
			// Kein Code im Bild
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
