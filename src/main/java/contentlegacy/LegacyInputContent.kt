/*
 * Holds input content's URI, description, optional link and flags as plain values.
 */
package contentlegacy

import android.content.ClipDescription
import android.net.Uri

class LegacyInputContent(val contentUri: Uri, val description: ClipDescription, val linkUri: Uri?, val flags: Int)
