/*
 * A mutable two-field value whose equality compares both fields and allows nulls.
 */
package com.ws.utils;

public class Pair<F, S>
{
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        return ((o == this) || ((o != null) && (o instanceof Pair) &&
                java.util.Objects.equals(first, ((Pair)o).first) && java.util.Objects.equals(second, ((Pair)o).second)));
    }

    @Override
    public int hashCode() {
        // ORs the two hashes, so equal pairs hash alike; e.g. field hashes 1 and 2 give 3.
        return java.util.Objects.hashCode(first) | java.util.Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "{ first: " + first + ", second: " + second + "}";
    }
}
