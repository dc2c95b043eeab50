/*
 * Item decoration that puts the same pixel gap on every side of every grid item, either from a raw
 * pixel value or from a dimension resource.
 */
package app.dashboard

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    constructor(context: Context, @DimenRes spacingId: Int) : this(
        context.resources
            .getDimensionPixelSize(spacingId)
    )

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Sets left, top, right and bottom, so neighbouring items end up twice the spacing apart.
        outRect[spacing, spacing, spacing] = spacing
    }
}
