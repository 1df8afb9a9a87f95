/*
 * Keeps the pass of the signed-in account, its user id and token, in private preferences, so the
 * session survives restarts. save commits synchronously and reports whether the write took; clear
 * removes both values.
 */
package galledor.messenger.core

import android.content.Context

/** Пропуск входа: кто вошёл и с каким токеном. */
object PassStore {
    data class Pass(val userId: String, val token: String)

    private const val PREFS = "core.pass"

    fun load(ctx: Context): Pass? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val userId = p.getString("userId", null) ?: return null
        val token = p.getString("token", null) ?: return null
        return Pass(userId, token)
    }

    fun save(ctx: Context, pass: Pass): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("userId", pass.userId)
            .putString("token", pass.token)
            .commit()

    fun clear(ctx: Context) {
        if (!ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit())
            CoreLog.e("AUTH", "пропуск входа не удалён с телефона")
    }
}
