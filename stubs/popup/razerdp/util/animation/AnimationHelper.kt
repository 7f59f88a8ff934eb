// Stand-in for io.github.razerdp:BasePopup's animation helpers (not served by any registry here):
// only the scale animation that the app calls.
package razerdp.util.animation

import android.view.animation.Animation
import android.view.animation.ScaleAnimation

/** Where a scale animation grows from, as fractions of the view's width and height. */
class ScaleConfig(val pivotX: Float, val pivotY: Float) {
    companion object {
        @JvmField
        val CENTER = ScaleConfig(0.5f, 0.5f)
    }
}

object AnimationHelper {
    fun asAnimation() = AnimationBuilder()
}

class AnimationBuilder {
    private var scale = ScaleConfig.CENTER

    fun withScale(config: ScaleConfig) = apply { scale = config }

    fun toShow(): Animation = scaleAnimation(0f, 1f)

    fun toDismiss(): Animation = scaleAnimation(1f, 0f)

    private fun scaleAnimation(from: Float, to: Float): Animation = ScaleAnimation(
        from, to, from, to,
        Animation.RELATIVE_TO_SELF, scale.pivotX, Animation.RELATIVE_TO_SELF, scale.pivotY
    ).apply { duration = 200 }
}
