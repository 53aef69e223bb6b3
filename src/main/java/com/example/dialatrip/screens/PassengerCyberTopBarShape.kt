/*
 * Builds a Compose outline for a bar with rounded corners and, when showSafetyTab is true, a
 * centred tab hanging from its bottom edge. With the tab on, the bar body ends 42 dp above the
 * full height, and that strip holds only the tab. The path runs clockwise from the top-left
 * corner, down the right side, along the bottom through the tab's curves, and back up the left
 * side.
 */
package com.example.dialatrip.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class PassengerCyberTopBarShape(private val showSafetyTab: Boolean) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        fun px(value: Int): Float = with(density) { value.dp.toPx() }
        val w = size.width
        val h = size.height
        val corner = px(22)
        val tabHeight = if (showSafetyTab) px(42) else 0f
        val barBottom = h - tabHeight
        val centerWidth = px(244)
        // The 244 dp tab is kept inside the corner radii. At density 1 and a width of 300,
        // centerLeft is 28 and centerRight is 272. At a width of 260, centerLeft is clamped up to
        // 22 and centerRight down to 238.
        val centerLeft = ((w - centerWidth) / 2f).coerceAtLeast(corner)
        val centerRight = (centerLeft + centerWidth).coerceAtMost(w - corner)
        val tabShoulder = px(18)
        val tabDepth = px(16)
        return Outline.Generic(Path().apply {
            moveTo(corner, 0f)
            lineTo(w - corner, 0f)
            quadraticBezierTo(w, 0f, w, corner)
            lineTo(w, barBottom - corner)
            quadraticBezierTo(w, barBottom, w - corner, barBottom)
            if (showSafetyTab) {
                lineTo((centerRight + tabShoulder).coerceAtMost(w - corner), barBottom)
                quadraticBezierTo(centerRight + 7f, barBottom, centerRight, barBottom + tabDepth)
                quadraticBezierTo(centerRight - 5f, h - 2f, centerRight - tabDepth, h)
                lineTo(centerLeft + tabDepth, h)
                quadraticBezierTo(centerLeft + 5f, h - 2f, centerLeft, barBottom + tabDepth)
                quadraticBezierTo(centerLeft - 7f, barBottom, (centerLeft - tabShoulder).coerceAtLeast(corner), barBottom)
            }
            lineTo(corner, barBottom)
            quadraticBezierTo(0f, barBottom, 0f, barBottom - corner)
            lineTo(0f, corner)
            quadraticBezierTo(0f, 0f, corner, 0f)
            close()
        })
    }
}
