/*
 * Supplies an AccountPort that always reports signed out and never asks for an update. Each
 * sign-in step calls notYet with its label and "A1", then throws AuthError.ServiceUnavailable.
 * signOut and wipeAll only call notYet and do not throw.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import galledor.messenger.ui.AccountPort
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.AuthState
import galledor.messenger.ui.UpdateInfo

/** AccountPort: входа нет — шаги входа отвечают «сервис недоступен». */
internal class NotYetAccount : AccountPort {
    /**
     * flowOf emits SignedOut once and completes, so collectors never see any other state.
     */
    override val state: Flow<AuthState> = flowOf(AuthState.SignedOut)
    override val developerPhoneE164: String? = null
    override suspend fun requestCode(phone: String) {
        notYet("вход: запрос кода", "A1")
        throw AuthError.ServiceUnavailable
    }

    override suspend fun confirm(code: String) {
        notYet("вход: код", "A1")
        throw AuthError.ServiceUnavailable
    }

    override suspend fun setName(name: String) {
        notYet("вход: имя", "A1")
        throw AuthError.ServiceUnavailable
    }

    override suspend fun signOut() = notYet("выход", "A1")

    override suspend fun signIn(inviteToken: String) {
        notYet("вход по приглашению", "A1")
        throw AuthError.ServiceUnavailable
    }

    override suspend fun wipeAll() = notYet("стереть всё", "A1")

    override val updateRequired: Flow<UpdateInfo?> = flowOf(null)
}
