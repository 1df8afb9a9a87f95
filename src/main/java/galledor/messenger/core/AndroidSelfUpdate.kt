/*
 * Builds the app's self-updater from Android services, or returns null when the app's external
 * files area is unavailable. The resulting ApkSelfUpdate reads its manifest through a blocking
 * HTTP GET on the IO dispatcher and uses the Android adapters for downloads and installs. Its
 * foreground, roaming and cleartext checks are lambdas that are evaluated on each call, not once
 * here.
 */
package galledor.messenger.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.security.NetworkSecurityPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

fun createSelfUpdater(
    ctx: Context,
    scope: CoroutineScope,
    foreground: () -> Boolean,
): SelfUpdater? {
    // This runs before the directory check, so the notice channel name is refreshed even when null
    // is returned.
    SelfUpdateNotice.refreshChannelName(ctx)
    // Обновления лежат во внешней папке приложения; без неё самообновления нет.
    val dir = ctx.getExternalFilesDir("updates") ?: run {
        CoreLog.e("UPDATE", "внешняя папка приложения недоступна — самообновления нет, «Обновить» откроет ссылку")
        return null
    }
    // The policy is taken once here; the cleartext lambda below asks it about each host it is
    // given.
    val policy = NetworkSecurityPolicy.getInstance()
    return ApkSelfUpdate(
        ownVersionCode = 45L,
        dir = dir,
        prefs = ctx.getSharedPreferences("core.selfupdate", Context.MODE_PRIVATE),
        source = object : ManifestSource {
            override suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
                // Any status other than 200 becomes a ServerError named after the code, so 404
                // gives "http_404". The use block closes the response on both paths.
                Net.api.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (resp.code != 200) throw ServerError("http_${resp.code}")
                    resp.body.string()
                }
            }
        },
        downloads = AndroidApkDownloads(ctx),
        installer = AndroidApkInstaller(ctx),
        foreground = foreground,
        // true, когда у активной сети нет NOT_ROAMING (роуминг); без данных о сети — false.
        roaming = {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            cm?.getNetworkCapabilities(cm.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) == false
        },
        plainHttpOk = { policy.isCleartextTrafficPermitted(it) },
        scope = scope,
        onShown = { SelfUpdateNotice.cancel(ctx) },
    )
}
