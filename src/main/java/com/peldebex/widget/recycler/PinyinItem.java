/*
 * Adds nothing to IndexItem, so its implementers are handled exactly like IndexItem entries.
 */
package com.peldebex.widget.recycler;

public interface PinyinItem extends IndexItem {
}
