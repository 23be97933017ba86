package xtc.driver.transfer.compression;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressionUtil {

  /**
  * Applies decompression method.
  * TODO: support more compression methods.
  *
  * @param in input to apply decompression method.
  * @param compression to be applied.
  * @return InputStream.
  * @throws IOException.
  */
  public static InputStream applyDecompression(InputStream in, Compression compression) throws IOException{
    // Every value other than GZIP, including NONE, returns the stream unchanged.
    switch (compression) {
      case GZIP:
        in = new GZIPInputStream(in);
        break;
      default:
        break;
    }
    return in;
  }

  /**
 * Applies compression to the source stream.
 * TODO: use better approach to support broader compression method.
 * 
 * @param in stream to compress
 * @param compression method to apply
 * @return compressed stream
 * @throws IOException
 * @throws FileNotFoundException
 */
  public static InputStream applyCompression(InputStream in, Compression compression) throws IOException, FileNotFoundException {
    switch (compression) {
      case NONE:
        return in;
      case GZIP:
        // The whole input is compressed into a temporary file first. The source is therefore read
        // to the end and closed here, and the file is removed only when the JVM exits.
        File sourceFile = File.createTempFile("tmp", "gz");
        sourceFile.deleteOnExit();
        OutputStream out = new GZIPOutputStream(new FileOutputStream(sourceFile));
        // Copies in 16 KiB chunks until read returns -1.
        byte[] b = new byte[16384];
        int length;
        while ((length = in.read(b)) != -1){
          out.write(b, 0, length);
        }
        in.close();
        out.close();
        return new BufferedInputStream(new FileInputStream(sourceFile.getAbsolutePath()));
    }
    // Reached only for enum values that have no case above.
    throw new IOException(String.format("Unsupported compression type: %s", compression));
  }
}
