package games.my.mrgs.authentication;

/**
 * Generated layout ids. Do not edit by hand.
 */
public abstract class R$layout {
  public static int login_fragment = 2131558692;

  public static int mrgs_activty_my_games_subscription = 2131558795;
}
