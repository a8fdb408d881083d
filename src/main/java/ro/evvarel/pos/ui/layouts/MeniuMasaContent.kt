/*
 * Fills a table-screen dropdown menu with a reports entry, a logout entry, a divider and a
 * settings entry. The logout entry appears only while state.operator is non-null. Every entry
 * first closes the menu by setting meniu to false and then acts. The reports entry either raises
 * cereParola, when config.masterLockat is true and reports are not yet unlocked, or sets rapoarte.
 * Each click lambda is remembered and rebuilt only when its checked input changes: config for
 * reports, actions for the others.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.ui.PosActions

/**
 * The four MutableState flags are only touched inside click lambdas: meniu, cereParola and
 * rapoarte are written, and rapoarteDeblocate is read. None of them is read while composing.
 */
internal class MeniuMasaContent(
    private val config: PosConfig,
    private val state: PosUiState,
    private val actions: PosActions,
    private val meniu: MutableState<Boolean>,
    private val rapoarteDeblocate: MutableState<Boolean>,
    private val cereParola: MutableState<Boolean>,
    private val rapoarte: MutableState<Boolean>,
) : (Composer, Int) -> Unit
{
    public override fun invoke(composer: Composer, changed: Int) {
      // The menu body runs unless the low two bits of changed equal 2 and the composer can skip.
      // In that case the else branch skips the whole group.
      if ((changed and 3) != 2 || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
            1091190223,
            changed,
            -1,
            ("ro.evvarel.pos.ui.layouts.AlegereMasa.<anonymous>.<anonymous> " +
                "(TelefonMeseLayout.kt:166)"),
          )
        }
        val rapoarteText: (Composer, Int) -> Unit =
            `ComposableSingletons$TelefonMeseLayoutKt`.INSTANCE.`getLambda_1$app_release`()
        composer.startReplaceGroup(-1899267086)
        // Only the config instance is compared. The lambda's other captures (meniu,
        // rapoarteDeblocate, cereParola, rapoarte) do not trigger a rebuild.
        val invalid: Boolean = composer.changedInstance(config)
        var onRapoarte: Any? = composer.rememberedValue()
        if (invalid || onRapoarte === Composer.Companion.Empty) {
            // A locked master asks for the password before the reports are unlocked
            val value: () -> Unit = {
                meniu.value = false
                if (config.masterLockat && !rapoarteDeblocate.value) {
                    // For example, masterLockat true with rapoarteDeblocate false asks for the
                    // password. If masterLockat is false or rapoarteDeblocate is true, the reports
                    // open directly.
                    cereParola.value = true
                }
                else {
                    rapoarte.value = true
                }
            }
            onRapoarte = value
            composer.updateRememberedValue(value)
        }
        composer.endReplaceGroup()
        DropdownMenuItem(
          text = rapoarteText,
          onClick = onRapoarte as () -> Unit,
          modifier = null,
          leadingIcon = `ComposableSingletons$TelefonMeseLayoutKt`.INSTANCE.`getLambda_2$app_release`(),
          trailingIcon = null,
          enabled = false,
          colors = null,
          contentPadding = null,
          interactionSource = null,
          composer = composer,
          changed = 3078,
          mask1 = 500,
        )
        // This group is opened and closed even when state.operator is null, so the start and end
        // calls stay paired on both branches.
        composer.startReplaceGroup(-1899260959)
        if (state.operator != null) {
          val logoutText: (Composer, Int) -> Unit =
              `ComposableSingletons$TelefonMeseLayoutKt`.INSTANCE.`getLambda_3$app_release`()
          composer.startReplaceGroup(-1899253800)
          // The stored lambda reads actions.onLogout when clicked rather than during composition,
          // so it uses whatever handler the captured actions holds at that moment.
          val invalidLogout: Boolean = composer.changed(actions)
          var onLogout: Any? = composer.rememberedValue()
          if (invalidLogout || onLogout === Composer.Companion.Empty) {
              val value: () -> Unit = {
                  meniu.value = false
                  actions.onLogout
                  .invoke()
              }
              onLogout = value
              composer.updateRememberedValue(value)
          }
          composer.endReplaceGroup()
          DropdownMenuItem(
            text = logoutText,
            onClick = onLogout as () -> Unit,
            modifier = null,
            leadingIcon = `ComposableSingletons$TelefonMeseLayoutKt`.INSTANCE.`getLambda_4$app_release`(),
            trailingIcon = null,
            enabled = false,
            colors = null,
            contentPadding = null,
            interactionSource = null,
            composer = composer,
            changed = 3078,
            mask1 = 500,
          )
        }
        composer.endReplaceGroup()
        HorizontalDivider(modifier = null, thickness = 0.0.dp, color = Color(0L), composer = composer, changed = 0, mask1 = 7)
        val setariText: (Composer, Int) -> Unit =
            `ComposableSingletons$TelefonMeseLayoutKt`.INSTANCE.`getLambda_5$app_release`()
        composer.startReplaceGroup(-1899245094)
        // This follows the same rule as logout: the callback is rebuilt only when actions changes,
        // and onSettings is read at click time.
        val invalidSetari: Boolean = composer.changed(actions)
        var onSetari: Any? = composer.rememberedValue()
        if (invalidSetari || onSetari === Composer.Companion.Empty) {
            val value: () -> Unit = {
                meniu.value = false
                actions.onSettings
                .invoke()
            }
            onSetari = value
            composer.updateRememberedValue(value)
        }
        composer.endReplaceGroup()
        DropdownMenuItem(
          text = setariText,
          onClick = onSetari as () -> Unit,
          modifier = null,
          leadingIcon = `ComposableSingletons$TelefonMeseLayoutKt`.INSTANCE.`getLambda_6$app_release`(),
          trailingIcon = null,
          enabled = false,
          colors = null,
          contentPadding = null,
          interactionSource = null,
          composer = composer,
          changed = 3078,
          mask1 = 500,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // The group is skipped without re-emitting any entry, so the remembered lambdas from the
        // last composition stay in place.
        composer.skipToGroupEnd()
      }
    }
}
