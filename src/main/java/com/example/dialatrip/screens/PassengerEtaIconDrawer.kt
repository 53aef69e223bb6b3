/*
 * Draws a clock-style icon scaled to the canvas: a faint halo, a solid ring and a dark face as
 * concentric circles, then three ticks, a hub dot and one hand painted over them.
 */
package com.example.dialatrip.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object PassengerEtaIconDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
                drawCircle(LogoBlue.copy(alpha = 0.18f), radius = size.minDimension * 0.48f, center = center)
                drawCircle(LogoBlue, radius = size.minDimension * 0.39f, center = center)
                drawCircle(Color(0xD6081224), radius = size.minDimension * 0.30f, center = center)
                // On a square canvas each tick spans 0.26 to 0.34 of the side from the centre,
                // crossing the face edge at 0.30; there is no bottom tick.
                drawLine(LogoBlue, Offset(size.width * 0.24f, size.height * 0.52f), Offset(size.width * 0.16f, size.height * 0.52f), strokeWidth = size.minDimension * 0.055f)
                drawLine(LogoBlue, Offset(size.width * 0.76f, size.height * 0.52f), Offset(size.width * 0.84f, size.height * 0.52f), strokeWidth = size.minDimension * 0.055f)
                drawLine(LogoBlue, Offset(size.width * 0.50f, size.height * 0.24f), Offset(size.width * 0.50f, size.height * 0.16f), strokeWidth = size.minDimension * 0.055f)
                drawCircle(LogoBlue, radius = size.minDimension * 0.07f, center = center)
                // The hand runs from the centre up and to the right, ending at 66% width and 36%
                // height.
                drawLine(LogoBlue, center, Offset(size.width * 0.66f, size.height * 0.36f), strokeWidth = size.minDimension * 0.10f)
        }
    }
}
