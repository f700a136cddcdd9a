/*
 * Two visibility states; isVisible is true only for Visible.
 */
package telriren.tools.visibility

enum class Visibility {
    Visible,
    Hidden;

    val isVisible: Boolean get() = this == Visible
}
