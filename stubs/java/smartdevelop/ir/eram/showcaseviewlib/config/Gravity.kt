// Stands in for smartdevelop.ir.eram.showcaseviewlib.config.Gravity (showcaseview, not served).
package smartdevelop.ir.eram.showcaseviewlib.config

/** auto: the text box starts at the target's left edge; center: it is centred on the target. */
enum class Gravity { auto, center }
