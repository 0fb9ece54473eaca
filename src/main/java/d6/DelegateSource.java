/*
 * Tests whether a given ClashProvider matches this source's delegate.
 */
package d6;

public interface DelegateSource {
    boolean matchesDelegate(ClashProvider wrapped);
}
