// The drawable ids the code reads through DrawableIds: the nine-patch that DrawableHelper tints.
package app.common

import com.galrelix.pprecharge.olive.R

object DrawableIds {
    val ninePatchBackground = R.drawable.bg_tinted
}
