/*
 * Builds the dev-only diagnostic pair, a connection-measurement runner and a diagnostic-call
 * runner, wired to the call, media and chat cores. Both runners read live state through lambdas,
 * so each check sees current values rather than a snapshot. Coroutines on the given scope keep
 * them in step: developer-id and support-state changes notify the call runner, and call updates
 * during an active call start a measurement. It also installs developer-id and network providers
 * on call and media.
 */
package galledor.messenger.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Сборка диагностических портов (замер соединения + диагностический звонок).
 *  create: null = не dev. */
class DiagPorts(val connTest: ConnTestRunner, val diagCall: DiagCallRunner) {
    companion object {
        fun create(
            ctx: Context,
            scope: CoroutineScope,
            call: CoreCall,
            media: WebRtcMedia,
            chat: CoreChat,
            connected: () -> Boolean,
            myId: () -> String?,
        ): DiagPorts? {
        if (!DevBuild.enabled()) return null // release: ничего диагностического
        // One factory is shared: every verify loop takes its peer connection from get(), and
        // the end of each run releases it.
        val connTestPc = ConnTestFactory(ctx)
        val connTest = ConnTestRunner(
            scope = scope,
            iceServers = { call.helloIceServers },
            makeLoop = { spec, note -> ConnTestLoop(connTestPc.get(), spec, note) },
            net = { SystemNet.net(ctx) },
            vpn = { SystemNet.vpn(ctx) },
            callActive = { call.callActive },
            connected = connected,
            afterRun = { connTestPc.release() },
        )
        // target -> developerUserId|null или стаб; вычисляется заново при каждом запросе.
        val diagTarget = {
            DiagCallTarget.of(chat.developerUserId.value, chat.supportNow?.isDeveloper == true)
        }
        val diagCall = DiagCallRunner(
            scope = scope,
            target = diagTarget,
            connTestRunning = { connTest.running },
            callActive = { call.callActive },
            isConnected = connected,
            makeEnv = { target ->
                DiagCallLiveEnv(scope, call, media, target, myId, ctx)
            },
        )
        scope.launch {
            chat.developerUserId.collect { diagCall.targetChanged() }
        }
        scope.launch {
            chat.supportState.collect { diagCall.targetChanged() }
        }
        // На каждое обновление звонка: если звонок активен — стартуем замер.
        scope.launch {
            // This runs on every update, not only when a call begins, so callStarted can be
            // invoked repeatedly during one call.
            call.updates.collect {
                if (call.callActive) connTest.callStarted()
            }
        }
        call.developerUserId = { chat.developerUserId.value }
        media.diagNet = { SystemNet.net(ctx) }
            return DiagPorts(connTest, diagCall)
        }
    }

}
