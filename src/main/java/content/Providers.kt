/*
 * Declares the read side of a content info and the builder side, which sets flags, extras and
 * link, then builds an f_2.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

interface ClipProvider {
    fun clip(): ClipData

    fun flags(): Int

    fun source(): Int

    fun wrapped(): ContentInfo
}

interface FlagsProvider {
    fun setFlags(flags: Int)

    fun setExtras(bundle: Bundle?)

    fun setLinkUri(uri: Uri?)

    fun build(): F0.f_2
}
