package com.dorvovan.oaf.apiv3.device.printer;

/**
 * Renderer for lines that carry a FontEntity: the print head draws them through Ddi_BT like the
 * DDI bitmap renderer, with the zoom and bold flags the line took from its font entity.
 */
class FontEntityTextRenderer extends DdiBitmapTextRenderer {
}
