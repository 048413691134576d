/*
 * Holds the two launcher icon ids, read from R.mipmap at class initialization.
 */
package app.flasher;

public abstract class MipmapRes {
    public static int ic_launcher = R.mipmap.ic_launcher;
    public static int ic_launcher_round = R.mipmap.ic_launcher_round;
}
