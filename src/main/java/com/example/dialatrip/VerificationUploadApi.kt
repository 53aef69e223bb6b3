/*
 * Reads the bytes of a picked image through the ContentResolver, posts them to a storage bucket
 * under a per-user path, and returns a public URL built from that same bucket and path. The two
 * public calls differ only in bucket and file-name prefix, and both go through upload. Errors come
 * back as Result.failure rather than being thrown.
 */
package com.example.dialatrip

import android.content.ContentResolver
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.request.bearerAuth

/**
 * Uploads the registration photos to storage and returns each one's public URL.
 */
object VerificationUploadApi {
    private const val PROFILE_PHOTO_BUCKET = "passenger-profile-photos"
    private const val ID_DOCUMENT_BUCKET = "passenger-id-documents"

    private val client = HttpClient(Android)

    /**
     * The object path is "<userId>/profile_<millis>.jpg", so user "u1" at 1000 ms gets
     * "u1/profile_1000.jpg". Each call makes a new name.
     */
    suspend fun uploadProfilePhoto(
        contentResolver: ContentResolver,
        imageUri: Uri,
        userId: String,
        userAccessToken: String,
    ): Result<String> = upload(contentResolver, imageUri, PROFILE_PHOTO_BUCKET, "$userId/profile_${System.currentTimeMillis()}.jpg", userAccessToken)

    suspend fun uploadIdDocument(
        contentResolver: ContentResolver,
        imageUri: Uri,
        userId: String,
        userAccessToken: String,
    ): Result<String> = upload(contentResolver, imageUri, ID_DOCUMENT_BUCKET, "$userId/id_document_${System.currentTimeMillis()}.jpg", userAccessToken)

    private suspend fun upload(
        contentResolver: ContentResolver,
        imageUri: Uri,
        bucket: String,
        path: String,
        userAccessToken: String,
    ): Result<String> {
        return try {
            // Reading happens on the IO dispatcher and loads the whole image into memory. A null
            // stream makes the elvis return a failure before any request is sent.
            val bytes = withContext(Dispatchers.IO) {
                contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
            } ?: return Result.failure(IllegalStateException("Could not read the photo"))
            val response = client.post("${SupabaseConfig.SUPABASE_URL}/storage/v1/object/$bucket/$path") {
                header("apikey", SupabaseConfig.SUPABASE_KEY)
                bearerAuth(userAccessToken)
                // Asks storage to overwrite an object that already exists at this path instead of
                // rejecting the upload.
                header("x-upsert", "true")
                contentType(ContentType.Image.JPEG)
                setBody(bytes)
            }
            if (response.status.isSuccess()) {
                // The URL is built on the device from bucket and path. Nothing is read from the
                // response body.
                Result.success("${SupabaseConfig.SUPABASE_URL}/storage/v1/object/public/$bucket/$path")
            } else {
                Result.failure(response.toAppError("uploadPhoto", response.bodyAsText()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
