/*
 * Holds animatable screen x and y and a track distance for one marble, plus a flag choosing which
 * of them applies.
 */
package dev.ghost.tac.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Анимируемое положение фишки: экранные координаты и путь вдоль дорожки. */
internal class MarbleAnim(
    start: Offset,
    along0: Float?,
) {
    val x = Animatable(start.x)
    val y = Animatable(start.y)
    /**
     * Without along0, this starts at 0 and onRing is false.
     */
    val along = Animatable(along0 ?: 0f)
    /**
     * Compose state, so changing it recomposes the code that reads it.
     */
    var onRing by mutableStateOf(along0 != null)
}
