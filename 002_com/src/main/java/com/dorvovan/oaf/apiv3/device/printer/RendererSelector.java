package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Typeface;

import com.xinguodu.ddiinterface2.Ddi_BT;

/**
 * Runtime selector for PrintLine text rendering.
 *
 * <p>Picks a renderer depending on which {@link Ddi_BT} functions can be
 * loaded on the device:</p>
 * <ul>
 *   <li><b>{@link FontEntityTextRenderer}</b> -- when {@code Ddi_BT} is available
 *       and the line carries a font entity.</li>
 *   <li><b>{@link DdiBitmapTextRenderer}</b> -- when {@code drawIntoBitmapDouble}
 *       is available and no custom Typeface is given.</li>
 *   <li><b>{@link PaintTextRenderer}</b> -- otherwise; uses Android
 *       {@code Canvas.drawText()}.</li>
 * </ul>
 */
class RendererSelector {

    /** True when {@code Ddi_BT.drawIntoBitmapDouble} can be called. */
    private static boolean drawIntoBitmapSupported = probeDrawIntoBitmap();

    /** True when {@code Ddi_BT} itself can be instantiated. */
    private static boolean ddiBtSupported = probeDdiBt();

    /** DDI bitmap renderer -- only used when drawIntoBitmapDouble is available. */
    private static TextRenderer bitmapRenderer = new DdiBitmapTextRenderer();

    /** Paint fallback renderer -- uses Canvas.drawText. */
    private static TextRenderer paintRenderer = new PaintTextRenderer();

    /** Renderer for lines that carry a font entity. */
    private static TextRenderer fontEntityRenderer = new FontEntityTextRenderer();

    /**
     * Select the best renderer for the given {@code line} and {@code typeFace}.
     *
     * @param line     the PrintLine to render
     * @param typeFace custom typeface -- null means default/system
     * @return a TextRenderer appropriate for this line
     */
    static TextRenderer selectRenderer(PrintLine line,
                                       Typeface typeFace) {

        // The font-entity check comes first, so a line with a font entity never falls through to
        // the bitmap renderer, even with no typeface.
        if (ddiBtSupported && line.getFontEntity()!=null) {
            return fontEntityRenderer;
        }
        // A custom typeface forces the Paint path, because drawIntoBitmapDouble takes no typeface.
        if (drawIntoBitmapSupported && typeFace == null) {
            return bitmapRenderer;
        }
        return paintRenderer;
    }
    /**
     * Probe whether {@code drawIntoBitmapDouble} can be called, by calling it
     * once with an empty input.
     */
    private static boolean probeDrawIntoBitmap() {
        try {
            // The probe runs once in static initialisation; the result holds for the life of the
            // class.
            Ddi_BT bt = new Ddi_BT();
            // drawIntoBitmapDouble is a native method -- if the .so is missing or the
            // symbol is wrong, UnsatisfiedLinkError is thrown here.
            // We catch it and return false.
            bt.drawIntoBitmapDouble(null, new byte[0], 0, 0, 0, 0, 0, 0);
            return true;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            return false;
        }
    }

    /**
     * Probe whether {@code Ddi_BT} itself can be instantiated.
     */
    private static boolean probeDdiBt() {
        try {
            new Ddi_BT();
            return true;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            return false;
        }
    }
}
