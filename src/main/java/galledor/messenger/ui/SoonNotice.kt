/*
 * One shared, observable notice text; show replaces it, and nothing here resets it.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.MutableStateFlow

// текст уведомления «скоро будет»; null — уведомление не показано.
object SoonNotice {
    val text = MutableStateFlow<String?>(null)

    fun show(t: String) { text.value = t }
}
