/*
 * Checks under Robolectric that showLoadingExt builds its MaterialDialog on the activity it is
 * called on, after an earlier dialog was cancelled or its activity was destroyed while it showed;
 * shownLoading reads back the newest dialog through ShadowDialog and asserts it is showing.
 */
package com.galvilio.fitupdate.base

import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.galvilio.fitupdate.R
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LoadingDialogExtTest {

    /**
     * The theme is set before setup() so it is in place when onCreate runs.
     */
    private fun screen() = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup()

    private fun shownLoading() = (ShadowDialog.getLatestDialog() as MaterialDialog).also { assertTrue(it.isShowing) }

    @Test
    fun aLoadingDialogClosedByBackOrByItsScreenEndingIsBuiltAnewForTheNextScreen() {
        val first = screen()
        first.get().showLoadingExt("loading...")
        // Back closes it, as a cancelable dialog does; then the screen ends.
        shownLoading().cancel()
        // Idling runs the messages that cancel posted, before the activity ends.
        shadowOf(Looper.getMainLooper()).idle()
        first.destroy()

        val second = screen()
        second.get().showLoadingExt("loading...")
        // assertSame demands this exact activity, so a dialog kept from an earlier screen fails
        // here.
        assertSame(second.get(), shownLoading().windowContext)
        // The screen ends while it shows.
        second.destroy()
        shadowOf(Looper.getMainLooper()).idle()

        val third = screen()
        third.get().showLoadingExt("loading...")
        assertSame(third.get(), shownLoading().windowContext)
        third.get().dismissLoadingExt()
        third.destroy()
    }
}
