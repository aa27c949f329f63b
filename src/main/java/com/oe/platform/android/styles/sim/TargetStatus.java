/*
 * Pairs a fixed Target with a status string that can be replaced. The constructor and the setter
 * pass their arguments through Kotlin's Intrinsics null check, which throws on null. Because
 * status is only set through those two paths, neither field is ever null.
 */
package com.oe.platform.android.styles.sim;

import com.oe.platform.android.entity.Target;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class TargetStatus {
    private final Target target;
    private String status;

    public TargetStatus(@NotNull Target target,@NotNull String status) {
        Intrinsics.checkParameterIsNotNull(target, "target");
        Intrinsics.checkParameterIsNotNull(status, "status");
        this.target = target;
        this.status = status;
    }

    @NotNull
    public final Target getTarget() {
        return this.target;
    }

    public final void setStatus(@NotNull String status) {
        Intrinsics.checkParameterIsNotNull(status, "<set-?>");
        this.status = status;
    }

    @NotNull
    public final String getStatus() {
        return this.status;
    }
}
