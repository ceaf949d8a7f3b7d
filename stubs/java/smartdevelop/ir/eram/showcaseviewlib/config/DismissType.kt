// Stands in for smartdevelop.ir.eram.showcaseviewlib.config.DismissType (showcaseview, not served).
package smartdevelop.ir.eram.showcaseviewlib.config

/** outside: a touch outside the guide's text box dismisses the guide. */
enum class DismissType { outside }
