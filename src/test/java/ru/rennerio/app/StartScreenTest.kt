/*
 * Checks the first screen of a new session: with one provider at a loopback port where no server
 * is expected and with no chats, the top bar, the greeting, the empty model chip and the send
 * button are shown.
 */
package ru.rennerio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun closeApp() = TestApp.endProcess()

    @Test fun firstScreenShowsTopBarChipHeroAndInput() {
        TestApp.reset(listOf(Provider(name = "Local", kind = ProviderKind.OPENAI, baseURL = "http://127.0.0.1:1/v1")))
        TestApp.launch()
        // onFirst because the Новый чат text may be on more than one node.
        compose.onAllNodesWithText("Новый чат").onFirst().assertIsDisplayed()
        compose.onNodeWithText("Чем могу помочь?").assertIsDisplayed()
        compose.onNodeWithText("Модель не выбрана").assertIsDisplayed()
        compose.onNodeWithContentDescription("Отправить").assertIsDisplayed()
    }
}
