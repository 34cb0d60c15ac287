/*
 * Names a Guava ListenableFuture of any nullable value as ResultFuture.
 */
package concurrent

import com.google.common.util.concurrent.ListenableFuture

typealias ResultFuture = ListenableFuture<Any?>
