package com.calvevo.etcast.utils;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranferYUVUtilTest {
    // 4x2 NV21: luma rows {1,2,3,4} {5,6,7,8}, one chroma row of VU pairs (a,b) (c,d)
    private static final byte[] FRAME = {1, 2, 3, 4, 5, 6, 7, 8, 'a', 'b', 'c', 'd'};

    /** A 4x2 instance beside the singleton, which keeps the first sizes it was asked for. */
    private static TranferYUVUtil util() throws Exception {
        Constructor<TranferYUVUtil> c = TranferYUVUtil.class.getDeclaredConstructor(int.class, int.class);
        c.setAccessible(true);
        return c.newInstance(4, 2);
    }

    @Test
    public void rotates90Clockwise() throws Exception {
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 'a', 'b', 'c', 'd'}, util().ratateYUVDegree90(FRAME));
    }

    @Test
    public void rotates270Clockwise() throws Exception {
        assertArrayEquals(new byte[]{4, 8, 3, 7, 2, 6, 1, 5, 'c', 'd', 'a', 'b'}, util().ratateYUVDegree270(FRAME));
    }

    @Test
    public void splitsTopLeft() throws Exception {
        assertArrayEquals(new byte[]{1, 2, 5, 6, 'a', 'b'}, util().splitePhoto(FRAME, 2, 2));
    }
}
