package F0

import app.camera.compat.CompatWrapper

/** A built content info, read through [compat]. */
class f_2(val compat: CompatWrapper)
