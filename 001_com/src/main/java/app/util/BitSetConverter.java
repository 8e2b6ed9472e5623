package app.util;

import java.util.BitSet;

public class BitSetConverter {

    public static BitSet fromByteArray(byte[] bytes) {
        return BitSet.valueOf(bytes);
    }

    public static byte[] toByteArray(BitSet bits) {
        return bits.toByteArray();
    }
}
