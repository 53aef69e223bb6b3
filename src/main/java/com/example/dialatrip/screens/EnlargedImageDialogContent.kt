/*
 * Provides the body of an enlarged-image dialog: a Coil AsyncImage that loads imageUrl, fills the
 * available area and uses label as its content description.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal class EnlargedImageDialogContent(private val imageUrl: String, private val label: String) :
@Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // ContentScale.Crop fills the bounds while keeping the aspect ratio, so images with a
        // different ratio have their edges cut off.
        AsyncImage(model = imageUrl, contentDescription = label, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
