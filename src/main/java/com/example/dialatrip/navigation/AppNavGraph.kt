/*
 * Builds the app's navigation graph: one navigation controller hosts nine screens keyed by route
 * strings, starting at the splash route. Six screens take the controller itself and drive their
 * own navigation. Terms, privacy and help get only callbacks, which call two private extension
 * helpers. These helpers either push a route without stacking a duplicate on top or go back with a
 * fallback to the map.
 */
package com.example.dialatrip.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.dialatrip.screens.ContactScreen
import com.example.dialatrip.screens.LiveMapScreen
import com.example.dialatrip.screens.LoginScreen
import com.example.dialatrip.screens.MyProfileScreen
import com.example.dialatrip.screens.MyTripsScreen
import com.example.dialatrip.screens.PrivacyPolicyScreen
import com.example.dialatrip.screens.RegisterScreen
import com.example.dialatrip.screens.SplashScreen
import com.example.dialatrip.screens.TermsScreen

@Composable
fun AppNavGraph() {
    // The remembered controller survives recomposition, so the back stack is not reset when this
    // composable redraws.
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = ROUTE_SPLASH
    ) {
        composable(ROUTE_SPLASH) {
            SplashScreen(navController)
        }

        composable(ROUTE_LOGIN) {
            LoginScreen(navController)
        }

        composable(ROUTE_REGISTER) {
            RegisterScreen(navController)
        }

        composable(ROUTE_MAP) {
            LiveMapScreen(navController)
        }

        composable(ROUTE_MY_PROFILE) {
            MyProfileScreen(navController)
        }

        composable(ROUTE_MY_TRIPS) {
            MyTripsScreen(navController)
        }

        composable(ROUTE_TERMS) {
            // Going back uses the fallback helper, so a screen with nothing beneath it lands on
            // the map rather than doing nothing.
            TermsScreen(
                onBack = { navController.safePopBackStack(ROUTE_MAP) }
            )
        }

        composable(ROUTE_PRIVACY) {
            PrivacyPolicyScreen(
                onBack = { navController.safePopBackStack(ROUTE_MAP) }
            )
        }

        composable(ROUTE_HELP) {
            ContactScreen(
                onBack = { navController.safePopBackStack(ROUTE_MAP) },
                onOpenMyTrips = { navController.navigateSingleTop(ROUTE_MY_TRIPS) },
                onOpenTerms = { navController.navigateSingleTop(ROUTE_TERMS) },
                onOpenPrivacy = { navController.navigateSingleTop(ROUTE_PRIVACY) }
            )
        }
    }
}

/**
 * With launchSingleTop, a route already at the top of the back stack is reused instead of pushed
 * again.
 */
private fun NavHostController.navigateSingleTop(
    route: String
) {
    navigate(route) {
        launchSingleTop = true
    }
}

// Pops the back stack; if nothing could be popped, navigates to the fallback route instead.
private fun NavHostController.safePopBackStack(
    fallbackRoute: String
) {
    // popBackStack returns false when there was no entry to pop, which is the only case that
    // triggers the fallback.
    val popped = popBackStack()
    if (!popped) {
        navigate(fallbackRoute) {
            launchSingleTop = true
        }
    }
}

/**
 * Destinations are matched by exact string, so each route value must be distinct.
 */
private const val ROUTE_SPLASH = "splash"
private const val ROUTE_LOGIN = "login"
private const val ROUTE_REGISTER = "register"
private const val ROUTE_MAP = "map"
private const val ROUTE_MY_PROFILE = "my_profile"
private const val ROUTE_MY_TRIPS = "my_trips"
private const val ROUTE_TERMS = "terms"
private const val ROUTE_PRIVACY = "privacy"
private const val ROUTE_HELP = "help"
