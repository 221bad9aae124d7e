/*
 * With the shared server reset and no stored session, MainActivity, launched by the compose rule,
 * must show the sign-in title, the Apple button and a third sign-in option.
 */
package net.ralmevan.atomgrader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Field initialisers run before the rule launches the activity, so the reset precedes startup.
     */
    private val server = TestAccounts.server()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSignInWithoutStoredSession() {
        val activity = compose.activity
        compose.onNodeWithText(activity.getString(R.string.atom_sign_in)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.atom_apple_fixed)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.ui_0ffab88146ca)).assertIsDisplayed()
    }
}
