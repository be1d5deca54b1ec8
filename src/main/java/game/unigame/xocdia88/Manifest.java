/*
 * Holds the app's custom permission name as a string constant.
 */
package game.unigame.xocdia88;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="game.unigame.xocdia88.permission.C2D_MESSAGE";
  }
}
