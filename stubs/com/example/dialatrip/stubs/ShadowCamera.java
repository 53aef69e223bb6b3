// Stand-in for the phone's camera under Robolectric (CameraX's ProcessCameraProvider and
// ImageCapture), registered for every run in src/test/resources/robolectric.properties. Binding
// records the use cases; a bound ImageCapture's capture to a file writes a solid blue 1600 x 1200
// JPEG, tagged like a shot taken with the phone upright (EXIF rotate 90), into the file its output
// options name, then reports that file's Uri on the caller's executor. Not a real camera.
package com.example.dialatrip.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public final class ShadowCamera {
    /**
     * Use cases bound through any provider share this one set, and the owner and selector are
     * ignored. Unlike CameraX, the end of a lifecycle unbinds nothing here; only unbindAll does.
     */
    private static final Set<UseCase> BOUND = ConcurrentHashMap.newKeySet();

    private ShadowCamera() {}

    /** ProcessCameraProvider.getInstance: the process-wide provider, ready at once. */
    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion", isInAndroidSdk = false)
    public static class ProviderCompanion {
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
        }
    }

    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class Provider {
        @Implementation
        protected void unbindAll() {
            BOUND.clear();
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            BOUND.addAll(Arrays.asList(useCases));
            // Returns null where CameraX returns the bound Camera.
            return null;
        }
    }

    @Implements(value = ImageCapture.class, isInAndroidSdk = false)
    public static class Capture {
        @RealObject private ImageCapture realCapture;

        @Implementation
        protected void takePicture(
                ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
            executor.execute(() -> {
                if (!BOUND.contains(realCapture)) {
                    callback.onError(new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
                    return;
                }
                try {
                    // Only file output options are used here, while CameraX can also save to a
                    // MediaStore entry or to an output stream.
                    Files.write(options.getFile().toPath(), uprightShot());
                    callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(options.getFile())));
                } catch (IOException e) {
                    callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.getMessage(), e));
                }
            });
        }

        private static byte[] uprightShot() throws IOException {
            Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3AA0FF);
            File file = File.createTempFile("camera_shot", ".jpg");
            try {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                exif.saveAttributes();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        }
    }
}
