package uz.myid.android.sdk

import android.widget.TextView
import example.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.presentation.auth.MyIdAuth

@RunWith(RobolectricTestRunner::class)
class AuthFormTest {

    @Test
    fun authConfigWithoutDocumentDataOpensTheForm() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val intent = MyIdClient().createIntent(host, MyIdConfig.builder("client").build())
        assertEquals(MyIdAuth::class.java.name, intent.component?.className)

        val form = Robolectric.buildActivity(MyIdAuth::class.java, intent).setup().get()
        val texts = mutableListOf<String>()
        fun collect(view: android.view.View) {
            if (view is TextView) texts += view.text.toString()
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(form.window.decorView)
        for (id in listOf(R.string.myid_title_authorization, R.string.myid_hint_serial_number, R.string.myid_hint_date_of_birth)) {
            assertTrue(texts.toString(), form.getString(id) in texts)
        }
    }
}
