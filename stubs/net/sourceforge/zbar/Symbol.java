// Ersatz für die zbar-Bibliothek (net.sourceforge.zbar): ein erkannter Code.
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
