/*
 * Checks CompatWrapper in three content roles: a builder whose build() yields an f_2 exposing a
 * read-side wrapper, a holder of input content, and a chooser of delegate by constructor argument.
 */
package app.camera.compat

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.widget.EditText
import android.widget.TextView
import contentapi25.InputContentApi25
import d4.c_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import textview.TextViewHelper
import w3.s_2
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val link = Uri.parse("https://example.com/1")

    @Test
    fun buildsContentInfo() {
        val builder = CompatWrapper(ClipData.newPlainText("label", "text"), ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setExtras(Bundle().apply { putString("k", "v") })
        builder.setLinkUri(link)
        val info = builder.build().compat
        assertEquals("text", info.clip().getItemAt(0).text)
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source())
        assertEquals("v", info.wrapped().extras!!.getString("k"))
        assertEquals(link, info.wrapped().linkUri)
        // toString puts the platform ContentInfo's own string inside ContentInfoCompat{...}.
        assertEquals("ContentInfoCompat{${info.wrapped()}}", info.toString())
        // Reads belong to the built wrapper: called on the builder, flags() throws
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { builder.flags() }
    }

    @Test
    fun holdsInputContent() {
        val description = ClipDescription("image", arrayOf("image/png"))
        val uri = Uri.parse("content://images/1")
        // The three-argument constructor keeps an InputContentApi25 holding the content URI as its
        // delegate.
        assertEquals(uri, (CompatWrapper(uri, description, link).delegate as InputContentApi25).info.contentUri)
        // A file: URI is refused with IllegalArgumentException at construction.
        assertThrows(IllegalArgumentException::class.java) { CompatWrapper(Uri.parse("file:///1"), description, link) }
    }

    @Test
    fun holdsDelegateOfItsKind() {
        val context = RuntimeEnvironment.getApplication()
        val text = TextView(context)
        val edit = EditText(context)
        // EditText is a TextView subclass yet gets EditTextHelper, so the more specific kind wins.
        assertSame(text, (CompatWrapper(text).delegate as TextViewHelper).view)
        assertSame(edit, (CompatWrapper(edit).delegate as EditTextHelper).editText)
        // An integer picks the delegate by value: 4 gives a new c_2, 19 an AtomicInteger at 0, and
        // 5 the shared s_2.i_2.
        assertTrue(CompatWrapper(4).delegate is c_2)
        assertEquals(0, (CompatWrapper(19).delegate as AtomicInteger).get())
        assertSame(s_2.i_2, CompatWrapper(5).delegate)
    }
}
