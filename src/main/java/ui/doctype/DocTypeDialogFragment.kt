/*
 * Shows a dialog that asks whether the document is an ID card or a passport. Its layout is built
 * in code: a rounded vertical column with a bold title, the ID card row, a divider and the
 * passport row. A tap on a row calls the matching listener method and then dismisses the dialog.
 * The two rows are created lazily once per fragment instance and reused each time the view is
 * rebuilt.
 */
package ui.doctype

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.FILL_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import app.ui.ColorPalette

import app.ui2.createRoundedBackground
import app.ui2.createStyledTextView
import app.ui2.dpToPx
import app.ui2.setSelectableBackground
import app.ui2.setDebouncedClickListener
import app.ui2.setFontResource

import app.core.LayoutParamsFactory

import uz.myid.android.sdk.R

class DocTypeDialogFragment : DialogFragment() {

    /**
     * One method is called per tap, and it is called before the dialog is dismissed.
     */
    interface DocTypeListener {
        fun onIdCardSelected()
        fun onPassportSelected()
    }

    /**
     * This is a plain field and is not kept in arguments or saved state, so a fragment that the
     * system recreates starts with null. While it is null, a tap only closes the dialog.
     */
    var listener: DocTypeListener? = null

    /**
     * requireContext throws when the fragment is not attached. The first access happens in
     * onCreateView, which runs after attach.
     */
    private val idCardView: TextView by lazy {
        val context = requireContext()
        context.createStyledTextView().apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(context, FILL_PARENT, WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
            setSelectableBackground()
            // The padding is 20dp on each side and 16dp at top and bottom, converted to pixels by
            // dpToPx.
            setPadding(context.dpToPx(20), context.dpToPx(16), context.dpToPx(20), context.dpToPx(16))
            setText(R.string.myid_id_card)
        }
    }

    /**
     * It is built the same way as idCardView and differs only in its text, so the two rows look
     * alike.
     */
    private val passportView: TextView by lazy {
        val context = requireContext()
        context.createStyledTextView().apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(context, FILL_PARENT, WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
            setSelectableBackground()
            setPadding(context.dpToPx(20), context.dpToPx(16), context.dpToPx(20), context.dpToPx(16))
            setText(R.string.myid_passport)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                LayoutParamsFactory.toPixels(context, FILL_PARENT),
                LayoutParamsFactory.toPixels(context, WRAP_CONTENT)
            )
            // The bottom padding of 12dp keeps the last row off the rounded lower edge.
            background = context.createRoundedBackground(12)
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, context.dpToPx(12))
        }
        
        // This grey line is 1 high and inset 20 on each side, the same figure as the rows'
        // horizontal padding.
        val divider =
            View(context).apply {
                setBackgroundColor(ColorPalette.LIGHT_GREY)
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(context, FILL_PARENT, height = 1, marginLeft = 20, marginRight = 20)
            }

        container.run {
            // The lazy rows outlive a recreated view, so they are taken out of the old container
            // before they are added to the freshly built one.
            removeAllViews()
            (idCardView.parent as? ViewGroup)?.removeView(idCardView)
            (passportView.parent as? ViewGroup)?.removeView(passportView)
            // The title is created anew on every call and is not cached, so unlike the two rows it
            // never has an old parent. Its text size of 18 is in sp, TextView's default unit.
            addView(context.createStyledTextView().apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(context, FILL_PARENT, WRAP_CONTENT)
                setFontResource(R.font.myid_bold)
                gravity = Gravity.CENTER_VERTICAL
                val padding = context.dpToPx(20)
                setPadding(padding, padding, padding, padding)
                setText(R.string.myid_title_select_doc_type)
                textSize = 18f
            })
            // The order of the addView calls sets the top-to-bottom order: title, ID card,
            // divider, passport.
            addView(idCardView)
            addView(divider)
            addView(passportView)
        }

        return container
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window lets only the container's rounded background show, so the dialog's
        // default window background does not fill its corners.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The listener is set again each time the view is created. The callback runs first, then
        // dismissAllowingStateLoss closes the dialog without throwing if state has already been
        // saved.
        idCardView.setDebouncedClickListener {
            listener?.onIdCardSelected()
            dismissAllowingStateLoss()
        }

        passportView.setDebouncedClickListener {
            listener?.onPassportSelected()
            dismissAllowingStateLoss()
        }
    }
}
