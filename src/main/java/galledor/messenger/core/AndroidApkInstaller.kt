/*
 * Installs an APK update of this app through a PackageInstaller session. canInstall and
 * openPermissionSettings cover the user's permission to install packages. install creates a
 * session and streams the file into it while hashing it. It commits only if the hash equals the
 * expected value, and the outcome arrives later as a broadcast to SelfUpdateResultReceiver.
 * showConfirm launches a confirmation Intent passed in by the caller. Any failure after the
 * session is created abandons the session before the error is rethrown, so no staged session is
 * left behind.
 */
package galledor.messenger.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import galledor.messenger.SelfUpdateResultReceiver
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidApkInstaller(private val ctx: Context) : ApkInstaller {

    /**
     * Stays false until the user allows this app to install packages.
     */
    override fun canInstall(): Boolean = ctx.packageManager.canRequestPackageInstalls()

    override fun openPermissionSettings() {
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity, and the package:
        // URI opens the settings page of this app only.
        ctx.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * This changes the passed intent in place by adding NEW_TASK, for the same reason as above.
     */
    override fun showConfirm(intent: Intent) {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Runs on Dispatchers.IO because writing and hashing block. sha256 must be 64 lowercase hex
     * characters, because the check below is exact string equality.
     */
    override suspend fun install(file: File, sha256: String) = withContext(Dispatchers.IO) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            // The system fails the install if the staged APK's package name differs from this one.
            setAppPackageName(ctx.packageName)
            // The size hint lets the system check free space before any data is written.
            setSize(file.length())
            // На Android 12+ просим обновляться без подтверждения пользователя, если система это позволяет.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        // A created session stays registered until it is committed or abandoned, which is why both
        // failure paths abandon it.
        val sessionId = installer.createSession(params)
        val opened = try {
            installer.openSession(sessionId)
        } catch (e: Exception) {
            // Сессия создана, но не открылась — бросаем её, чтобы она не осталась в системе.
            try {
                installer.abandonSession(sessionId)
            } catch (abandonFailed: Exception) {
                CoreLog.e(
                    "UPDATE",
                    "сессия установщика $sessionId не брошена: " +
                        "${abandonFailed.javaClass.simpleName} ${abandonFailed.message}",
                )
            }
            // The original open error is rethrown, and a failed abandon is only logged.
            throw e
        }
        // use closes the session handle afterwards. Closing does not cancel a commit already
        // issued.
        opened.use { session ->
            try {
                // Стримим APK в сессию и одновременно считаем SHA-256.
                val digest = MessageDigest.getInstance("SHA-256")
                // The whole file is written as one entry, starting at offset 0 with the declared
                // length.
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    FileInputStream(file).use { input ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // The hash covers exactly the bytes the installer receives, so a file
                            // changed after an earlier check is caught.
                            digest.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                    }
                    // fsync flushes the staged data to storage before commit.
                    session.fsync(out)
                }
                // Each byte becomes two lowercase hex digits: byte 10 gives "0a" and byte -1 gives
                // "ff", so 32 bytes give 64 characters.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (actual != sha256) throw UpdateManifestError(
                    "SHA-256 при передаче установщику другой — файл изменился после сверки",
                )
                // On S+ the PendingIntent must be mutable so the installer can add its status
                // extras. UPDATE_CURRENT with request code 0 means repeated installs reuse one
                // PendingIntent with refreshed contents.
                val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
                val pi = PendingIntent.getBroadcast(
                    ctx,
                    0,
                    Intent(ctx, SelfUpdateResultReceiver::class.java)
                        .setPackage(ctx.packageName),
                    flags,
                )
                // Результат установки придёт в SelfUpdateResultReceiver.
                session.commit(pi.intentSender)
            } catch (t: Throwable) {
                // Любой сбой, включая commit, — бросаем сессию, чтобы она не висела в системе.
                try {
                    // Abandoning discards the staged APK.
                    session.abandon()
                } catch (e: Exception) {
                    CoreLog.e(
                        "UPDATE",
                        "сессия установщика не брошена: " +
                            "${e.javaClass.simpleName} ${e.message}",
                    )
                }
                throw t
            }
        }
    }
}
