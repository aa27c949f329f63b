/*
 * One-method listener that receives the picked cover's position as a plain int.
 */
package com.oe.platform.android.callback;

/** Told which cover (an index into the cover images) the user picked. */
public interface CoverSelectListener {
    void onCoverSelected(int index);
}
