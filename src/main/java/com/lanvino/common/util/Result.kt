/*
 * A success holding a typed value, or a failure holding an error value of any type.
 */
package com.lanvino.common.util

sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
    data class Failure(val value: Any) : Result<Nothing>()
}

fun <T> succeedWith(value: T): Result<T> = Result.Success(value)

fun failWith(error: Any): Result<Nothing> = Result.Failure(error)
