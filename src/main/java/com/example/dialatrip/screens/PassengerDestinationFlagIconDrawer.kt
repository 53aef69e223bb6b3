/*
 * Draws a destination marker into the given DrawScope: a translucent pin outline, then a white
 * pole and pennant painted over it. All coordinates are fractions of size, so the icon scales with
 * its canvas.
 */
package com.example.dialatrip.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object PassengerDestinationFlagIconDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
                // Two mirrored cubic curves run from the tip at 94% height up to the top at 10%
                // and back down, forming a teardrop.
                val path = Path().apply {
                    moveTo(size.width * 0.50f, size.height * 0.94f)
                    cubicTo(
                        size.width * 0.18f,
                        size.height * 0.58f,
                        size.width * 0.14f,
                        size.height * 0.24f,
                        size.width * 0.50f,
                        size.height * 0.10f
                    )
                    cubicTo(
                        size.width * 0.86f,
                        size.height * 0.24f,
                        size.width * 0.82f,
                        size.height * 0.58f,
                        size.width * 0.50f,
                        size.height * 0.94f
                    )
                    close()
                }
                drawPath(path, color = LogoBlue.copy(alpha = 0.22f))
                // The line and the flag share this x, so the pennant hangs from the pole.
                val poleX = size.width * 0.42f
                drawLine(
                    color = WhiteText.copy(alpha = 0.92f),
                    start = Offset(poleX, size.height * 0.30f),
                    end = Offset(poleX, size.height * 0.62f),
                    strokeWidth = size.minDimension * 0.07f
                )
                // On a 100x100 canvas the pennant's corners are (42,30), (66,35), (66,48) and
                // (42,43).
                val flag = Path().apply {
                    moveTo(poleX, size.height * 0.30f)
                    lineTo(size.width * 0.66f, size.height * 0.35f)
                    lineTo(size.width * 0.66f, size.height * 0.48f)
                    lineTo(poleX, size.height * 0.43f)
                    close()
                }
                drawPath(flag, color = WhiteText.copy(alpha = 0.94f))
        }
    }
}
