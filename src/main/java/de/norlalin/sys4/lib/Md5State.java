package de.norlalin.sys4.lib;

/**
 * This class is used to store the current state of the MD5 digest
 * 
 */
public class Md5State {
    public byte buffer[];
    public int count[];
    public int state[];

    /**
     * Starts with the standard MD5 chaining values and a zero 64-bit bit count, stored low word
     * first.
     */
    public Md5State() {
        buffer = new byte[64];
        count = new int[2];
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count[1] = count[0] = 0;
    }
};
