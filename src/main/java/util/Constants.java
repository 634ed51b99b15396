package util;

/**
 * Constants shared by the sprite classes.
 */
public interface Constants {
}
