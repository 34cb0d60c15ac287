/*
 * Pairs a processed image packet with the JPEG quality to encode at.
 */
package pipeline

import processing.ProcessedImage

class JpegRequest(val image: ProcessedImage, val quality: Int)
