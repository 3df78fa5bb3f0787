/*
 * Common mod entry point; on initialization it only logs a greeting through the named logger.
 */
package aldazo.systemonitering.mod

import net.fabricmc.api.ModInitializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object SYSTEMMONITERING : ModInitializer {
    private val LOGGER: Logger = LoggerFactory.getLogger("system-monitering")

    override fun onInitialize() {
        LOGGER.info("Hello Fabric world!")
    }
}
