package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;
import org.junit.Test;

/** Feature flags, permissions and repeat days are bit masks; FlagStore keeps its flags as BitSet positions. */
public class BitUtilsTest {

    enum Feature { A, B, C }

    @Test
    public void allGivenBitsMustBeSet() {
        assertTrue(BitUtils.bitwise(0x05, 0x04));
        assertFalse(BitUtils.bitwise(0x05, 0x06));
        assertTrue(BitUtils.bitwise(0x0b, new int[]{1, 2, 8}));
        assertFalse(BitUtils.bitwise(0x0b, new int[]{1, 4}));
    }

    @Test
    public void enumBitIsItsPosition() {
        assertTrue(BitUtils.bitwise(0b100, Feature.C));
        assertFalse(BitUtils.bitwise(0b011, Feature.C));
        assertTrue(BitUtils.bitwise(0b101, new Enum[]{Feature.A, Feature.C}));
        assertFalse(BitUtils.bitwise(0b101, Feature.A, Feature.B));
    }

    @Test
    public void storedPositionsComeBack() {
        BitSet flags = new BitSet();
        flags.set(0);
        flags.set(7);
        flags.set(9);
        BitSet back = BitSetConverter.fromByteArray(BitSetConverter.toByteArray(flags));
        assertEquals(flags, back);
        assertFalse(back.get(1));
    }
}
