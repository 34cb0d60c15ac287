package L0

/** A cached state and its version [a]. */
abstract class k0_2(val a: Int)
