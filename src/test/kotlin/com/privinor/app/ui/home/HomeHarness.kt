package com.privinor.app.ui.home

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.privinor.app.AppScreen
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.app.ui.HomeState
import com.privinor.app.ui.theme.CarLinkTheme
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.PairedPhone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

val pixel = PairedPhone("AA:BB:CC:00:00:01", "Pixel", PhoneKind.ANDROID, connected = false)
val iphone = PairedPhone("AA:BB:CC:00:00:02", "Mine", PhoneKind.IPHONE, connected = true)

/** A Home picture: [link] with the given phones, Bluetooth state and connected time. */
fun homeUi(
    link: LinkState = LinkState.Idle,
    phones: List<PairedPhone> = emptyList(),
    bluetooth: BluetoothAvailability = BluetoothAvailability.READY,
    connectedFor: Long? = null,
    prefs: ConnectionPrefs = ConnectionPrefs(false, false, false, false),
    permissionsNeeded: Boolean = false,
) = HomeUi(
    home = HomeState(link, phones, bluetooth, phones.firstOrNull { it.kind != PhoneKind.UNKNOWN }, connectedFor?.let { SystemClock.elapsedRealtime() - it }),
    connection = prefs,
    network = null,
    permissionsNeeded = permissionsNeeded,
)

/** The real HomeContent in the app theme, fed by [ui] and recording every HomeActions call. */
class HomeHarness(first: HomeUi) {
    val ui = mutableStateOf(first)
    val calls = mutableListOf<String>()
    val actions = Proxy.newProxyInstance(HomeActions::class.java.classLoader, arrayOf(HomeActions::class.java)) { self, m, args ->
        when (m.name) {
            "equals" -> self === args!![0]
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "HomeActions"
            else -> { calls += m.name + (args?.joinToString(",", "(", ")") { (it as? PairedPhone)?.name ?: it.toString() } ?: ""); null }
        }
    } as HomeActions
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).also { AppScreen.prepare(RuntimeEnvironment.getApplication()) }.setup().get().also {
        it.setContent { CarLinkTheme(UiProfile.HANDHELD, ThemeMode.DARK) { HomeContent(ui.value, actions) } }
        AppScreen.settle()
    }

    fun show(next: HomeUi) {
        ui.value = next
        AppScreen.settle()
    }
}
