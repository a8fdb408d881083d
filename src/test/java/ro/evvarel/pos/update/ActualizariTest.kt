package ro.evvarel.pos.update

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActualizariTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun versionCodesComeFromThreeNumbers() {
        assertEquals(10203L, Actualizari.codDin("1.2.03"))
        assertEquals(20000L, Actualizari.codDin(" 2.0.0 "))
        assertNull(Actualizari.codDin("1.2"))
        assertNull(Actualizari.codDin("1.2.3.4"))
        assertNull(Actualizari.codDin("1.x.3"))
    }

    @Test fun installerGetsTheFileThroughTheProviderOnlyWhenAllowed() {
        val apk = File(context.cacheDir, "actualizari/nou.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())

        assertFalse(Actualizari.instaleaza(context, apk))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Actualizari.instaleaza(context, apk))
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://ro.evvarel.pos.fisiere/actualizari/nou.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }
}
