package com.privinor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privinor.app.ui.about.AboutScreen
import com.privinor.app.ui.diagnostics.DiagnosticsScreen
import com.privinor.app.ui.home.HomeScreen
import com.privinor.app.ui.settings.SettingsScreen
import com.privinor.app.ui.setup.SetupScreen
import com.privinor.app.ui.setup.SetupStep
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalReduceMotion
import com.privinor.core.core.LinkStage
import com.privinor.core.settings.SettingsCategory

/**
 * Whether Back should return to the projection: only from `SETTINGS` opened from the car
 * (`settingsFromCar`) while the link is live. Other screens' Back behaves normally.
 */
internal fun backReturnsToProjection(
    route: Route,
    fromCar: Boolean,
    live: Boolean,
): Boolean = route == Route.SETTINGS && fromCar && live

/**
 * App navigation as a back stack of routes. Hardware Back pops one level; at Home it
 * calls [onExitToCarHome].
 */
@Composable
fun CarLinkApp(
    vm: CarLinkViewModel,
    onExitToCarHome: () -> Unit,
) {
    // When setup is needed, HOME sits beneath SETUP so that popping SETUP lands on Home.
    val stack = rememberSaveable { mutableStateOf(if (vm.setupNeeded()) listOf(Route.HOME, Route.SETUP) else listOf(Route.HOME)) }
    // The settings category Settings should open with; reset to null on every
    // navigate-to-Settings so manual opens keep the default.
    val settingsStart = rememberSaveable { mutableStateOf<SettingsCategory?>(null) }
    val route = stack.value.last()
    // Navigating to HOME drops the whole stack, and navigating to the current route pushes
    // nothing, so the same route never appears twice in a row.
    val navigate: (Route) -> Unit = remember(route) {
        {
            if (it == Route.SETTINGS) settingsStart.value = null
            stack.value =
                if (it == Route.HOME) {
                    listOf(Route.HOME)
                } else if (it != route) {
                    stack.value + it
                } else {
                    stack.value
                }
        }
    }

    // Cold-launch on the head unit: the launcher sets settingsFromCar before first
    // composition, but the stack defaults to [HOME], so route straight to SETTINGS here.
    // Skipped when SETTINGS is already the current route.
    val fromCar by vm.settingsFromCar.collectAsStateWithLifecycle()
    val link by vm.link.collectAsStateWithLifecycle()
    LaunchedEffect(fromCar) { if (fromCar && route != Route.SETTINGS) navigate(Route.SETTINGS) }
    // Back pops one level; at Home it exits below the app instead.
    val back: () -> Unit =
        remember(route, vm) {
            {
                // From Settings opened from the car (settingsFromCar) while the link is
                // connected, Back returns to the projection. Other screens navigate normally.
                if (backReturnsToProjection(route, fromCar, live = link.stage == LinkStage.CONNECTED)) {
                    // Back still pops the stack after handing control to the projection, so
                    // Settings is gone when the user next returns to the app.
                    vm.returnToProjection()
                }
                // Clearing the flag on leaving Settings lets a later true value restart the
                // cold-launch effect, since that effect is keyed only on fromCar.
                if (route == Route.SETTINGS) vm.settingsFromCar.value = false
                // The stack never becomes empty; popping the last entry leaves [HOME].
                stack.value = if (stack.value.size > 1) stack.value.dropLast(1) else listOf(Route.HOME)
            }
        }
    // Opens Settings with the given category as its starting category.
    val openSettings: (SettingsCategory) -> Unit =
        remember(navigate, settingsStart) {
            {
                navigate(Route.SETTINGS)
                // This must run after navigate, which resets settingsStart to null; in the other
                // order the chosen category would be wiped straight away.
                settingsStart.value = it
            }
        }
    // Exactly one of the two handlers is enabled for any route.
    BackHandler(enabled = route != Route.HOME) { back() }
    // Hardware back at Home exits to the car home.
    BackHandler(enabled = route == Route.HOME) { onExitToCarHome() }

    val reduceMotion = LocalReduceMotion.current
    val density = LocalDensity.current
    // The slide distance is a fixed 48 dp in pixels, for example 96 px at a density of 2.0.
    val travel = with(density) { 48.dp.roundToPx() }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        // Every route change slides on the same horizontal axis: moving to a later route
        // (or away from HOME) brings the new screen in from the right and pushes the old one
        // left; going back does the reverse. Reduce Motion sets the duration to zero.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The direction comes from Route declaration order, so reordering the enum changes
            // which moves count as forward. The fade-out takes half the duration, 175 ms of the
            // 350.
            AnimatedContent(
                targetState = route,
                transitionSpec = {
                    val d = if (reduceMotion) 0 else 350
                    val forward = targetState.ordinal > initialState.ordinal || initialState == Route.HOME
                    val dir = if (forward) 1 else -1
                    (
                        slideInHorizontally(tween(d, easing = CarMotion.emphasizedDecelerate)) { dir * travel } +
                            fadeIn(tween(d))
                    )
                        .togetherWith(
                            slideOutHorizontally(tween(d, easing = CarMotion.emphasizedAccelerate)) { -dir * travel } +
                                fadeOut(tween(d / 2)),
                        )
                },
                label = "route",
            ) { screen ->
                when (screen) {
                    Route.HOME -> HomeScreen(vm, navigate)
                    Route.SETTINGS -> SettingsScreen(vm, back, navigate, settingsStart.value)
                    Route.DIAGNOSTICS -> DiagnosticsScreen(vm, back, openSettings)
                    Route.ABOUT -> AboutScreen(back)
                    Route.SETUP, Route.SETUP_PAIR ->
                        SetupScreen(
                            vm = vm,
                            start = if (screen == Route.SETUP_PAIR) SetupStep.PAIR else SetupStep.WELCOME,
                            onExit = { stack.value = listOf(Route.HOME) },
                        )
                }
            }
        }
    }
}
