package games.my.mrgs.utils.optional;

/**
 * Mapping step used by Optional.map; returning null makes the result empty.
 */
public interface Function {
      Object apply(Object in);

}
