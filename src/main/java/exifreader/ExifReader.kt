/*
 * Names android.media.ExifInterface as ExifReader, so both names denote one type.
 */
package exifreader

typealias ExifReader = android.media.ExifInterface
