package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Random;

/**
 * reference string generator
 * 
 */
public class RefGen
{

    /**
     * @param random
     *            a random generator
     * @param locality
     *            of reference in [0..1] where 0 means that no block in cache has
     *            any reference and 1 denoting repeated access to the few blocks
     *            in cache
     * @param refCount
     *            length of returned reference array
     * @param blockCount
     *            range of pageNos that may occur in the returned array
     * @return an array of page accesses with simulated locality of reference
     */
    public static int[] generateRefs(Random random, double locality, int refCount,
            int blockCount)
    {
        int[] res = new int[refCount];
        // Example: locality 0.8 and blockCount 100 give marker 80, so 80% of references hit the 20
        // pages 80-99. Clamping keeps both ranges nonempty when blockCount is at least 2.
        int marker = (int) ((locality) * blockCount);
        if (marker == 0)
            marker++;
        if (marker == blockCount)
            marker--;
        for (int i = 0; i < res.length; i++)
        {
            double select = random.nextDouble();
            if (select < locality)
            {
                res[i] = random.nextInt(blockCount - marker) + marker;
            }
            else
            {
                res[i] = random.nextInt(marker);
            }
        }

        return res;
    }

    public static boolean[] genearateOps(Random random, double writePtage, int refCount)
    {
        boolean[] res = new boolean[refCount];
        for (int i = 0; i < res.length; i++)
        {
            // Each entry is true with probability writePtage.
            res[i] = random.nextDouble() < writePtage;
        }
        return res;
    }

    public static byte[] makeBlock(int blockSize, Random rand)
    {
        final byte[] block = new byte[blockSize];
        for (int i = 0; i < block.length; i++)
        {
            // Casting 0-255 to byte covers every byte value.
            block[i] = (byte) rand.nextInt(256);
        }
        return block;
    }
}
