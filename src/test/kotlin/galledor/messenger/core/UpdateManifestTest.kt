/*
 * Checks that UpdateManifest.parse turns a manifest's JSON text into an UpdateManifest and throws
 * UpdateManifestError for unparseable text, a missing field, a wrong type, a zero count, a
 * malformed hash or a non-http scheme. A plain http URL passes only when the plainHttpOk predicate
 * accepts its host. Each case starts from one valid manifest and changes a single field, so a
 * refusal can only come from that field.
 */
package galledor.messenger.core

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManifestTest {

    /**
     * 64 uppercase hex characters, the length a SHA-256 digest has in hex.
     */
    private val sha = "AB".repeat(32)

    /**
     * The lambda runs on the valid object before it is serialised, so it can replace or remove any
     * one field.
     */
    private fun manifest(change: JSONObject.() -> Unit = {}) = JSONObject()
        .put("versionCode", 46).put("versionName", "0.8.29").put("url", "https://updates.example/galledor-46.apk")
        .put("sha256", sha).put("size_bytes", 21_400_000L).apply(change).toString()

    /**
     * By default the predicate refuses every host, so a plain http URL fails unless a test passes
     * its own predicate.
     */
    private fun rejected(text: String, plainHttpOk: (String) -> Boolean = { false }) {
        assertThrows(UpdateManifestError::class.java) { UpdateManifest.parse(text, plainHttpOk) }
    }

    @Test
    fun everyFieldIsCheckedAndTheHashIsKeptInTheFormOfSha256Of() {
        val m = UpdateManifest.parse(manifest())
        // The expected hash is the lowercase form of sha, so parse keeps the hash lowercased.
        assertEquals(UpdateManifest(46, "0.8.29", "https://updates.example/galledor-46.apk", "ab".repeat(32), 21_400_000), m)

        rejected("not json")
        rejected(manifest { remove("versionName") })
        // The number as a string is refused, so parse does not coerce types.
        rejected(manifest { put("versionCode", "46") })
        rejected(manifest { put("versionCode", 0) })
        rejected(manifest { put("size_bytes", 0) })
        // 63 characters, one short of a full hash.
        rejected(manifest { put("sha256", sha.drop(1)) })
        // The right length but not hex.
        rejected(manifest { put("sha256", "g".repeat(64)) })
        rejected(manifest { put("url", "ftp://updates.example/a.apk") })
    }

    @Test
    fun plainHttpOnlyForAHostThePolicyAllows() {
        val local = manifest { put("url", "http://127.0.0.1:8080/updates/galledor-46.apk") }
        rejected(local)
        // The predicate is asked about the URL's own host, so allowing a different host does not
        // help.
        rejected(local) { it == "updates.example" }
        assertEquals("http://127.0.0.1:8080/updates/galledor-46.apk", UpdateManifest.parse(local) { it == "127.0.0.1" }.url)
    }
}
