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
                first.equals(((Pair)o).first) && second.equals(((Pair)o).second)));
    }

    @Override
    public int hashCode() {
        return first.hashCode() | second.hashCode();
    }

    @Override
    public String toString() {
        return "{ first: " + first + ", second: " + second + "}";
    }
}
