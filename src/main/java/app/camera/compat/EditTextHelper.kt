/*
 * Wraps one EditText and exposes it unchanged through the editText property.
 */
package app.camera.compat

import android.widget.EditText

class EditTextHelper(val editText: EditText)
