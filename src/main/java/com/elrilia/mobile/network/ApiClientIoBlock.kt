/*
 * Wraps a plain lambda so it can be called as a suspend operator.
 */
package com.elrilia.mobile.network

import kotlinx.coroutines.CoroutineScope

private class ApiClientIoBlock(private val block: () -> Any?) {
  suspend operator fun invoke(scope: CoroutineScope): Any? = block()
}
