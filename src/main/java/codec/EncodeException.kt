/*
 * Declares the exception JpegEncoder throws when compression or Exif writing fails.
 */
package codec

class EncodeException(message: String) : Exception(message)
