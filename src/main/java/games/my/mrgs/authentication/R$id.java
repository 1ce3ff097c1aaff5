package games.my.mrgs.authentication;

/**
 * Generated resource ids. Do not edit by hand.
 */
public abstract class R$id {
  public static int loader = 2131362550;

  public static int toolbar = 2131363225;

  public static int web_view = 2131363270;

  public static int webview = 2131363271;
}
