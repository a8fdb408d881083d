/*
 * Runs the update flow against UpdateServer over HTTPS. Actualizari.ultima reads the manifest,
 * descarca fetches and checks the file, and instaleaza hands the file to the installer or opens
 * the permission screen. The default SSL socket factory and the manifest address are global, so
 * they are replaced before the calls and restored in finally. The last part changes the published
 * file after its manifest entry was read, so the download's check must reject it.
 */
package ro.evvarel.pos.update

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.evvarel.pos.stubs.UpdateServer

/** In-app update against the https update server replacement in stubs/update-server. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun findsDownloadsChecksAndHandsOverThenRefusesABadChecksum() = runBlocking {
        // The app's own package as aapt builds it stands in for the published APK.
        val publicat = File(context.cacheDir, "publicat.apk").apply { File("target/resources.ap_").copyTo(this) }
        val implicit = HttpsURLConnection.getDefaultSSLSocketFactory()
        UpdateServer(publicat, "2.1.05").use { s ->
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(s.clientSsl().socketFactory)
                Actualizari.adresaManifest = s.adresaManifest
                val v = Actualizari.ultima()
                // The manifest's version 2.1.05 becomes code 20105: 2·10000 + 1·100 + 5.
                assertEquals(20105L, v.cod)
                assertEquals(publicat.length(), v.marime)
                var progres = 0f
                // The callback keeps only the last progress value, which must reach 1 when the
                // download completes.
                val apk = Actualizari.descarca(context, v) { progres = it }
                assertArrayEquals(publicat.readBytes(), apk.readBytes())
                assertEquals(1f, progres)

                // Without the install permission the settings screen opens; with it, the installer.
                val aplicatie = shadowOf(context as android.app.Application)
                assertFalse(Actualizari.instaleaza(context, apk))
                // nextStartedActivity takes the next recorded intent, so each read matches the
                // instaleaza call just before it.
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, aplicatie.nextStartedActivity.action)
                shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
                assertTrue(Actualizari.instaleaza(context, apk))
                val instalator = aplicatie.nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, instalator.action)
                // ACTION_VIEW with the APK MIME type, and a Uri under this authority, is how the
                // system installer is reached.
                assertEquals("application/vnd.android.package-archive", instalator.type)
                assertEquals("ro.evvarel.pos.fisiere", instalator.data!!.authority)

                // The file changes after the manifest was published: the download is refused and removed.
                val alta = Actualizari.ultima()
                publicat.appendBytes(byteArrayOf(0))
                try {
                    Actualizari.descarca(context, alta) {}
                    fail("checksum accepted")
                } catch (e: IOException) {
                    assertEquals("Fișierul descărcat nu se potrivește cu cel publicat. Încearcă din nou.", e.message)
                }
                // The rejected download is deleted, leaving the actualizari cache folder empty.
                assertEquals(0, File(context.cacheDir, "actualizari").list()!!.size)
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(implicit)
                // Restoring the default address keeps later code from reaching this closed server.
                Actualizari.adresaManifest = Actualizari.MANIFEST_URL
            }
        }
    }
}
