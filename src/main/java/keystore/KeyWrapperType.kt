package keystore

import android.content.Context
import android.os.Build

// Cipher transformation used to wrap keys, and the lowest API level that supports it.
enum class KeyWrapperType (val value: String, val minVersionCode: Int) {
    TargetMinSDK23("RSA_ECB_OAEPwithSHA_256andMGF1Padding", Build.VERSION_CODES.M),
    ;
    fun createWrapper(context: Context): KeyWrapper {
        // Used as an expression, this when must cover every constant, so new constants need a
        // wrapper here.
        return when (this) {
            TargetMinSDK23 -> AndroidKeyWrapper(context)
        }
    }
}
