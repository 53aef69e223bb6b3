/*
 * Renders the account sign-up form, collects a required profile photo and an optional identity
 * document through an in-screen camera mode, and then registers, logs in, stores the session,
 * uploads the images and saves the profile. RegisterScreen holds every field as remembered Compose
 * state and uses captureMode to swap between the form and the camera screen. validateInputs gates
 * the Register button, and only then does a coroutine launch RegisterSubmitAction with the raw
 * state holders. performRetrySafeRegistration runs the network steps strictly in order, each
 * depending on the user id and access token from the login, and clears the loading flag and shows
 * a toast when any step fails. VerificationCaptureCard and toast are small helpers shared by the
 * form and the registration sequence.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.dialatrip.AuthApi
import com.example.dialatrip.ProfilesApi
import com.example.dialatrip.SessionManager
import com.example.dialatrip.VerificationUploadApi
import kotlinx.coroutines.launch
import kotlin.text.isBlank
import kotlin.text.trim

/**
 * Every remember call sits above the when on captureMode, so typed text, the chosen document type
 * and captured URIs survive the trip to the camera screen and back; only the branch shown changes.
 */
@Composable
fun RegisterScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Fields handed to RegisterSubmitAction are kept both as the MutableState holder and as a
    // delegated var. The form uses the var, and the holder goes to the coroutine so it works on
    // the same state the form renders, including loading.
    val firstNameState = remember { mutableStateOf("") }
    var firstName by firstNameState
    val surnameState = remember { mutableStateOf("") }
    var surname by surnameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val idNumberState = remember { mutableStateOf("") }
    var idNumber by idNumberState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // These flags are only read and written inside this composable, so they need no separate
    // holder.
    var acceptedLegal by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    var showTermsScreen by remember { mutableStateOf(false) }
    var showPrivacyPolicyScreen by remember { mutableStateOf(false) }
    // null shows the form; a non-null value replaces the whole form with the camera screen for
    // that target.
    var captureMode by remember { mutableStateOf<RegisterCaptureMode?>(null) }
    val profilePhotoUriState = remember { mutableStateOf<Uri?>(null) }
    var profilePhotoUri by profilePhotoUriState
    val idDocumentUriState = remember { mutableStateOf<Uri?>(null) }
    var idDocumentUri by idDocumentUriState
    // Drives both the second card's title and the guide passed to the camera; switching it keeps
    // any idDocumentUri already captured.
    var idDocumentType by remember { mutableStateOf(PassengerIdDocumentType.ID_CARD) }
    val focusManager = LocalFocusManager.current

    // Read here because the buildAnnotatedString lambda is not composable and cannot read
    // MaterialTheme itself.
    val primary = MaterialTheme.colorScheme.primary
    // Each link is an annotation wrapping a style, and the two pops close the style and then the
    // annotation, so " and " stays plain and untagged. The tag names must match the ones queried
    // in the ClickableText onClick.
    val legalText = buildAnnotatedString {
        append("I agree to the ")
        pushStringAnnotation(tag = "terms", annotation = "terms")
        pushStyle(
            SpanStyle(
                color = primary,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline
            )
        )
        append("Terms & Conditions")
        pop()
        pop()

        append(" and ")

        pushStringAnnotation(tag = "privacy", annotation = "privacy")
        pushStyle(
            SpanStyle(
                color = primary,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline
            )
        )
        append("Privacy Policy")
        pop()
        pop()
    }

    when (captureMode) {
        null -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF10141C)),
                contentAlignment = Alignment.TopStart
            ) {
                // verticalScroll lets the fields and image cards be reached on short screens or
                // with the keyboard open.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Create Account",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )

                    Spacer(Modifier.height(18.dp))

                    OutlinedTextField(
                        value = firstName,
                        onValueChange = { firstName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("First name") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))

                    OutlinedTextField(
                        value = surname,
                        onValueChange = { surname = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Surname") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))

                    // Whitespace is stripped on every keystroke, so spaces can never be typed into
                    // the email; performRetrySafeRegistration still trims and lowercases it.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))

                    // Keeps only digits and '+', then caps at 13 characters, so pasting "+1 (555)
                    // 010-9999" stores "+15550109999". The cap applies after filtering, so
                    // separators do not use up the limit.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it.filter { ch -> ch.isDigit() || ch == '+' }.take(13) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Phone number") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))

                    // Only digits are kept, at most 13, which is the exact length validateInputs
                    // demands; pasting "12 34-56" becomes "123456", which later fails the length
                    // check.
                    OutlinedTextField(
                        value = idNumber,
                        onValueChange = { idNumber = it.filter { ch -> ch.isDigit() }.take(13) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ID number") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))

                    // The password is neither trimmed nor filtered. ImeAction.Done only clears
                    // focus to hide the keyboard; it does not submit.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = { focusManager.clearFocus() }
                        ),
                        singleLine = true,
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                Text(if (passwordVisible) "Hide" else "Show")
                            }
                        }
                    )

                    Spacer(Modifier.height(14.dp))

                    // The subtitle and button text hint that the photo is required, and
                    // validateInputs enforces it. Clearing focus first dismisses the keyboard
                    // before the camera replaces the form.
                    VerificationCaptureCard(
                        title = "Profile Photo",
                        subtitle = if (profilePhotoUri == null) {
                            "Required before registration"
                        } else {
                            "Captured"
                        },
                        imageUri = profilePhotoUri,
                        buttonText = if (profilePhotoUri == null) "Capture Photo" else "Retake Photo",
                        onClick = {
                            focusManager.clearFocus()
                            captureMode = RegisterCaptureMode.PROFILE_PHOTO
                        }
                    )

                    Spacer(Modifier.height(14.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // One selectable row per enum entry. The Row owns the click and the
                        // RadioButton gets onClick = null, so the whole row is the touch target
                        // and the radio only mirrors the selection.
                        PassengerIdDocumentType.entries.forEach { type ->
                            Row(
                                modifier = Modifier.selectable(
                                    selected = idDocumentType == type,
                                    onClick = { idDocumentType = type }
                                ),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(selected = idDocumentType == type, onClick = null)
                                Text(
                                    text = if (type == PassengerIdDocumentType.ID_CARD) "ID Card" else "Green ID Book",
                                    color = Color.White
                                )
                            }
                        }
                    }

                    // Unlike the profile photo, this document is not checked by validateInputs, so
                    // registration can go ahead without it.
                    VerificationCaptureCard(
                        title = if (idDocumentType == PassengerIdDocumentType.ID_CARD) "ID Card" else "Green ID Book",
                        subtitle = if (idDocumentUri == null) "Optional" else "Captured",
                        imageUri = idDocumentUri,
                        buttonText = if (idDocumentUri == null) "Capture Document" else "Retake Document",
                        onClick = {
                            focusManager.clearFocus()
                            captureMode = RegisterCaptureMode.ID_DOCUMENT
                        }
                    )

                    Spacer(Modifier.height(16.dp))

                    // toggleable on the Row flips acceptedLegal, and the Checkbox has
                    // onCheckedChange = null so it only displays the state.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .toggleable(
                                value = acceptedLegal,
                                onValueChange = { acceptedLegal = it }
                            ),
                        verticalAlignment = Alignment.Top
                    ) {
                        Checkbox(
                            checked = acceptedLegal,
                            onCheckedChange = null
                        )

                        ClickableText(
                            text = legalText,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = Color.White,
                                lineHeight = 18.sp
                            ),
                            modifier = Modifier
                                .weight(1f)
                                .padding(top = 12.dp),
                            onClick = { offset ->
                                val tappedTerms = legalText
                                    .getStringAnnotations(
                                        tag = "terms",
                                        start = offset,
                                        end = offset
                                    )
                                    .firstOrNull() != null

                                if (tappedTerms) {
                                    showTermsScreen = true
                                }

                                val tappedPrivacy = legalText
                                    .getStringAnnotations(
                                        tag = "privacy",
                                        start = offset,
                                        end = offset
                                    )
                                    .firstOrNull() != null

                                if (tappedPrivacy) {
                                    showPrivacyPolicyScreen = true
                                }
                            }
                        )
                    }

                    Spacer(Modifier.height(20.dp))

                    // validateInputs runs synchronously and stops at the first problem with a
                    // toast. Only a clean form sets loading, which also disables this button until
                    // loading is false again, preventing a second concurrent submission.
                    Button(
                        onClick = {
                            val validationError = validateInputs(
                                firstName = firstName,
                                surname = surname,
                                email = email,
                                phone = phone,
                                idNumber = idNumber,
                                password = password,
                                profilePhotoUri = profilePhotoUri,
                                acceptedLegal = acceptedLegal
                            )

                            if (validationError != null) {
                                toast(context, validationError)
                                return@Button
                            }

                            loading = true

                            scope.launch {
                                // The state holders themselves, not their current values, are
                                // passed, so the action shares the state this form renders. The
                                // constructed object is invoked at once with ().
                                RegisterSubmitAction(
                                    context,
                                    navController,
                                    emailState,
                                    firstNameState,
                                    surnameState,
                                    phoneState,
                                    idNumberState,
                                    passwordState,
                                    loadingState,
                                    profilePhotoUriState,
                                    idDocumentUriState
                                )()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading
                    ) {
                        if (loading) {
                            CircularProgressIndicator()
                        } else {
                            Text("Register")
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // Plain navigate pushes the "login" route on top of this screen without
                    // popping it.
                    TextButton(onClick = { navController.navigate("login") }) {
                        Text("Log in")
                    }
                }
            }

            // Composed after the form while its flag is set; onBack clears the flag so the legal
            // screen leaves composition. The two flags are independent, so both screens can be
            // composed if both links were tapped.
            if (showTermsScreen) {
                TermsScreen(
                    onBack = { showTermsScreen = false }
                )
            }

            if (showPrivacyPolicyScreen) {
                PrivacyPolicyScreen(
                    onBack = { showPrivacyPolicyScreen = false }
                )
            }
        }

        // Storing the URI and clearing captureMode in the same callback returns straight to the
        // form, where the card shows the new image. onBack leaves any earlier URI untouched.
        RegisterCaptureMode.PROFILE_PHOTO -> {
            CameraCaptureScreen(
                guideType = PassengerCaptureGuideType.PASSENGER_PROFILE,
                title = "Profile Photo",
                instruction = "Fit your face inside the guide and take a clear upright photo.",
                onBack = { captureMode = null },
                onCaptured = { uri ->
                    profilePhotoUri = uri
                    captureMode = null
                }
            )
        }

        RegisterCaptureMode.ID_DOCUMENT -> {
            // Guide, title and instruction all follow idDocumentType as it stood when the capture
            // button was tapped; the when maps each document type to its guide.
            CameraCaptureScreen(
                guideType = when (idDocumentType) {
                    PassengerIdDocumentType.ID_CARD -> PassengerCaptureGuideType.PASSENGER_ID_CARD
                    PassengerIdDocumentType.GREEN_BOOK -> PassengerCaptureGuideType.PASSENGER_GREEN_BOOK
                },
                title = if (idDocumentType == PassengerIdDocumentType.ID_CARD) "ID Card" else "Green ID Book",
                instruction = if (idDocumentType == PassengerIdDocumentType.ID_CARD) {
                    "Fit your ID card inside the guide and take a clear upright photo."
                } else {
                    "Fit your Green ID Book inside the guide and take a clear upright photo."
                },
                onBack = { captureMode = null },
                onCaptured = { uri ->
                    idDocumentUri = uri
                    captureMode = null
                }
            )
        }
    }
}

/**
 * Runs register, login, session save, a first profile upsert, the photo upload, the optional ID
 * upload and a final upsert, in that order. Every failure sets loading to false, shows a toast and
 * returns, so nothing after the failed step runs. A later run with the same email passes the
 * register step through the "already registered" check and writes the profile again through the
 * upsert calls. profilePhotoUri.value must be non-null when this runs.
 */
internal suspend fun performRetrySafeRegistration(
    context: Context,
    navController: NavController,
    email: MutableState<String>,
    firstName: MutableState<String>,
    surname: MutableState<String>,
    phone: MutableState<String>,
    idNumber: MutableState<String>,
    password: MutableState<String>,
    loading: MutableState<Boolean>,
    profilePhotoUri: MutableState<Uri?>,
    idDocumentUri: MutableState<Uri?>
) {
    // Email is trimmed and lowercased so register and login use the same key; the other fields are
    // only trimmed, and the password is sent exactly as typed.
    val normalizedEmail = email.value.trim().lowercase()
    val first = firstName.value.trim()
    val last = surname.value.trim()
    val phoneNumber = phone.value.trim()
    val id = idNumber.value.trim()

    val registerResult = AuthApi.register(normalizedEmail, password.value)
    if (registerResult.isFailure) {
        // Matching ignores case, so "User already registered" passes both checks. Any other
        // message ends the run, and a blank one is shown as "Registration failed".
        val message = registerResult.exceptionOrNull()?.message.orEmpty()
        // An account that already exists is not an error; continue with login
        if (
            !message.contains("already registered", ignoreCase = true) &&
            !message.contains("user already registered", ignoreCase = true)
        ) {
            loading.value = false
            toast(context, message.ifBlank { "Registration failed" })
            return
        }
    }

    val loginResult = AuthApi.login(normalizedEmail, password.value)
    if (loginResult.isFailure) {
        loading.value = false
        toast(context, loginResult.exceptionOrNull()?.message ?: "Login failed after registration")
        return
    }

    // Every read tolerates null: missing fields become empty strings, and a missing or blank
    // server email falls back to normalizedEmail. The checks below then catch an absent id or
    // token as blank text.
    val loginResponse = loginResult.getOrNull()
    val userId = loginResponse?.user?.id.orEmpty()
    val userEmail = loginResponse?.user?.email?.trim().orEmpty().ifBlank { normalizedEmail }
    val accessToken = loginResponse?.accessToken.orEmpty()
    val refreshToken = loginResponse?.refreshToken.orEmpty()

    if (userId.isBlank()) {
        loading.value = false
        toast(context, "Could not get user id")
        return
    }
    // Both tokens are required before the session is stored, so a response with only an access
    // token stops here.
    if (accessToken.isBlank() || refreshToken.isBlank()) {
        loading.value = false
        toast(context, "Login session incomplete")
        return
    }

    // The session is saved before any profile or upload call, so it stays stored even if a later
    // step fails.
    SessionManager.saveLoginSession(
        context = context,
        userId = userId,
        email = userEmail,
        accessToken = accessToken,
        refreshToken = refreshToken
    )

    // The first upsert writes the text fields with null image URLs and status "pending", so a
    // profile record exists before any upload. The uploads below are made under userId with the
    // same access token.
    val profileResult = ProfilesApi.upsertProfile(
        profile = ProfilesApi.ProfileUpsertRequest(
            id = userId,
            email = userEmail,
            phone = phoneNumber,
            surname = last,
            firstName = first,
            idNumber = id,
            hasAcceptedTerms = true,
            profilePhotoUrl = null,
            idDocumentUrl = null,
            verificationStatus = "pending"
        ),
        userAccessToken = accessToken
    )
    if (profileResult.isFailure) {
        loading.value = false
        toast(context, profileResult.exceptionOrNull()?.message ?: "Failed to save profile")
        return
    }

    // The !! throws if no photo was captured; validateInputs blocks the form's Register button in
    // that case.
    val uploadPhotoResult = VerificationUploadApi.uploadProfilePhoto(
        contentResolver = context.contentResolver,
        imageUri = profilePhotoUri.value!!,
        userId = userId,
        userAccessToken = accessToken
    )
    if (uploadPhotoResult.isFailure) {
        loading.value = false
        toast(
            context,
            uploadPhotoResult.exceptionOrNull()?.message ?: "Profile photo upload failed"
        )
        return
    }
    // On success this is the URL the upload API returned, and it reaches the profile only in the
    // final upsert.
    val uploadedPhotoUrl = uploadPhotoResult.getOrNull()

    // Stays null when no ID document was captured, and the final upsert then sends a null
    // idDocumentUrl.
    var uploadedIdUrl: String? = null
    if (idDocumentUri.value != null) {
        val uploadIdResult = VerificationUploadApi.uploadIdDocument(
            contentResolver = context.contentResolver,
            imageUri = idDocumentUri.value!!,
            userId = userId,
            userAccessToken = accessToken
        )

        if (uploadIdResult.isFailure) {
            loading.value = false
            toast(context, uploadIdResult.exceptionOrNull()?.message ?: "ID upload failed")
            return
        }

        uploadedIdUrl = uploadIdResult.getOrNull()
    }

    // The second upsert repeats every text field and adds the image URLs; the status remains
    // "pending".
    val finalProfileResult = ProfilesApi.upsertProfile(
        profile = ProfilesApi.ProfileUpsertRequest(
            id = userId,
            email = userEmail,
            phone = phoneNumber,
            surname = last,
            firstName = first,
            idNumber = id,
            hasAcceptedTerms = true,
            profilePhotoUrl = uploadedPhotoUrl,
            idDocumentUrl = uploadedIdUrl,
            verificationStatus = "pending"
        ),
        userAccessToken = accessToken
    )
    if (finalProfileResult.isFailure) {
        loading.value = false
        toast(context, finalProfileResult.exceptionOrNull()?.message ?: "Final profile save failed")
        return
    }
    // The "map" route is reached only after every step succeeded, using RegisterRetryNavOptions.
    loading.value = false
    navController.navigate("map", RegisterRetryNavOptions)
}

/**
 * Checks run top to bottom and the first failing one wins; for example, an empty first name with
 * no photo reports only "Enter first name". Fields are trimmed for the blank and length checks,
 * but the password length counts the raw text, so six spaces pass.
 */
private fun validateInputs(
    firstName: String,
    surname: String,
    email: String,
    phone: String,
    idNumber: String,
    password: String,
    profilePhotoUri: Uri?,
    acceptedLegal: Boolean
): String? {
    return when {
        firstName.trim().isBlank() -> "Enter first name"
        surname.trim().isBlank() -> "Enter surname"
        email.trim().lowercase().isBlank() -> "Enter email"
        phone.trim().isBlank() -> "Enter phone number"
        idNumber.trim().isBlank() -> "Enter ID number"
        // The field filter keeps at most 13 digits, so in practice this rejects only shorter
        // numbers; for example, "123456" gives "ID number must be 13 digits".
        idNumber.trim().length != 13 -> "ID number must be 13 digits"
        password.length < 6 -> "Password must be at least 6 characters"
        profilePhotoUri == null -> "Capture profile photo"
        !acceptedLegal -> "Accept Terms & Privacy Policy"
        else -> null
    }
}


/**
 * The preview image and the button call the same onClick, so tapping the photo also retakes it.
 * The preview appears only once a URI exists.
 */
@Composable
private fun VerificationCaptureCard(
    title: String,
    subtitle: String,
    imageUri: Uri?,
    buttonText: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFF2C3444), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = Color(0xFFB8C0D4), fontSize = 12.sp)

        if (imageUri != null) {
            // Crop fills the fixed 140 dp height, and the dark rounded background sits behind the
            // image area.
            AsyncImage(
                model = imageUri,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .background(Color(0xFF1A1E28), RoundedCornerShape(12.dp))
                    .clickable { onClick() }
            )
        }

        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(buttonText)
        }
    }
}

/**
 * Every message, whether from validation or the network sequence, is shown with Toast.LENGTH_LONG.
 */
private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
