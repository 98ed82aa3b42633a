package unnamed

class ModelStore {
    val models = LinkedHashMap<String, ScopedModel>()
}

open class ScopedModel {
    protected open fun onCleared() {}

    fun clear() = onCleared()
}

/** Each create hands on to the next; the last builds through the no-argument constructor. */
interface ModelFactory {
    fun createFor(type: TypeRef, extras: Extras): ScopedModel = createWith(type.jClass, extras)

    fun createWith(modelClass: Class<*>, extras: Extras): ScopedModel = createDefault(modelClass)

    fun createDefault(modelClass: Class<*>): ScopedModel =
        modelClass.getDeclaredConstructor().newInstance() as ScopedModel
}

/** A factory whose models are recorded in its registry for its lifecycle. */
open class LifecycleAwareFactory(val lifecycle: Any?) : ModelFactory {
    val registry = HashMap<Any, MutableSet<ScopedModel>>()
}

object ModelAttacher {
    fun attach(model: ScopedModel, registry: MutableMap<Any, MutableSet<ScopedModel>>, lifecycle: Any) {
        registry.getOrPut(lifecycle) { LinkedHashSet() }.add(model)
    }
}

open class Extras(open val map: Map<Any, Any?> = emptyMap())

class MutableExtras(initial: Extras?) : Extras() {
    override val map: MutableMap<Any, Any?> = LinkedHashMap(initial?.map ?: emptyMap())
}

object Lookups {
    @JvmField
    val NAME_KEY: Any = "unnamed.Lookups.NAME_KEY"
}

class TypeRef(val jClass: Class<*>) {
    companion object {
        @JvmField
        val FUNCTION_ARITIES: Map<Class<*>, Int> =
            (0..22).associateBy { Class.forName("kotlin.jvm.functions.Function$it") }
    }
}

/** The lock that getOrCreateInstance takes. */
class Token(@Suppress("unused") val kind: Byte)
