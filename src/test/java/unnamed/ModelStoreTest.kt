/*
 * Checks getOrCreateInstance on a TimerAlarmController built from a ModelStore, a factory and
 * Extras. The first lookup under a key creates the model through the factory, passing the key as
 * the NAME_KEY extra, and stores it in the store. Asking again with the same type returns the
 * stored model without calling the factory. Asking with another type under the same key replaces
 * the stored model and calls onCleared on the old one. Found models are also registered in the
 * factory's registry under the factory's lifecycle.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelStoreTest {

    class FirstModel : ScopedModel() {
        /**
         * Counts onCleared calls, so the test can see that the replaced model was cleared exactly
         * once.
         */
        var cleared = 0
        override fun onCleared() {
            cleared++
        }
    }

    class SecondModel : ScopedModel()

    /**
     * Records the NAME_KEY value of each creation and then defers to LifecycleAwareFactory, so the
     * size of names equals the number of creations.
     */
    private class NameRecordingFactory(lifecycle: Any?) : LifecycleAwareFactory(lifecycle) {
        val names = ArrayList<Any?>()

        override fun createWith(modelClass: Class<*>, extras: Extras): ScopedModel {
            names.add(extras.map[Lookups.NAME_KEY])
            return super.createWith(modelClass, extras)
        }
    }

    @Test
    fun lookupCreatesOnceKeepsTheModelAndReplacesItForAnotherType() {
        val store = ModelStore()
        val factory = NameRecordingFactory(null)
        val provider = TimerAlarmController(store, factory, Extras())

        val first = provider.getOrCreateInstance(TypeRef(FirstModel::class.java), "tag") as FirstModel
        assertEquals(listOf<Any?>("tag"), factory.names)
        assertSame(first, store.models["tag"])
        assertSame(first, provider.getOrCreateInstance(TypeRef(FirstModel::class.java), "tag"))
        // The size staying at 1 shows that the second lookup never reached the factory.
        assertEquals(1, factory.names.size)

        val second = provider.getOrCreateInstance(TypeRef(SecondModel::class.java), "tag")
        assertTrue(second is SecondModel)
        assertSame(second, store.models["tag"])
        assertEquals(1, first.cleared)
    }

    @Test
    fun foundModelIsAttachedToTheFactoryLifecycle() {
        val lifecycle = Any()
        val factory = NameRecordingFactory(lifecycle)
        val provider = TimerAlarmController(ModelStore(), factory, Extras())

        val model = provider.getOrCreateInstance(TypeRef(FirstModel::class.java), "tag")
        provider.getOrCreateInstance(TypeRef(FirstModel::class.java), "tag")

        // Two lookups leave one registration, so the registry holds the model as a set element,
        // not once per lookup.
        assertEquals(setOf(model), factory.registry[lifecycle])
    }
}
