/*
 * Builds a Compose outline for a bar whose rounded body starts 26 dp below the top, with a 146 dp
 * tab near the right rising to the top edge. The path runs clockwise from the body's top-left
 * corner, up over the tab, and around the four body corners.
 */
package com.example.dialatrip.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class PassengerCyberTripBarShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        fun px(value: Int): Float = with(density) { value.dp.toPx() }
        val w = size.width
        val h = size.height
        val corner = px(22)
        val tabWidth = px(146)
        val top = px(26)
        val rightEdge = w - corner
        // The 22 dp corner is wider than the 18 dp inset, so tabRight always ends up at w -
        // corner. The left edge is clamped so it never passes the left corner. At density 1 and a
        // width of 360, tabRight is 338 and tabLeft is 192.
        val tabRight = (w - px(18)).coerceAtMost(rightEdge)
        val tabLeft = (tabRight - tabWidth).coerceAtLeast(corner)
        val shoulder = px(18)
        val depth = px(15)
        return Outline.Generic(Path().apply {
            moveTo(corner, top)
            lineTo((tabLeft - shoulder).coerceAtLeast(corner), top)
            quadraticBezierTo(tabLeft - 7f, top, tabLeft, top - depth)
            quadraticBezierTo(tabLeft + 5f, 2f, tabLeft + depth, 0f)
            lineTo(tabRight - depth, 0f)
            quadraticBezierTo(tabRight - 5f, 2f, tabRight, top - depth)
            quadraticBezierTo(tabRight + 7f, top, (tabRight + shoulder).coerceAtMost(rightEdge), top)
            lineTo(rightEdge, top)
            quadraticBezierTo(w, top, w, top + corner)
            lineTo(w, h - corner)
            quadraticBezierTo(w, h, rightEdge, h)
            lineTo(corner, h)
            quadraticBezierTo(0f, h, 0f, h - corner)
            lineTo(0f, top + corner)
            quadraticBezierTo(0f, top, corner, top)
            close()
        })
    }
}
