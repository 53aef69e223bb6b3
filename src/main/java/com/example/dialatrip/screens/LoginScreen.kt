/*
 * Login form that starts with the email, password and remember-me flag SessionManager has stored,
 * and signs in through AuthApi.login on a coroutine started by the button. A successful reply must
 * carry a user id and both tokens. These are saved as the session, the remembered details are
 * saved with the checkbox value, and the app moves to "map". The loading flag disables the button
 * and shows a spinner until performLogin finishes, and each failure is shown as a long toast.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.dialatrip.AuthApi
import com.example.dialatrip.R
import com.example.dialatrip.SessionManager
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The remembered details survive logout, so the form comes back filled in.
    var email by remember { mutableStateOf(SessionManager.getRememberedEmail(context)) }
    var password by remember { mutableStateOf(SessionManager.getRememberedPassword(context)) }
    var rememberLogin by remember { mutableStateOf(SessionManager.shouldRememberLogin(context)) }
    // Kept as a MutableState object rather than a delegated var, because TogglePasswordVisibility
    // and PasswordVisibilityIcon are given the state itself.
    val passwordVisible = remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // The same login step as registration: the email is sent lowercase, as registration stores it,
    // and every early return resets loading so the button comes back.
    suspend fun performLogin() {
        val normalizedEmail = email.trim().lowercase()

        // The login result is a Result, and a failure shows the exception's message, or "Login
        // failed" when the message is null.
        val loginResult = AuthApi.login(normalizedEmail, password)
        if (loginResult.isFailure) {
            loading = false
            toast(context, loginResult.exceptionOrNull()?.message ?: "Login failed")
            return
        }

        // Missing fields in the reply become empty strings, so the blank checks below catch them
        // instead of a null error.
        val loginResponse = loginResult.getOrNull()
        val userId = loginResponse?.user?.id.orEmpty()
        // The server's email is used for the session, and the lowercased input is used only when
        // the server's email is missing or blank.
        val userEmail = loginResponse?.user?.email?.trim().orEmpty().ifBlank { normalizedEmail }
        val accessToken = loginResponse?.accessToken.orEmpty()
        val refreshToken = loginResponse?.refreshToken.orEmpty()

        // The user id is checked before the tokens, so a reply lacking both reports the id.
        if (userId.isBlank()) {
            loading = false
            toast(context, "Could not get user id")
            return
        }
        if (accessToken.isBlank() || refreshToken.isBlank()) {
            loading = false
            toast(context, "Login session incomplete")
            return
        }

        // The session is stored only after all three values have passed their checks.
        SessionManager.saveLoginSession(
            context = context,
            userId = userId,
            email = userEmail,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
        // The typed email and password are stored here, not the server's email, together with the
        // checkbox value.
        SessionManager.saveRememberedLoginDetails(
            context = context,
            email = normalizedEmail,
            password = password,
            remember = rememberLogin
        )
        // Loading is cleared before leaving, so the button is enabled again if this screen is
        // shown later.
        loading = false
        navController.navigate("map") {
            // Pops the back stack up to the "login" entry, and PopUpToInclusive decides whether
            // that entry goes too.
            popUpTo("login", PopUpToInclusive)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF10141C)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.dialatrip_logo),
                contentDescription = "Dial-A-Trip",
                modifier = Modifier
                    .size(96.dp)
                    .align(Alignment.CenterHorizontally)
            )

            Spacer(Modifier.height(18.dp))

            Text(
                text = "Welcome Back",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(18.dp))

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

            // The password is kept and sent exactly as typed, with no trimming.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                ),
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = TogglePasswordVisibility(passwordVisible)) {
                        // PasswordVisibilityIcon returns a composable lambda that is called at
                        // once, and it reads the same state the toggle writes.
                        PasswordVisibilityIcon(passwordVisible)()
                    }
                }
            )

            Spacer(Modifier.height(10.dp))

            // The whole row handles the toggle, and the checkbox has a null onCheckedChange, so a
            // tap is handled once whether it lands on the box or on the label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = rememberLogin,
                        onValueChange = { rememberLogin = it }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = rememberLogin,
                    onCheckedChange = null
                )
                Text(
                    text = "Remember me",
                    color = Color.White,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }

            Spacer(Modifier.height(20.dp))

            // Loading is set before the coroutine starts, so the button is disabled at once and a
            // second tap can't start a second login.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    loading = true
                    scope.launch {
                        // This scope belongs to the composition, so the login coroutine is
                        // cancelled if the screen leaves it before finishing.
                        performLogin()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) {
                // The spinner takes the place of the label for as long as loading is true.
                if (loading) {
                    CircularProgressIndicator()
                } else {
                    Text("Log In")
                }
            }

            Spacer(Modifier.height(12.dp))

            // The login screen is not popped here, so Back from registration returns to this form.
            TextButton(onClick = { navController.navigate("register") }) {
                Text("Create account")
            }
        }
    }
}

/**
 * Every message uses LENGTH_LONG, including the fallback texts above.
 */
private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
