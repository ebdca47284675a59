package com.lanvino.common.controller.im.refactoring.adapter

/**
 * A text cut into chunks in order, each with what was found in it (null for plain text).
 */
class ChunkedString<T>(val chunks: List<Chunk<T>>) : Iterable<ChunkedString.Chunk<T>> {

    /**
     * semanticData is null for plain text.
     */
    data class Chunk<T>(val text: String, val semanticData: T?)

    /**
     * Walks the chunks in their order.
     */
    override fun iterator(): Iterator<Chunk<T>> = chunks.iterator()
}
