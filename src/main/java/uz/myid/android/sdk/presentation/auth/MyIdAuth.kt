/*
 * An activity that asks for a document number and a date of birth, checks them, stores them in
 * SdkState and then opens face detection. The passport field's end icon offers a second path: a
 * document-type dialog whose choice sets SdkState.isPassport and opens document detection. Both
 * detection screens are started through detectionLauncher, so they return to this activity in the
 * same way. Only result codes 100, 102, 20 and 103 are passed on to the caller, and each of them
 * closes this screen. Every other result leaves the form open so the user can try again.
 */
package uz.myid.android.sdk.presentation.auth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import app.capture.LocalizedActivity
import app.core.DateValidator
import app.core.DocumentValidator
import app.core.InsetsAnimationCallback
import app.core.InsetsAnimationListener
import app.core.LayoutParamsFactory
import ui.doctype.DocTypeDialogFragment
import app.ui2.createStyledTextView
import app.ui2.dpToPx
import app.ui2.initSentry
import app.ui2.loadScaleAnimator
import app.ui2.setBlackSystemBars
import app.ui2.setDebouncedClickListener
import app.ui2.setFontResource
import app.ui2.show
import app.ui2.registerActivityResultLauncher
import authInput.DateMaskHandler
import authInput.PinflTextFormatter
import sdk.settings.SdkState
import app.ui.ColorPalette
import app.ui.InputField
import app.ui.MyIdButton
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.MyIdDocumentDetection
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import uz.myid.android.sdk.presentation.designsystem.PoweredByView

/**
 * Implements DocTypeListener so that DocTypeDialogFragment can call back into this activity when
 * the user picks a document type.
 */
internal class MyIdAuth : LocalizedActivity(), DocTypeDialogFragment.DocTypeListener {

    /**
     * Built lazily on first access, which happens in onCreate when scrollContent adds it. The
     * three trailing numbers are passed to LayoutParamsFactory as they stand.
     */
    val inputPassport: InputField by lazy {
        InputField(this).apply {
            layoutParams =
                LayoutParamsFactory.createLinearLayoutParams(context, MATCH_PARENT, WRAP_CONTENT, 24, 24, 24)
        }
    }

    val inputDate: InputField by lazy {
        InputField(this).apply {
            layoutParams =
                LayoutParamsFactory.createLinearLayoutParams(context, MATCH_PARENT, WRAP_CONTENT, 24, 16, 24)
        }
    }

    /**
     * The onResume override, the end-icon listener and the insets callback all use this view. Each
     * of them runs only after onCreate has already created it through addView.
     */
    val poweredByView: PoweredByView by lazy {
        PoweredByView(this).apply {
            layoutParams =
                LayoutParamsFactory.createLinearLayoutParams(context, MATCH_PARENT, WRAP_CONTENT)
        }
    }

    /**
     * The continue button validates these two values and then copies them into SdkState.
     */
    var passportSerial = ""
    var dateOfBirth = ""

    // Passes the final result of the detection screens back to the caller
    val detectionLauncher = registerActivityResultLauncher {
        // Codes outside this list, including a plain cancel, match no branch. The activity then
        // stays open and passes nothing to its caller.
        when (resultCode) {
            100,
            102,
            20,
            103 -> {
                setResult(resultCode, data)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootLayout = LinearLayout(this).apply {
            layoutParams =
                ViewGroup.LayoutParams(
                    LayoutParamsFactory.toPixels(this@MyIdAuth, MATCH_PARENT),
                    LayoutParamsFactory.toPixels(this@MyIdAuth, MATCH_PARENT)
                )
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ColorPalette.WHITE)
        }

        // A weight of 1 with a height of 0 makes the scroll view fill whatever space is left after
        // poweredByView. This keeps the footer pinned to the bottom while the form scrolls.
        val nestedScrollView = NestedScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LayoutParamsFactory.toPixels(this@MyIdAuth, MATCH_PARENT),
                LayoutParamsFactory.toPixels(this@MyIdAuth, 0),
                1.0f
            ).apply {
                setMargins(
                    this@MyIdAuth.dpToPx(0),
                    this@MyIdAuth.dpToPx(0),
                    this@MyIdAuth.dpToPx(0),
                    this@MyIdAuth.dpToPx(0)
                )
            }
        }

        val scrollContent = LinearLayout(this).apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(this@MyIdAuth, MATCH_PARENT, MATCH_PARENT)
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL

            // The back button finishes without calling setResult, so the caller gets Android's
            // default canceled result.
            val backButton = ImageButton(context).apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(this@MyIdAuth, 56, 56).apply {
                    gravity = Gravity.START
                }
                stateListAnimator = context.loadScaleAnimator()
                setBackgroundColor(Color.TRANSPARENT)
                setImageResource(R.drawable.myid_icon_arrow_back)
                setColorFilter(ColorPalette.TEXT_DARK)
                setDebouncedClickListener { finish() }
            }

            addView(backButton)

            val logo = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    this@MyIdAuth.dpToPx(240),
                    this@MyIdAuth.dpToPx(60)
                ).apply {
                    setMargins(
                        this@MyIdAuth.dpToPx(24),
                        this@MyIdAuth.dpToPx(24),
                        this@MyIdAuth.dpToPx(24),
                        this@MyIdAuth.dpToPx(24)
                    )
                }
                adjustViewBounds = true
                setBackgroundColor(Color.TRANSPARENT)
                // The organization's logo is used when it is set; when it is null, the default
                // MyID logo is shown instead.
                SdkState.organizationValue.logo.let { setImageResource(it ?: R.drawable.myid_logo) }
            }

            addView(logo)

            val welcomeText = this@MyIdAuth.createStyledTextView().apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    this@MyIdAuth, MATCH_PARENT, WRAP_CONTENT, 24, 32, 24
                )
                setFontResource(R.font.myid_bold)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.myid_title_authorization)
                textSize = 24f
            }

            addView(welcomeText)
            // The order of the addView calls sets the vertical order: title, document field, date
            // field and then the button.
            addView(inputPassport)
            addView(inputDate)

            val continueButton = MyIdButton(context).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    setMargins(
                        this@MyIdAuth.dpToPx(24),
                        this@MyIdAuth.dpToPx(24),
                        this@MyIdAuth.dpToPx(24),
                        this@MyIdAuth.dpToPx(24)
                    )
                }
                setText(R.string.myid_action_continue)
                setDebouncedClickListener {
                    // The branches run top to bottom and the first failing check wins, so only one
                    // error is shown per tap. For example, an invalid number together with a bad
                    // date marks only the document field.
                    when {
                        !DocumentValidator.isValidDocumentNumber(passportSerial) -> {
                            inputPassport.setError(getString(R.string.myid_msg_enter_valid_data))
                        }

                        // A date fails here when it is not a valid calendar date or cannot be
                        // reformatted.
                        !DateValidator.isValidCalendarDate(dateOfBirth) || DateValidator.reformatDate(dateOfBirth)
                            .isNullOrEmpty() -> {
                            inputDate.setError(getString(R.string.myid_msg_enter_valid_date))
                        }

                        // This branch is reached only after the date has passed both the calendar
                        // check and the reformat check.
                        !DateValidator.isOldEnough(dateOfBirth) -> {
                            inputDate.setError(getString(R.string.myid_msg_enter_person_date))
                        }

                        else -> {
                            // Both values are written to shared SdkState before face detection
                            // starts, and they stay there after this screen closes.
                            SdkState.passportData = passportSerial
                            SdkState.dateOfBirth = dateOfBirth

                            val intent =
                                Intent(this@MyIdAuth, MyIdFaceDetection::class.java)
                            detectionLauncher.launch(intent)
                        }
                    }
                }
            }

            addView(continueButton)
        }

        nestedScrollView.addView(scrollContent)

        rootLayout.removeAllViews()
        rootLayout.addView(nestedScrollView)
        rootLayout.addView(poweredByView)

        setContentView(rootLayout)

        // These calls run after setContentView, once the window's content is in place.
        setBlackSystemBars()
        initSentry()

        inputPassport.setTitleAndHint(
            getString(R.string.myid_hint_serial_number),
            getString(R.string.myid_hint_serial_number_placeholder)
        )

        // Any error while showing the dialog is printed and swallowed. poweredByView.show() still
        // runs whether or not the dialog opened.
        inputPassport.setEndIconOnClickListener {
            try {
                val dialog = DocTypeDialogFragment()
                dialog.listener = this@MyIdAuth
                dialog.show(supportFragmentManager, dialog.tag)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            poweredByView.show()
        }

        inputDate.setTitleAndHint(
            getString(R.string.myid_hint_date_of_birth),
            getString(R.string.myid_hint_date_of_birth_placeholder)
        )

        // A single listener object handles both inset changes and inset animations on the root,
        // for example while the keyboard opens. The footer gets its own animation callback.
        val insetsListener = InsetsAnimationListener(window)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, insetsListener)
        ViewCompat.setWindowInsetsAnimationCallback(rootLayout, insetsListener)
        ViewCompat.setWindowInsetsAnimationCallback(
            poweredByView,
            InsetsAnimationCallback(poweredByView)
        )

        // The formatters are attached after the titles and hints are set, as the last step of
        // setup.
        inputPassport.setPassportInput(PinflTextFormatter(this))
        inputDate.setDateInput(DateMaskHandler(this))
    }

    /**
     * Runs each time the user returns from a detection screen or the dialog, so the footer is
     * shown again.
     */
    override fun onResume() {
        super.onResume()
        poweredByView.show()
    }

    override fun onPassportSelected() {
        // Choosing a passport sets the passport mode and an ID card the ID-card mode; both then open
        // document detection through the same launcher, so their results reach the caller the same
        // way.
        SdkState.isPassport = true
        // The intent carries no extras. The chosen mode is held only in SdkState.isPassport, which
        // is set just before this line.
        val intent = Intent(this@MyIdAuth, MyIdDocumentDetection::class.java)
        detectionLauncher.launch(intent)
    }

    override fun onIdCardSelected() {
        // Mirrors onPassportSelected; only the value written to SdkState.isPassport differs.
        SdkState.isPassport = false
        val intent = Intent(this@MyIdAuth, MyIdDocumentDetection::class.java)
        detectionLauncher.launch(intent)
    }
}
