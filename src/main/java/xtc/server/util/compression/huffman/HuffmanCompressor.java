package xtc.server.util.compression.huffman;

import xtc.server.util.compression.TextCompressor;

/**
 * A text compressor that codes each byte of a text by a static Huffman table.
 */
public interface HuffmanCompressor extends TextCompressor {
}
