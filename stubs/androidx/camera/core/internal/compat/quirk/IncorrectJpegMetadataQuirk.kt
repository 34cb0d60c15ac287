// Stand-in for the camera library's quirk of the same name, which the registries here do not serve:
// a device whose JPEG output carries broken segments before its image data.
package androidx.camera.core.internal.compat.quirk

/**
 * Empty here; the CameraX quirk of this name implements Quirk.
 */
class IncorrectJpegMetadataQuirk
