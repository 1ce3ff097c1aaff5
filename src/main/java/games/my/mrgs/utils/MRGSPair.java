package games.my.mrgs.utils;

public class MRGSPair<F, S> {

    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Elements are compared with null-safe equals, which stays consistent with hashCode below.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MRGSPair))
            return false;
        MRGSPair p = (MRGSPair) other;
        return objectsEquals(p.first, this.first) && objectsEquals(p.second, this.second);
    }

    private boolean objectsEquals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {
        // XOR makes the hash symmetric, so (a,b) and (b,a) collide even though they are not equal.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
