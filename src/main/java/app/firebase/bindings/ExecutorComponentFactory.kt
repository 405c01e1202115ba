/*
 * Resolves an Executor from the container by a qualifier class picked by variant, and passes it to
 * u0_2 as the result of b. The companion holds four shared instances, one per variant 1 to 4.
 */
package app.firebase.bindings

import c4.u0_2
import j2.e
import j2.q_2
import java.util.concurrent.Executor
import x1.o

/** Wraps the Executor registered under the variant's qualifier in a u0_2. */
class ExecutorComponentFactory(
    @JvmField val variant: Int,
) : e {

    /**
     * Only variants 1, 2 and 3 have their own qualifier; any other value, including UI_EXECUTOR's
     * 4, falls to the i2.d branch.
     */
    override fun b(container: o): Any =
        when (variant) {
            1    -> u0_2((container.b(q_2(i2.a_2::class.java,                   Executor::class.java)) as Executor))
            2 -> u0_2((container.b(q_2(i2.c_2::class.java,               Executor::class.java)) as Executor))
            3   -> u0_2((container.b(q_2(i2.b_2::class.java,               Executor::class.java)) as Executor))
            else -> u0_2((container.b(q_2(i2.d::class.java,       Executor::class.java)) as Executor))
        }

    companion object {
        @JvmField val BLOCKING_EXECUTOR   = ExecutorComponentFactory(1)
        @JvmField val LIGHTWEIGHT_EXECUTOR= ExecutorComponentFactory(2)
        @JvmField val BACKGROUND_EXECUTOR = ExecutorComponentFactory(3)
        @JvmField val UI_EXECUTOR         = ExecutorComponentFactory(4)
    }
}
