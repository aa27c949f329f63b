/*
 * Implemented by list entries and letter headers alike, so both share one list.
 */
package com.peldebex.widget.recycler;

/** An entry of a LetterIndexAdapter, listed under the first letter of its pinyin (or name). */
public interface IndexItem {
    String getPinyin();
}
