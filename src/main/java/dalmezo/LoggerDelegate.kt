package dalmezo

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Provides logger via delegation. Works also in companion objects.
 */
class LoggerDelegate<in R : Any> : ReadOnlyProperty<R, Logger> {

    override fun getValue(thisRef: R, property: KProperty<*>): Logger =
            LoggerFactory.getLogger(getClassForLogging(thisRef.javaClass))

    // For a companion object, log under the enclosing class instead
    private fun <T : Any> getClassForLogging(javaClass: Class<T>): Class<*> {
        return javaClass.enclosingClass?.takeIf {
            it.kotlin.companionObject?.java == javaClass
        } ?: javaClass
    }

}
