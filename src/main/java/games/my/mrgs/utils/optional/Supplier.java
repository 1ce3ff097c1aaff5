package games.my.mrgs.utils.optional;

public interface Supplier {
     Object get();
}
