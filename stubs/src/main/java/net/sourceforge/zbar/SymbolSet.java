// Stand-in for net.sourceforge.zbar.SymbolSet of the ZBar barcode library (its Java binding and
// native library are not served here); see ImageScanner.

package net.sourceforge.zbar;

import java.util.ArrayList;

/** The barcodes found by the last ImageScanner.scanImage. */
public class SymbolSet extends ArrayList<Symbol> {
}
