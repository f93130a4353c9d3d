/*
 * Tests the update check against an update.json written into files: a versionCode of 5 gives the
 * latest-version message, while 6 offers version 1.5 with its notes. Установить first sends the
 * user to the unknown-sources setting for the package; once installs are allowed, it opens the
 * downloaded APK through a content URI. A file that cannot be fetched gives a failed-download
 * message.
 */
package dev.ghost.tac.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ghost.tac.AppTest
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private fun release(versionCode: Int, file: String = "tac-1.5.apk") = File(files, "update.json")
        .writeText("""{"versionCode": $versionCode, "versionName": "1.5", "notes": "Шут ходит вдвое", "file": "$file"}""")

    @Test fun noNewerReleaseSaysSo() {
        release(5)
        launch()
        ui.onNodeWithText("Обновление").performClick()
        waitFor("У тебя последняя версия")
    }

    @Test fun newerReleaseDownloadsAndGoesToTheInstaller() {
        release(6)
        // The bytes follow a repeating pattern and are compared byte for byte with what the
        // installer's content URI yields.
        val apk = ByteArray(300_000) { it.toByte() }
        File(files, "tac-1.5.apk").writeBytes(apk)
        launch()
        waitFor("Доступна версия 1.5")
        waitFor("Шут ходит вдвое")
        val started = shadowOf(app as Application)

        ui.onNodeWithText("Установить").performClick()
        waitFor("Разреши TAC", substring = true)
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:dev.ghost.tac", settings.dataString)

        // Only after Robolectric's package manager allows package installs does Установить lead to
        // the installer intent instead of the settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ui.onNodeWithText("Установить").performClick()
        ui.waitForIdle()
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The installer must be granted read access to the content URI, which is checked as a bit
        // set in the intent's flags.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test fun failedDownloadIsReported() {
        // gone.apk is never written into files, so fetching it fails.
        release(6, file = "gone.apk")
        launch()
        waitFor("Доступна версия 1.5")
        ui.onNodeWithText("Установить").performClick()
        waitFor("Не удалось скачать", substring = true)
    }
}
