package example;

import com.allabex.fs.FileSystem;
import com.allabex.fs.IndexDecompressor;

/**
 * Opens a cache directory and prints the decompressed size of each file asked for.
 * Arguments: the cache directory (ending with a separator), an index, then file ids.
 */
public class ReadCache {

    public static void main(String[] args) throws Exception {
        FileSystem fileSystem = new FileSystem(args[0]);
        System.out.println("indexes: " + fileSystem.getIndexCount());
        int index = Integer.parseInt(args[1]);
        IndexDecompressor decompressor = fileSystem.getDecompressor(index);
        for (int i = 2; i < args.length; i++) {
            int fileId = Integer.parseInt(args[i]);
            byte[] file = decompressor.getFile(fileId);
            if (file == null) {
                System.out.println("index " + index + " file " + fileId + ": missing");
            } else {
                System.out.println("index " + index + " file " + fileId + ": " + file.length + " bytes");
            }
        }
        fileSystem.shutdown();
    }

}
