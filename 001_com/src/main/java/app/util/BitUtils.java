package app.util;

/**
 * 비트 플래그 검사 (주어진 비트가 모두 켜져 있으면 true)
 */
public class BitUtils {

    public static boolean bitwise(int flags, int mask) {
        return (flags & mask) == mask;
    }

    public static boolean bitwise(int flags, int[] masks) {
        for (int mask : masks) {
            if (!bitwise(flags, mask)) return false;
        }
        return true;
    }

    /** enum 의 비트는 1 << ordinal() */
    public static boolean bitwise(int flags, Enum... bits) {
        for (Enum bit : bits) {
            if (!bitwise(flags, 1 << bit.ordinal())) return false;
        }
        return true;
    }
}
