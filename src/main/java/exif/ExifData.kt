/*
 * Wraps an ExifReader, which is android.media.ExifInterface by alias.
 */
package exif

import exifreader.ExifReader

class ExifData(val reader: ExifReader)
