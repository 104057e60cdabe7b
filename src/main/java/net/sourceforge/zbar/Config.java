package net.sourceforge.zbar;

/**
 * Configuration constants; the values are libzbar's own, since they are handed straight to it.
 */
public class Config
{
  public static final int ENABLE = 0;
  public static final int X_DENSITY = 0x100;
  public static final int Y_DENSITY = 0x101;
}
