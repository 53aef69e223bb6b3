/*
 * Runs a full-screen camera flow that captures one passenger photo or document image and returns
 * it as a processed file Uri. After the camera permission is granted, the preview view's provider
 * listener binds a CameraX preview and still capture to the lifecycle and stores the capture use
 * case in state. The shutter reads that state. The overlay dims everything except a frame sized
 * for the guide type. A shot is saved to the cache directory, copied, and passed to ImageUtils on
 * the single-thread camera executor. The result reaches onCaptured through the composition's
 * coroutine scope, and the capturing flag blocks further shots until then.
 */
package com.example.dialatrip.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.dialatrip.ImageUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Alpha 0xCC is 204 of 255, so the scrim is about 80% opaque black and the preview stays faintly
 * visible around the frame.
 */
private val CaptureDark = Color(0xCC000000)
private val CaptureBlue = Color(0xFF3AA0FF)
private val CaptureWhite = Color.White

@Composable
fun CameraCaptureScreen(
    guideType: PassengerCaptureGuideType,
    title: String,
    instruction: String,
    onBack: () -> Unit,
    onCaptured: (Uri) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // The system check runs only when this state is first remembered. After that, only the
    // permission launcher's result changes it, so a grant made elsewhere while the screen is shown
    // is not picked up here.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
        )
    }

    // This stays null until the camera provider listener runs. While it is null, the shutter's
    // click handler returns without doing anything.
    var imageCapture: ImageCapture? by remember { mutableStateOf(null) }
    var capturing by remember { mutableStateOf(false) }

    // Remembered so every recomposition shares one executor. Save callbacks and image processing
    // run on it one at a time, off the main thread.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    // Shutting down when the screen leaves the composition stops the executor from accepting new
    // work. Tasks it has already queued may still finish.
    DisposableEffect(Unit) { onDispose { cameraExecutor.shutdown() } }

    // Keyed on Unit, so the request is made once per entry into the composition. A denial leaves
    // hasPermission false, and the message column is shown with no further prompt.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (hasPermission) {
            // The factory runs once, when the view is first created. The provider future resolves
            // later, and its listener runs on the main executor, so the state writes and the
            // binding happen on the main thread.
            AndroidView(
                factory = { ctx ->
                    val previewView = PreviewView(ctx)
                    val providerFuture = ProcessCameraProvider.getInstance(ctx)
                    providerFuture.addListener({
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build().apply {
                            setSurfaceProvider(previewView.surfaceProvider)
                        }
                        val capture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .build()
                        // Written to Compose state, so the shutter button sees the capture use
                        // case as soon as the listener runs.
                        imageCapture = capture

                        // Selfies use the front camera, documents the back camera
                        val selector = if (guideType == PassengerCaptureGuideType.PASSENGER_PROFILE) {
                            // The choice is fixed when the factory runs; changing guideType
                            // afterwards does not rebind the camera.
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        } else {
                            CameraSelector.DEFAULT_BACK_CAMERA
                        }
                        try {
                            // Unbinding first removes any use cases this process provider still
                            // holds, so the new preview and capture do not conflict with earlier
                            // ones. The binding then follows lifecycleOwner, so the camera starts
                            // and stops with it.
                            provider.unbindAll()
                            provider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
                        } catch (_: Exception) {
                            // Any binding failure is reported only through this toast. The preview
                            // stays black, and imageCapture has already been set.
                            Toast.makeText(ctx, "Camera could not be started", Toast.LENGTH_LONG).show()
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                    previewView
                },
                modifier = Modifier.fillMaxSize()
            )

            PassengerCaptureGuideOverlay(
                guideType = guideType,
                title = title,
                instruction = instruction
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilledIconButton(
                    onClick = onBack,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Color(0xCC111827),
                        contentColor = CaptureWhite
                    )
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(bottom = 28.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The two early returns make a tap a no-op until the camera is ready and while a
                // shot is in flight. The flag is set before takePicture, so a second quick tap is
                // rejected even before the save callback runs.
                FilledIconButton(
                    onClick = {
                        val capture = imageCapture ?: return@FilledIconButton
                        if (capturing) return@FilledIconButton
                        capturing = true
                        capture.takePicture(
                            createPassengerImageOutputOptions(context, guideType),
                            cameraExecutor,
                            object : ImageCapture.OnImageSavedCallback {
                                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                    val rawUri = output.savedUri
                                    // This callback runs on cameraExecutor, so the image is
                                    // processed here, off the main thread, and the state reset and
                                    // the onCaptured call are posted back into the composition's
                                    // coroutine scope. If the saved Uri is null or the image can't
                                    // be processed, onCaptured is never called and only the
                                    // shutter is re-enabled.
                                    val processed = rawUri?.let {
                                        // runCatching turns any failure from copying, rotating or
                                        // compressing into null.
                                        runCatching { processCapturedImage(context, it, guideType) }.getOrNull()
                                    }
                                    scope.launch {
                                        capturing = false
                                        processed?.let { onCaptured(it) }
                                    }
                                }

                                // A failed capture shows no message; the shutter only becomes
                                // usable again.
                                override fun onError(exception: ImageCaptureException) {
                                    scope.launch { capturing = false }
                                }
                            }
                        )
                    },
                    modifier = Modifier.size(74.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = CaptureBlue,
                        contentColor = CaptureWhite
                    )
                ) {
                    // The spinner replaces the camera icon for as long as capturing is true. The
                    // button itself stays enabled, and the click guard above is what ignores taps.
                    if (capturing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = CaptureWhite,
                            strokeWidth = 3.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.CameraAlt,
                            contentDescription = "Capture",
                            modifier = Modifier.size(34.dp)
                        )
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Camera permission is required",
                    color = CaptureWhite,
                    fontSize = 20.sp
                )
                Text(
                    text = "Please allow camera access to continue verification.",
                    color = Color.LightGray,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }
    }
}

@Composable
private fun PassengerCaptureGuideOverlay(
    guideType: PassengerCaptureGuideType,
    title: String,
    instruction: String
) {
    Box(Modifier.fillMaxSize()) {
        // Offscreen layer (alpha < 1) so BlendMode.Clear punches a hole in the dark scrim
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(alpha = 0.99f)
        ) {
            drawRect(CaptureDark)

            // The frame's width is a fraction of the canvas width, and its height is a fixed
            // multiple of that width, regardless of canvas height. For example, on a 1080×2400
            // canvas the ID card frame is 885.6 wide and about 549 tall, with its left edge at
            // 97.2 and its top at 672. The green book frame is 756 wide and about 1096 tall,
            // starting at 432. The profile frame is 756 wide and about 794 tall, starting at 528.
            val cutoutRect = when (guideType) {
                PassengerCaptureGuideType.PASSENGER_ID_CARD -> {
                    val w = size.width * 0.82f
                    val h = w * 0.62f
                    Rect(
                        left = (size.width - w) / 2f,
                        top = size.height * 0.28f,
                        right = (size.width + w) / 2f,
                        bottom = size.height * 0.28f + h
                    )
                }

                PassengerCaptureGuideType.PASSENGER_GREEN_BOOK -> {
                    val w = size.width * 0.70f
                    val h = w * 1.45f
                    Rect(
                        left = (size.width - w) / 2f,
                        top = size.height * 0.18f,
                        right = (size.width + w) / 2f,
                        bottom = size.height * 0.18f + h
                    )
                }

                PassengerCaptureGuideType.PASSENGER_PROFILE -> {
                    val w = size.width * 0.70f
                    val h = w * 1.05f
                    Rect(
                        left = (size.width - w) / 2f,
                        top = size.height * 0.22f,
                        right = (size.width + w) / 2f,
                        bottom = size.height * 0.22f + h
                    )
                }
            }

            // Clear erases the scrim pixels inside the rounded rectangle, so the preview shows
            // through unchanged. It must come after the scrim is drawn and before the border, or
            // the border would be erased too.
            drawRoundRect(
                color = Color.Transparent,
                topLeft = cutoutRect.topLeft,
                size = androidx.compose.ui.geometry.Size(cutoutRect.width, cutoutRect.height),
                cornerRadius = CornerRadius(28f, 28f),
                blendMode = BlendMode.Clear
            )

            // The border is drawn on the cut-out's edge, 6dp wide converted to pixels, with
            // 20-pixel dashes and 12-pixel gaps. Its 28-pixel corner radius matches the cut-out.
            drawRoundRect(
                color = CaptureBlue,
                topLeft = cutoutRect.topLeft,
                size = androidx.compose.ui.geometry.Size(cutoutRect.width, cutoutRect.height),
                cornerRadius = CornerRadius(28f, 28f),
                style = Stroke(
                    width = 6.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 12f), 0f)
                )
            )
        }

        // Declared after the Canvas, so the title and instruction are drawn on top of the scrim.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 22.dp, top = 70.dp, end = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = CaptureWhite,
                fontSize = 22.sp
            )
            Text(
                text = instruction,
                color = Color(0xFFE5E7EB),
                fontSize = 14.sp,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .background(Color(0xAA111827), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
    }
}

/**
 * Called on the camera executor, and it throws if the saved image can't be read. The when
 * expressions in this file have no else branch, so a new guide type must be handled in each of
 * them before the code compiles.
 */
private fun processCapturedImage(
    context: Context,
    sourceUri: Uri,
    guideType: PassengerCaptureGuideType
): Uri {
    // ImageUtils works on file paths, so the saved content is first copied to a plain file in the
    // cache directory.
    val sourceFile = copyUriToCacheFile(context, sourceUri)
    // The millisecond timestamp separates successive processed files. The raw capture's name only
    // resolves to the second.
    val output = File(
        context.cacheDir,
        when (guideType) {
            PassengerCaptureGuideType.PASSENGER_PROFILE -> "passenger_profile_${System.currentTimeMillis()}.jpg"
            PassengerCaptureGuideType.PASSENGER_ID_CARD -> "passenger_id_card_${System.currentTimeMillis()}.jpg"
            PassengerCaptureGuideType.PASSENGER_GREEN_BOOK -> "passenger_green_book_${System.currentTimeMillis()}.jpg"
        }
    )

    // The profile photo passes 1200 and 85 to ImageUtils, while both document types pass 1800 and
    // 88. The source and output paths are the same for every type.
    val processedFile = when (guideType) {
        PassengerCaptureGuideType.PASSENGER_PROFILE -> ImageUtils.fixRotationAndCompress(
            sourceFile.absolutePath,
            output.absolutePath,
            1200,
            85
        )

        PassengerCaptureGuideType.PASSENGER_ID_CARD -> ImageUtils.fixRotationAndCompress(
            sourceFile.absolutePath,
            output.absolutePath,
            1800,
            88
        )

        PassengerCaptureGuideType.PASSENGER_GREEN_BOOK -> ImageUtils.fixRotationAndCompress(
            sourceFile.absolutePath,
            output.absolutePath,
            1800,
            88
        )
    }

    // The caller receives a file Uri for the processed cache copy, not the Uri the camera wrote
    // to.
    return Uri.fromFile(processedFile)
}

/**
 * Copies any readable content Uri byte for byte into a new cache file. The file name uses the
 * current millisecond, so two copies made in the same millisecond share one file.
 */
private fun copyUriToCacheFile(context: Context, sourceUri: Uri): File {
    val temp = File(context.cacheDir, "capture_source_${System.currentTimeMillis()}.jpg")
    // use closes the stream even when the null check throws. The exception then reaches the
    // caller's runCatching, so onCaptured is not called.
    context.contentResolver.openInputStream(sourceUri).use { input ->
        if (input == null) throw IllegalStateException("Failed to read captured image")
        // The output stream has its own use block, so it is closed before the file is returned for
        // ImageUtils to read.
        FileOutputStream(temp).use { out -> input.copyTo(out) }
    }
    return temp
}

/**
 * Builds output options for a file in the app's private cache whose name carries a per-type prefix
 * and a timestamp.
 */
private fun createPassengerImageOutputOptions(
    context: Context,
    guideType: PassengerCaptureGuideType
): ImageCapture.OutputFileOptions {
    // The prefix only names the raw capture file. The processed copy gets its own, different
    // prefix in processCapturedImage.
    val prefix = when (guideType) {
        PassengerCaptureGuideType.PASSENGER_PROFILE -> "dialatrip_passenger_profile"
        PassengerCaptureGuideType.PASSENGER_ID_CARD -> "dialatrip_passenger_id_card"
        PassengerCaptureGuideType.PASSENGER_GREEN_BOOK -> "dialatrip_passenger_green_book"
    }
    // Locale.US keeps the digits ASCII. The stamp resolves only to the second, so two captures in
    // the same second get the same file name.
    val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())
    // The camera writes the JPEG where no other app can read it, not into shared storage.
    return ImageCapture.OutputFileOptions.Builder(File(context.cacheDir, "${prefix}_$name.jpg")).build()
}
