package xtc.driver.transfer.load;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DANodes {
  /**
   * Each node is stored already encoded, and getNext replays them in insertion order.
   */
  private ArrayList<byte[]> nodes = new ArrayList<>(1000);
  private int pos = 0;

  /**
   * Node-type= 1 --> text node.
   *
   * @param currentPSNode the current Path Synopsis Node the text node should be added to its content length.
   * @param text          the text to add to this Persistent Document.
   * @param lcaHeight     the height of the Lowest-Common-Ancestor (LCA) from the current and the last insert.
   */
  public void addTextNode(DAPathSynopsisNode currentPSNode, String text, int lcaHeight) {
    nodes.add(new ByteNode((byte) 1, currentPSNode.getPCR(), text, lcaHeight).toByte());
  }

  /**
   * Node-type= 0 --> empty element.
   *
   * @param currentPSNode The current Path Synopsis Node the element node should be added to its content length.
   * @param lcaHeight     the height of the Lowest-Common-Ancestor (LCA) from the current and the last insert.
   */
  public void addEmptyElement(DAPathSynopsisNode currentPSNode, int lcaHeight) {
    nodes.add(new ByteNode((byte) 0, currentPSNode.getPCR(), null, lcaHeight).toByte());
  }

  /**
   * Node-type= 2 --> attribute.
   *
   * @param psNode    the attribute Path Synopsis Node.
   * @param value     the value of the given attribute.
   * @param lcaHeight the height of the Lowest-Common-Ancestor (LCA) from the current and the last insert.
   */
  public void addAttribute(DAPathSynopsisNode psNode, String value, int lcaHeight) {
    nodes.add(new ByteNode((byte) 2, psNode.getPCR(), value, lcaHeight).toByte());
  }

  /**
   * Just a helper class.
   */
  private class ByteNode {
    private byte type;
    private int pcr = 0;
    private String text = null;
    private int lcaHeight = 1;

    public ByteNode(byte type, int pcr, String text, int lcaHeight) {
      this.type = type;
      this.pcr = pcr;
      this.text = text;
      this.lcaHeight = lcaHeight;
    }

    public byte[] toByte() {
      // Info byte from the low bits: bits 0-2 hold the type and bits 3-4 hold the PCR byte count
      // minus 1. Bits 5-6 hold either the text length itself (under 4 bytes) or the length field's
      // byte count minus 1. Bit 7 is set when a length field follows.
      byte infoByte = type;               //infoByte := (content follows?(1b), content-length or its byte-length(2b), PCR byte-length(2b), type(3b))
      int pcrLength = 0;                  //PCR byte-length
      if (pcr < 0x100) {
        pcrLength = 1;
      } else if (pcr < 0x10000) {
        infoByte |= 0x08;
        pcrLength = 2;
      } else if (pcr < 0x1000000) {
        infoByte |= 0x10;
        pcrLength = 3;
      } else {
        infoByte |= 0x18;
        pcrLength = 4;
      }
      byte[] textInByte = (byte[]) null;
      try {
        if (text != null) {
          textInByte = text.getBytes("utf-8");
        } else {
          textInByte = new byte[0];
        }
      } catch (UnsupportedEncodingException ex) {
      }
      int textLength = textInByte.length;
      int textBytes = 0;
      // Texts of 0 to 3 bytes keep their length in the info byte and need no length field. Null or
      // empty text leaves bits 5-6 at zero.
      if (textLength < 4) {
        if (textLength == 1) {
          infoByte |= (byte) 0x20;
        } else if (textLength == 2) {
          infoByte |= (byte) 0x40;
        } else if (textLength == 3) {
          infoByte |= (byte) 0x40;
          infoByte |= (byte) 0x20;
        }
      } else {
        infoByte |= 0x80;                    //content follows
        if (textLength < 0x100) {
          textBytes++;
        } else if (textLength < 0x10000) {
          textBytes += 2;
          infoByte |= (byte) 0x20;
        } else if (textLength < 0x1000000) {
          textBytes += 3;
          infoByte |= (byte) 0x40;
        } else if (textLength >= 0x1000000) {
          textBytes += 4;
          infoByte |= (byte) 0x40;
          infoByte |= (byte) 0x20;
        }
      }
      // Total size is the info byte, PCR bytes, length field, text, and one trailing LCA-height
      // byte. For example, type 1, PCR 5, text "hello" and LCA 2 give 81 05 05 68 65 6C 6C 6F 02,
      // nine bytes.
      byte[] value = new byte[1 + pcrLength + textBytes + textLength + 1];
      value[0] = infoByte;
      byte[] pcrBytes = DANodes.getBytes(pcrLength, pcr);
      System.arraycopy(pcrBytes, 0, value, 1, pcrBytes.length);
      byte[] textEncoding = DANodes.getBytes(textBytes, textLength);
      System.arraycopy(textEncoding, 0, value, 1 + pcrBytes.length, textBytes);
      System.arraycopy(textInByte, 0, value, value.length - textLength - 1, textLength);
      // Only the low 8 bits of lcaHeight are kept.
      value[value.length - 1] = (byte) lcaHeight;
      return value;
    }
  }

  /**
   * Gets the byte array representation of an integer value.
   *
   * @param length  the bytes to fill the integer into (e. g. 3 --> 3 byte representation, "03F091").
   * @param integer the integer to fill into the given length.
   * @return the byte array representation of an integer value.
   */
  public static byte[] getBytes(int length, int integer) {
    byte[] result = new byte[length];
    for (int i = 1; i <= length; i++) {
      // Writes big-endian, with the least significant byte in the last slot. For example, length 3
      // and 0x03F091 give 03 F0 91. Bytes beyond length are dropped, and length 0 yields an empty
      // array.
      result[length - i] = (byte) (integer & 0xFF);
      integer >>= 8;
    }
    return result;
  }

  /**
   * Returns the next Node of this DANodes.
   *
   * @return the next node.
   */
  public byte[] getNext() {
    if (pos < nodes.size()) {
      return nodes.get(pos++);
    } else {
      return null;
    }
  }

  /**
   * Returns the total number of nodes in this persistent document.
   *
   * @return the total number of nodes (appended) in this persistent document.
   */
  public int length() {
    return nodes.size();
  }
}
