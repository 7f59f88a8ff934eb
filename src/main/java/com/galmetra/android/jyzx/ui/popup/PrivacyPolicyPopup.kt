package com.galmetra.android.jyzx.ui.popup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.SpanUtils
import com.galmetra.android.jyzx.AppWebApplication
import com.galmetra.android.jyzx.R
import com.galmetra.lib.base.utils.ResUtils
import com.galmetra.lib.base.utils.TbcSPUtils
import com.galmetra.lib.base.utils.WebUrlUtils

import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.ScaleConfig

/**
 * 用户隐私协议弹出框
 */
class PrivacyPolicyPopup(context: Context, private val agreeAction: () -> Unit) : BasePopupWindow(context) {

    /**
     * Centres the popup, wires its views and text, and blocks dismissal by touching outside, so
     * only the agree or disagree buttons close it.
     */
    init {
        setPopupGravity(Gravity.CENTER)
        // init() looks up its views in contentView, whose layout is supplied by
        // onCreateContentView.
        init()
        setOutSideDismiss(false)
    }

    private fun init() {
        // Caps the tips text height at the screen height minus 360dp; for example, on a 2340px
        // screen at density 3, 360dp is 1080px, so maxHeight is 1260px.
        contentView.findViewById<TextView>(R.id.tvPrivacyPolicyTips).maxHeight =
            ScreenUtils.getScreenHeight() - SizeUtils.dp2px(360F)
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans
        // added below, and the links would not open.
        contentView.findViewById<TextView>(R.id.tvPrivacyPolicyTips).movementMethod = LinkMovementMethod.getInstance();
        // The text is a header sentence holding both links joined by "和", a blank line, five
        // statements each on its own line, another blank line, and a footer sentence with the same
        // two links.
        contentView.findViewById<TextView>(R.id.tvPrivacyPolicyTips).text = SpanUtils()
            .append(
                ResUtils.getString(
                    R.string.privacy_policy_header_prefix_str,
                    ResUtils.getString(R.string.app_name)
                )
            )
            .appendPrivacyPolicyClickableSpanLine(ResUtils.getString(R.string.privacy_policy))
            .append("和")
            .appendUserAgreementClickableSpanLine(ResUtils.getString(R.string.user_agreement))
            .append(ResUtils.getString(R.string.privacy_policy_header_suffix_str))
            .appendLine()
            .appendLine(
                ResUtils.getString(
                    R.string.privacy_policy_first_statement,
                    ResUtils.getString(R.string.app_name)
                )
            )
            .appendLine(ResUtils.getString(R.string.privacy_policy_second_statement))
            .appendLine(ResUtils.getString(R.string.privacy_policy_third_statement))
            .appendLine(ResUtils.getString(R.string.privacy_policy_fourth_statement))
            .appendLine(ResUtils.getString(R.string.privacy_policy_fifth_statement))
            .appendLine()
            .append(ResUtils.getString(R.string.privacy_policy_bottom_prefix_str))
            .appendPrivacyPolicyClickableSpanLine(ResUtils.getString(R.string.privacy_policy))
            .append("和")
            .appendUserAgreementClickableSpanLine(ResUtils.getString(R.string.user_agreement))
            .append(ResUtils.getString(R.string.privacy_policy_bottom_suffix_str))
            .create()
        // Disagreeing exits the app and stores nothing in preferences.
        contentView.findViewById<TextView>(R.id.tvPrivacyPolicyDisagree).setOnClickListener {
            AppUtils.exitApp()
        }
        contentView.findViewById<TextView>(R.id.tvPrivacyPolicyAgree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The order matters: the X5 SDK is initialised first, then the agreement flag is
                // saved, then the popup is dismissed, and only then does the caller's agreeAction
                // run.
                AppWebApplication.initX5Sdk()
                // Stores the key "agreed_privacy_policy" as true in the shared preferences
                // returned by TbcSPUtils.
                TbcSPUtils.getSP().put("agreed_privacy_policy", true)
                dismiss()
                agreeAction.invoke()
            }
        })
    }

    /**
     * Inflates the popup layout that holds the tips TextView and the agree and disagree buttons
     * used in init().
     */
    override fun onCreateContentView(): View {
        return createPopupById(R.layout.privacy_policy_popup_layout)
    }

    /**
     * The show animation scales the popup in from its centre, and the dismiss animation below
     * mirrors it.
     */
    override fun onCreateShowAnimation(): Animation {
        return AnimationHelper.asAnimation().withScale(ScaleConfig.CENTER).toShow()
    }

    override fun onCreateDismissAnimation(): Animation {
        return AnimationHelper.asAnimation().withScale(ScaleConfig.CENTER).toDismiss()
    }

    /**
     * Appends the given text in the link colour and attaches a click span. A tap sends an
     * ACTION_VIEW intent with the privacy policy URL built from the app name, using the popup's
     * context. It returns the same builder so the chain in init() can continue.
     */
    private fun SpanUtils.appendPrivacyPolicyClickableSpanLine(privacyPolicyStr: String): SpanUtils {
        this.append(privacyPolicyStr)
            .setForegroundColor(ResUtils.getColor(R.color.blue_link))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(WebUrlUtils.getPrivacyPolicyURL(ResUtils.getString(R.string.app_name)))
                    context.startActivity(intent)
                }

                // ClickableSpan draws links underlined in the default link colour by default, so
                // this override sets the blue link colour again and removes the underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ResUtils.getColor(R.color.blue_link)
                    ds.isUnderlineText = false
                }
            })
        return this
    }

    /**
     * Works the same way as the privacy policy helper, but the intent opens the user agreement URL
     * built from the app name.
     */
    private fun SpanUtils.appendUserAgreementClickableSpanLine(userAgreementStr: String): SpanUtils {
        this.append(userAgreementStr)
            .setForegroundColor(ResUtils.getColor(R.color.blue_link))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(WebUrlUtils.getUserAgreementURL(ResUtils.getString(R.string.app_name)))
                    context.startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ResUtils.getColor(R.color.blue_link)
                    ds.isUnderlineText = false
                }
            })
        return this
    }

}
