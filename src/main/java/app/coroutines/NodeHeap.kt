/*
 * Keeps HeapNode entries in a binary min-heap laid out in the nodes array, where the children of
 * slot i sit at 2i+1 and 2i+2. Each node stores its own index, which lets removeAt take out any
 * node by position rather than only the root. add grows the array, appends the node and sifts it
 * up. removeAt moves the last node into the gap, then sifts it up or down. swap keeps every node's
 * index matching its slot. The size lives in a volatile field that is read and written only
 * through SIZE_UPDATER.
 */
package app.coroutines

import coroutinecore.HeapNode
import coroutinecore.HeapOwner
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class NodeHeap {

    @JvmField
    var nodes: Array<HeapNode?>? = null

    // Only changed through SIZE_UPDATER, which finds this field by its name
    @Volatile
    private var `_size$volatile`: Int = 0

    fun add(node: HeapNode) {
        node.setHeap(this as HeapOwner)
        var heap = nodes
        if (heap == null) {
            // The first add creates four slots. The node's heap reference was already set above,
            // before the array exists.
            heap = arrayOfNulls<HeapNode>(4).also { nodes = it }
        } else if (SIZE_UPDATER.get(this) >= heap.size) {
            // Doubles the capacity when full. For example, with size 4 in a 4-slot array, the copy
            // has 8 slots.
            heap = heap.copyOf(SIZE_UPDATER.get(this) * 2).also { nodes = it }
        }
        val index = SIZE_UPDATER.get(this)
        SIZE_UPDATER.set(this, index + 1)
        heap[index] = node
        node.index = index
        siftUp(index)
    }

    fun removeAt(at: Int): HeapNode {
        val heap = nodes!!
        // The size is lowered first, so it now indexes the last live node. That node either fills
        // the gap or is the node being removed.
        SIZE_UPDATER.set(this, SIZE_UPDATER.get(this) - 1)
        if (at < SIZE_UPDATER.get(this)) {
            swap(at, SIZE_UPDATER.get(this))
            // If the node moved into the gap is smaller than its parent, it can only need to go
            // up, so it is swapped with the parent and sifting continues from there.
            val parentIdx = (at - 1) / 2
            if (at > 0 && heap[at]!!.compareTo(heap[parentIdx]!!) < 0) {
                swap(at, parentIdx)
                siftUp(parentIdx)
            } else {
                var current = at
                while (true) {
                    val leftIdx = 2 * current + 1
                    if (leftIdx >= SIZE_UPDATER.get(this)) break
                    val array = nodes!!
                    val rightIdx = 2 * current + 2
                    var minIdx = leftIdx
                    if (rightIdx < SIZE_UPDATER.get(this) && array[rightIdx]!!.compareTo(array[leftIdx]!!) < 0) {
                        minIdx = rightIdx
                    }
                    // Stops when the node is no larger than its smaller child. Ties count as in
                    // order, so equal keys are not swapped.
                    if (array[current]!!.compareTo(array[minIdx]!!) <= 0) break
                    swap(current, minIdx)
                    current = minIdx
                }
            }
        }
        // After the swap, the removed node sits in the slot just past the new size. It is unlinked
        // from this heap, and its slot is cleared.
        return heap[SIZE_UPDATER.get(this)]!!.apply {
            setHeap(null)
            index = -1
            heap[SIZE_UPDATER.get(this@NodeHeap)] = null
        }
    }

    fun siftUp(from: Int) {
        var current = from
        while (current > 0) {
            val nodes = nodes!!
            val parentIdx = (current - 1) / 2
            // Stops at the first parent that is not larger than the node, so equal keys keep their
            // order.
            if (nodes[parentIdx]!!.compareTo(nodes[current]!!) <= 0) return
            swap(current, parentIdx)
            current = parentIdx
        }
    }

    fun swap(a: Int, b: Int) {
        val array = nodes!!
        val movedToA = array[b]!!
        val movedToB = array[a]!!
        array[a] = movedToA
        array[b] = movedToB
        movedToA.index = a
        movedToB.index = b
    }

    companion object {
        @JvmField
        val SIZE_UPDATER: AtomicIntegerFieldUpdater<NodeHeap> =
            AtomicIntegerFieldUpdater.newUpdater(NodeHeap::class.java, "_size\$volatile")
    }
}
