package com.privinor.app.entry

import android.content.Context
import android.content.Intent
import com.privinor.app.ui.HomeActivity
import com.privinor.core.connection.CarLinkHost
import com.privinor.core.core.PhoneKind

/**
 * The app side of the core's [CarLinkHost]: brings Home to the front, handing it the phone
 * to connect when the core names one (HomeActivity consumes the auto-phone extras).
 */
object HomeLauncher : CarLinkHost {
    override fun openHome(context: Context, reason: CarLinkHost.OpenReason, address: String?, kind: PhoneKind?, name: String?) {
        val intent = HomeActivity.intent(context)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The extras only travel as a set: HomeActivity needs both kind and address to hand off.
        if (address != null && kind != null) {
            intent.putExtra(HomeActivity.EXTRA_AUTO_PHONE_KIND, kind.name)
                .putExtra(HomeActivity.EXTRA_AUTO_PHONE_ADDRESS, address)
                .putExtra(HomeActivity.EXTRA_AUTO_PHONE_NAME, name)
        }
        context.startActivity(intent)
    }
}
