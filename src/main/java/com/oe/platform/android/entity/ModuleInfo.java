/*
 * Pairs a fragment class with normal, pressed and text resource ids, and orders modules by
 * sequence.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.base.BaseFragment;

public class ModuleInfo implements Comparable<ModuleInfo> {
    public Class<? extends BaseFragment> clazz;
    public int normal, pressed, text;
    public int sequence = 0;

    public ModuleInfo(Class<? extends BaseFragment> clazz, int rdNormal, int rdPressed, int resText) {
        this.clazz = clazz;
        this.normal = rdNormal;
        this.pressed = rdPressed;
        this.text = resText;
    }

    @Override
    public int compareTo(ModuleInfo another) {
        // Ascending: sequence 2 against 5 gives -3, so 2 comes first; every instance starts at 0,
        // so all compare equal until sequence is set.
        return this.sequence - another.sequence;
    }
}
