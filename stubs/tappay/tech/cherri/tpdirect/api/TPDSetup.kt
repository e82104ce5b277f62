// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDSetup; written from this app's callers, not
// from the library.
package tech.cherri.tpdirect.api

import android.content.Context

enum class TPDServerType { Sandbox, Production }

/** The app's TapPay registration: this app registers none, so app ID 0 on the sandbox. */
class TPDSetup private constructor(val appID: Int, val serverType: TPDServerType) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): TPDSetup = TPDSetup(0, TPDServerType.Sandbox)
    }
}
