/*
 * Reads text resources bundled with the application line by line, with CRLF as the only line
 * separator. All state is static, so only one file can be open at a time, and open must come
 * before readLine. Characters wait in a buffer that doubles in size when a line does not fit.
 */
import java.io.IOException;
import java.io.InputStream;

final class LineReader
{
    private static BufferedInput reader;
    private static char[] buffer;
    /**
     * The unread text is buffer[start .. start+length); a length of -1 marks the end of the file.
     */
    private static int start;
    private static int length;

    public static void open(String path)
        throws IOException
    {
        // Created once and reused for every file opened later.
        if (reader == null)
            reader = new BufferedInput(1024, 1024, true);

        InputStream resourceStream;
        // The path is resolved against the class of Talk.instance.
        if ((resourceStream = Talk.instance.getClass().getResourceAsStream(path)) == null)
            throw new IOException("Can't open file " + path);

        reader.close();
        reader.setInput(resourceStream);
        buffer = new char[1024];
        length = 0;
        start = 0;
    }

    public static void close()
    {
        if (reader != null)
            reader.close();
    }

    public static String readLine()
        throws IOException
    {
        while (reader != null && length >= 0)
        {
            int index;
            // For "ab\r\ncd" with start 0 and length 6, index is 2, so "ab" is returned, start
            // becomes 4 and length becomes 2.
            if ((index = indexOfCrlf(buffer, start, length)) != -1)
            {
                String s = new String(buffer, start, index - start);
                length -= (index + 2) - start;
                start = index + 2;
                return s;
            }
            // Moves the unread text to the front of the buffer to make room for the next read.
            if (start > 0)
            {
                System.arraycopy(buffer, start, buffer, 0, length);
                start = 0;
            }
            // A full buffer without a CRLF holds part of a longer line, so it grows to take the
            // rest.
            if (length == buffer.length)
            {
                char[] larger = new char[buffer.length * 2];
                System.arraycopy(buffer, 0, larger, 0, length);
                buffer = larger;
            }
            int charsRead;
            // At the end of input, any text left is returned as a last line without a CRLF. length
            // then becomes -1 so that later calls return null.
            if ((charsRead = reader.read(buffer, start + length, buffer.length - length)) <= 0)
                if (length > 0)
                {
                    String s1 = new String(buffer, start, length);
                    length = -1;
                    return s1;
                } else
                {
                    length = -1;
                    return null;
                }
            length += charsRead;
        }
        return null;
    }

    private static int indexOfCrlf(char[] data, int start, int length)
    {
        // A '\r' at the end of the data is not matched, so it waits for the next read to bring its
        // '\n'.
        for (int i = start; i < start + length; i++)
            if (data[i] == '\r' && i + 1 < start + length && data[i + 1] == '\n')
                return i;

        return -1;
    }
}
