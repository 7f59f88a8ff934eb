// Stand-in for io.github.razerdp:BasePopup's BasePopupWindow (not served by any registry here):
// only the members that the app calls, on android.widget.PopupWindow.
package razerdp.basepopup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.PopupWindow

/** Shows its content at a gravity over the activity's window, on a dimmed full-window mask. */
abstract class BasePopupWindow(val context: Context) {

    private val mask = FrameLayout(context).apply { setBackgroundColor(Color.parseColor("#80000000")) }
    val contentView: View = onCreateContentView()
    private val window = PopupWindow(mask, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)

    init {
        contentView.isClickable = true
        mask.addView(contentView)
        setPopupGravity(Gravity.CENTER)
        setOutSideDismiss(true)
    }

    abstract fun onCreateContentView(): View

    open fun onCreateShowAnimation(): Animation? = null

    open fun onCreateDismissAnimation(): Animation? = null

    fun createPopupById(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, mask, false)

    fun setPopupGravity(gravity: Int) {
        (contentView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
    }

    /** Whether a tap outside the content closes the popup. */
    fun setOutSideDismiss(outSideDismiss: Boolean) {
        mask.setOnClickListener(if (outSideDismiss) View.OnClickListener { dismiss() } else null)
    }

    /** Shows the popup once the activity's window is attached. */
    fun showPopupWindow() {
        val anchor = (context as Activity).window.decorView
        anchor.post {
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
            onCreateShowAnimation()?.let { contentView.startAnimation(it) }
        }
    }

    /** Plays the dismiss animation, then closes the popup. */
    fun dismiss() {
        val animation = onCreateDismissAnimation()
        if (animation == null) {
            window.dismiss()
            return
        }
        contentView.startAnimation(animation)
        contentView.postDelayed({ window.dismiss() }, animation.duration)
    }
}
