/**
 * Converts a signed byte to a char holding its unsigned value, 0 to 255.
 */
public final class ByteUtils {
    public static boolean enabled = false;

    public static char toUnsignedChar(byte value) {
        return (char) (value & 0xFF);
    }
}
