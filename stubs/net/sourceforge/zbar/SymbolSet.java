// Ersatz für die zbar-Bibliothek (net.sourceforge.zbar): die Codes des letzten Scans.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
