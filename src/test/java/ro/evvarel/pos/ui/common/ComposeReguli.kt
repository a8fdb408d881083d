package ro.evvarel.pos.ui.common

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() pornește o ComponentActivity, pe care manifestul aplicației nu o declară:
 * o înregistrează în PackageManager-ul Robolectric înainte de regula Compose.
 */
fun reguliCompose(compose: ComposeContentTestRule = createComposeRule()): Pair<RuleChain, ComposeContentTestRule> =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose) to compose
