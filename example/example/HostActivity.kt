/*
 * A sample host screen for the SDK. onCreate builds a button and an output text view and wires the
 * button to start, which turns a config into the SDK's intent and launches it. The launcher comes
 * from takeUserResult with this activity as the result listener, so onSuccess, onError and
 * onUserExited each report back by overwriting the output text.
 */
package example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import android.content.Intent
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.MyIdResultListener
import uz.myid.android.sdk.capture.takeUserResult

/** A host app's part: it builds a config, starts the SDK and shows what its listener got. */
class HostActivity : AppCompatActivity(), MyIdResultListener {

    private lateinit var launcher: ActivityResultLauncher<Intent>
    lateinit var output: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned in onCreate before the button exists, so any click that reaches start finds the
        // launcher set; the activity passes itself as the listener.
        launcher = takeUserResult(this)
        output = TextView(this)
        val start = Button(this).apply {
            text = "Start"
            // A new config is built on every click: photo capture on, with the fixed client id.
            setOnClickListener { start(MyIdConfig.builder("client-id").withPhoto(true).build()) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(start)
            addView(output)
        })
    }

    /**
     * Calling this before onCreate has run hits the unset lateinit launcher and throws.
     */
    fun start(config: MyIdConfig) = launcher.launch(MyIdClient().createIntent(this, config))

    override fun onSuccess(result: MyIdResult) {
        // The photo part only reports whether a bitmap came back, not its content.
        output.text = "code=${result.code} comparison=${result.comparison} photo=${result.bitmap != null}"
    }

    override fun onError(e: MyIdException) {
        output.text = "error ${e.code}: ${e.message}"
    }

    override fun onUserExited() {
        output.text = "exited"
    }
}
