/*
 * Builds the debug message logged when a product id or type is blank.
 */
package billing

object BlankProductLogMessage : (() -> String) {
    override fun invoke(): String = run {
        "fetchProductsItems product id or type is blank"
    }
}
