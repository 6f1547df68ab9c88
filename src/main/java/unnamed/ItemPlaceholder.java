/*
 * Empty holder class whose package-private constructor ignores its Hud argument.
 */
package unnamed;

public final class ItemPlaceholder {
    ItemPlaceholder(Hud unused) {
    }
}
