/*
 * Splits a long message into pieces of chunkSize characters and logs each through Logger at debug
 * or info level, in order. chunkAt works out piece index's bounds and cuts the last piece short at
 * the message end.
 */
package app.logging;

public final class LogChunker {
   /**
    * Must stay positive: at zero, index * chunkSize is always 0, and the loops never end for a
    * non-empty message.
    */
   public static int chunkSize = 1000;

   public static void debugChunked(String tag, String message) {
      // 2500 characters give chunks of 1000, 1000 and 500; 2000 give two, and an empty message none.
      for(int index = 0; index * chunkSize < message.length(); ++index) {
         Logger.debug(tag, chunkAt(index, message));
      }

   }

   public static void infoChunked(String tag, String message) {
      for(int index = 0; index * chunkSize < message.length(); ++index) {
         Logger.info(tag, chunkAt(index, message));
      }

   }

   public static String chunkAt(int index, String message) {
      int end = (index + 1) * chunkSize;
      if (end > message.length()) {
         end = message.length();
      }

      return message.substring(index * chunkSize, end);
   }
}
