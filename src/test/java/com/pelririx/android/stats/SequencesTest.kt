/*
 * Checks the app.sequences builder. Its block starts only when an element is asked for and runs up
 * to each yield. Every new iteration reruns the block from the top, and map, asIterable and
 * asSequence keep the order. constrainOnce allows one iteration, and an iterator past its end
 * throws.
 */
package com.pelririx.android.stats

import app.sequences.SequenceBuilder
import app.sequences.asIterable
import app.sequences.asSequence
import app.sequences.constrainOnce
import app.sequences.map
import app.sequences.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesTest {
    @Test
    fun aBuiltSequenceYieldsLazilyInOrderAgainAndAgain() {
        val log = mutableListOf<String>()
        val sequence = SequenceBuilder.sequence<Int> {
            log += "started"
            yield(1)
            log += "resumed"
            yield(2)
            yield(3)
        }
        // Building the sequence runs none of the block.
        assertEquals(emptyList<String>(), log)
        // One next() runs the block only up to the first yield, so "resumed" is not logged yet.
        assertEquals(1, sequence.iterator().next())
        assertEquals(listOf("started"), log)

        // Each toList() starts a fresh iterator, which runs the block again from the top.
        assertEquals(listOf(1, 2, 3), sequence.toList())
        assertEquals(listOf("2", "4", "6"), sequence.map { (it * 2).toString() }.toList())
        assertEquals(listOf(1, 2, 3), sequence.asIterable().iterator().asSequence().toList())
    }

    @Test
    fun aOnceSequenceAndAnIteratorPastItsEndThrow() {
        val once = SequenceBuilder.sequence<Int> { yield(1) }.constrainOnce()
        assertEquals(listOf(1), once.toList())
        // A second iterator on a constrainOnce sequence throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { once.iterator() }

        val iterator = SequenceBuilder.sequence<Int> { yield(1) }.iterator()
        iterator.next()
        assertFalse(iterator.hasNext())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
    }
}
