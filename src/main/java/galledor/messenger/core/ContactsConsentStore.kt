/*
 * Persists the user's answer about uploading contacts in private SharedPreferences. Consent is a
 * JSON object with a version and a timestamp, and refusal is a timestamp stored under a separate
 * key. `agree` and `decline` each clear the other key in the same commit, so normally only one key
 * is set. `state` checks consent first, then refusal.
 */
package galledor.messenger.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import galledor.messenger.ui.ContactsConsent

/**
 * Хранит отметку согласия на загрузку контактов (с версией VERSION) и
 * отдельную отметку отказа в SharedPreferences.
 */
class ContactsConsentStore(ctx: Context) {
  private val prefs: SharedPreferences =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Отмечено ли согласие текущей версии VERSION. */
  fun agreed(): Boolean {
    val raw = prefs.getString(KEY_CONSENT, null) ?: return false
    return try {
      // Valid JSON without `v`, or with an older version, counts as no consent. This lets a
      // `VERSION` bump invalidate past consents.
      JSONObject(raw).optInt("v", 0) == VERSION
    } catch (e: JSONException) {
      CoreLog.e("CONTACTS", "отметка согласия не читается (${e.message}) — считаю, что согласия нет")
      false
    }
  }

  /** Был ли отказ («не сейчас»). */
  fun declined(): Boolean = prefs.contains(KEY_DECLINED)

  /** Сводное состояние согласия. */
  fun state(): ContactsConsent = when {
    // If both keys were somehow present, consent takes precedence.
    agreed() -> ContactsConsent.AGREED
    declined() -> ContactsConsent.DECLINED
    else -> ContactsConsent.UNKNOWN
  }

  /** Записывает согласие с версией и временем, снимая отказ. */
  fun agree(now: Long = System.currentTimeMillis()) {
    write(
      prefs.edit()
        .putString(KEY_CONSENT, JSONObject().put("v", VERSION).put("at", now).toString())
        .remove(KEY_DECLINED),
      "согласие",
    )
  }

  /** Записывает время отказа, снимая согласие. */
  fun decline(now: Long = System.currentTimeMillis()) {
    write(prefs.edit().putLong(KEY_DECLINED, now).remove(KEY_CONSENT), "отказ")
  }

  /** Стирает обе отметки. */
  fun wipe() {
    write(prefs.edit().remove(KEY_CONSENT).remove(KEY_DECLINED), "стирание")
  }

  private fun write(e: SharedPreferences.Editor, what: String) {
    // The write is synchronous through `commit`. A failure is only logged, not thrown, so callers
    // cannot tell that it failed.
    if (!e.commit()) {
      CoreLog.e("CONTACTS", "отметка ($what) не записана на диск")
    }
  }

  companion object {
    /** Версия согласия на загрузку контактов. */
    const val VERSION = 1
    const val PREFS = "core.contacts"
    const val KEY_CONSENT = "contacts_upload_consent"
    const val KEY_DECLINED = "contacts_upload_declined_at"

    /** Стирает отметки согласия и отказа. */
    fun wipe(ctx: Context) = ContactsConsentStore(ctx).wipe()
  }
}
