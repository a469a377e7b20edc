/*
 * Supplies the same two discount-unit labels for any segmented button given.
 */
package com.mileria.kassa.ui.dialogs

import com.calletro.segmentedbutton.SegmentedButton

object DiscountTypeItems : (SegmentedButton) -> List<String> {
    override fun invoke(button: SegmentedButton): List<String> {
        return listOf("Рубли", "Проценты")
    }
}
