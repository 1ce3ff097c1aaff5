package games.my.mrgs.authentication;

/**
 * Generated style id. Do not edit by hand.
 */
public abstract class R$style {
  public static int LoginFragmentTheme = 2132017483;
}
