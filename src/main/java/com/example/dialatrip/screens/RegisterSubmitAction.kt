/*
 * Bundles a registration form's state holders with a Context and NavController so that a submit
 * handler can start registration with one suspend call. The holders are passed instead of their
 * values, so performRetrySafeRegistration sees the input as it is at call time and can update it.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class RegisterSubmitAction(
    private val context: Context,
    private val navController: NavController,
    private val email: MutableState<String>,
    private val firstName: MutableState<String>,
    private val surname: MutableState<String>,
    private val phone: MutableState<String>,
    private val idNumber: MutableState<String>,
    private val password: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val profilePhotoUri: MutableState<Uri?>,
    private val idDocumentUri: MutableState<Uri?>
) {
    /**
     * Suspends until performRetrySafeRegistration returns, so it must be called from a coroutine
     * scope.
     */
    suspend operator fun invoke() {
        performRetrySafeRegistration(
            context = context,
            navController = navController,
            email = email,
            firstName = firstName,
            surname = surname,
            phone = phone,
            idNumber = idNumber,
            password = password,
            loading = loading,
            profilePhotoUri = profilePhotoUri,
            idDocumentUri = idDocumentUri
        )
    }
}
