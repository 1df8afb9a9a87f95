/*
 * Lazily initializes the WebRTC library and builds one PeerConnectionFactory from the application
 * context. It caches the factory in a field until release disposes it and clears the cache.
 */
package galledor.messenger.core

import android.content.Context
import org.webrtc.PeerConnectionFactory

/**
 * Создаёт `PeerConnectionFactory` для conn-теста при первом запросе и переиспользует её,
 * пока не будет вызван [release].
 */
internal class ConnTestFactory(private val ctx: Context) {
    private var factory: PeerConnectionFactory? = null

    fun get(): PeerConnectionFactory {
        factory?.let { return it }
        val options = PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
            .createInitializationOptions()
        // Initialization runs again on the first get after every release, because release clears
        // the cached factory.
        PeerConnectionFactory.initialize(options)
        val created = PeerConnectionFactory.builder().createPeerConnectionFactory()
        factory = created
        return created
    }

    fun release() {
        factory?.dispose()
        factory = null
    }
}
