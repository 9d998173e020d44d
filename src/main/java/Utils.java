import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers. Most catch their own failures and return a fallback such as null, 0 or an empty
 * string instead of throwing.
 */
final class Utils 
{
  /**
   * Characters that urlEncode copies unchanged, besides letters, digits and space.
   */
  private final static char[] URLENCODE_IIGNORE  =  "-_.!~*'()".toCharArray();
  
  
  /**
   * Prints an error into debug stream and posts it to the log
   * @param e
   * @param txt
   */
  public static void logError(Throwable e, String txt){
    // Everything is inside the try so logging never throws back into the caller. Pass "" rather
    // than null for no context, because a null txt ends the call here and nothing is printed or
    // logged.
    try{
      String msg = Utils.currentTimeStamp()+": ERR: "+(txt.length()>0?txt+" - ":"")+e.toString();
      System.out.println(msg);
      e.printStackTrace();
      postLog(msg);
      // Out-of-memory is recognised by the class name inside e.toString(). A txt that contains
      // that word also triggers the handler.
      if(msg.indexOf("OutOfMemoryError")!=-1)
        Talk.baseScreen.handleOutOfMemory(Talk.display.getCurrent());
    }catch(Throwable e2){}
    
  }
  
  
  
  /**
   * Prints an error into debug stream and posts it to the log
   * @param e
   */
  public static void logError(Throwable e){
    logError(e, "");
  }
  
  /**
   * Adds a log line, trimming the history when it grows too long
   * @param s
   */
  private static void postLog(String s){
    try{
      // Checked before every add so the log history stays bounded.
      if((Talk.baseScreen).getItemCount()>10)
        (Talk.baseScreen).removeItem(0);
      (Talk.baseScreen).append(new ListItem(Talk.baseScreen, new TextData(s, (Talk.baseScreen).getPlainFont(), 0), null, true));
    }catch(Throwable e2){}
  }
  
  /**
   * Loads an image from a path
   * @param path 
   * @return null on failure
   */
  public static Image loadImage(String path){
    try{
        // Any failure, such as a missing resource or an unreadable format, gives null, so callers
        // must check the result.
        return Image.createImage(path);
    } catch(Throwable e){
      return null;
    }
  }
  
  /**
   * Returns current date in YYYY-MM-DD format
   * @return
   */
  public static String currentDate(){
    return formatDate(System.currentTimeMillis());
  }
  
  /**
   * Formats a time as YYYY-MM-DD
   * @param time
   * @return
   */
  public static String formatDate(long time){
    // Uses the default time zone. Calendar.MONTH is zero-based, so 0 is printed as 01.
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(time));
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH)+1;
    int day = c.get(Calendar.DAY_OF_MONTH);
    String result = ""+year+"-";
    result+=month<10?"0"+month:month;
    result+="-";
    result+=day<10?"0"+day:day;
    
    return result;
  }
  
  /**
   * Parses a time-stamp and returns unix time 
   * @param stamp
   * @return 0 on failure
   */
  public static long parseTimeStamp(String stamp){
    // Fields are read by position only: year 0-3, month 4-5, day 6-7, hour 9-10, minute 12-13,
    // second 15-16. The characters at 8, 11 and 14 are never checked. Shorter input throws and
    // ends up returning 0.
    try{
      Calendar c = Calendar.getInstance();
      int year = Integer.parseInt(stamp.substring(0, 4));
      int month = Integer.parseInt(stamp.substring(4, 6));
      int day = Integer.parseInt(stamp.substring(6, 8));
      int hour = Integer.parseInt(stamp.substring(9, 11));
      int min = Integer.parseInt(stamp.substring(12, 14));
      int sec = Integer.parseInt(stamp.substring(15, 17));
      c.set(Calendar.YEAR, year);
      c.set(Calendar.MONTH, month-1);
      c.set(Calendar.DAY_OF_MONTH, day);
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, min);
      // MILLISECOND is never set, so the result keeps the millisecond part of the current time.
      c.set(Calendar.SECOND, sec);
      return c.getTime().getTime();
    }catch(Throwable e){
      logError(e, "Utils.timeFromStamp");
    }
    // 0 means failure and cannot be told apart from the epoch itself.
    return 0;
  }
  
  
  
  /**
   * Returns current time in HH:MM format
   * @return
   */
  public static String currentTime(){
    return formatTime(System.currentTimeMillis());
  }
  
  /**
   * Formats a time as HH:MM
   * @param time
   * @return
   */
  public static String formatTime(long time){
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(time));
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int min = c.get(Calendar.MINUTE);
    // 24-hour clock with both fields zero-padded, so 9:05 gives "09:05".
    String result = (hour<10?("0"+hour):(""+hour))+":";
    result+=min<10?("0"+min):(""+min);
    return result;
  }
  
  /**
   * Returns current time-stamp HH:MM:SS
   * @return
   */
  private static String currentTimeStamp(){
     return formatTimeStamp(System.currentTimeMillis());    
  }
  
  /**
   * Formats a time as HH:MM:SS
   * @param time
   * @return
   */
  private static String formatTimeStamp(long time){
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(time));
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int min = c.get(Calendar.MINUTE);
    int sec = c.get(Calendar.SECOND);
    String result = (hour<10?("0"+hour):(""+hour))+":";
    result+=(min<10?("0"+min):(""+min))+":";
    result+=sec<10?("0"+sec):(""+sec);
    return result;
  }

  
  /**
   * Converts UTF16 into UTF8
   * @param s
   * @return
   */
  public static byte[] toUtf8(String s)
  {
    // Every char becomes at most 3 bytes, so a buffer of 3 * length cannot overflow. Only the used
    // part is returned. Each char is encoded alone, so a surrogate pair becomes two 3-byte
    // sequences. Example: 0xE9 becomes 0xC3 0xA9.
    int i = s.length();
    byte[] buffer = new byte[3 * i];
    int first = 0;
    char c;
    for (int n = 0; n < i; n++)
    {
      c = s.charAt(n);
      if (c <= 0x7f)
      {
        buffer[(first++)] = (byte)c;
      }
      else if (c <= 0x7FF)
      {
        buffer[(first++)] = (byte)(0xC0 | c >> 6);
        buffer[(first++)] = (byte)(0x80 | c & 0x3F);
      }
      else
      {
        buffer[(first++)] = (byte)(0xE0 | c >> 12);
        buffer[(first++)] = (byte)(0x80 | c >> 6 & 0x3F);
        buffer[(first++)] = (byte)(0x80 | c & 0x3F);
      }
    }

    byte[] utfBuffer = new byte[first];
    System.arraycopy(buffer, 0, utfBuffer, 0, first);
    return utfBuffer;
  }
  
  /**
   * Replaces every occurrence of 'pattern' with 'replace'
   * @param source
   * @param pattern
   * @param replace
   * @return
   */
  public static String replaceAll(String source, String pattern, String replace){
    // Matches are non-overlapping and taken left to right, so "aaa" with "aa" replaced by "b"
    // gives "ba". pattern must not be empty, or i never advances.
    StringBuffer s = new StringBuffer();
    int i=0;
    for (;;){
        int j = source.indexOf(pattern, i);
        if (j == -1){
            break;
        }else{
            s.append(source.substring(i, j));
            s.append(replace);
            i = j + pattern.length();
        }
    }
    
    // Copies the text after the last match, or the whole source if nothing matched.
    if (i<source.length()){
        s.append(source.substring(i));
    }
    return s.toString();
  }

  
  /**
   * Escapes XML special chars
   * @param s
   * @return 
   */
  public static String escapeXml(String s)
  {
        // Replaces all five predefined XML entities, so the result fits text nodes and either kind
        // of quoted attribute. All other characters pass through unchanged.
        StringBuffer str = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
          char c = s.charAt(i);
          if (c=='&'){
            str.append("&amp;");
          }else if (c=='\''){
            str.append("&apos;");
          }else if (c=='>'){
            str.append("&gt;");
          }else if (c=='<'){
            str.append("&lt;");
          }else if (c=='"'){
            str.append("&quot;");
          }else{
            str.append(c);
          }
        }
        return str.toString();
   }
  
  /**
   * Returns substring before 'sep'
   */
  public static String substringBefore(String str, String sep){
    int i = str.indexOf(sep);
    // Gives "" when sep is absent, unlike beforeSlash, which returns the whole string.
    return i!=-1?str.substring(0, i):"";
  }
  
  /**
   * Returns substring after 'sep'
   */
  public static String substringAfter(String str, String sep){
    int i = str.indexOf(sep);
    return i!=-1?str.substring(i+sep.length()):"";
  }
  
  /**
   * Returns substring between 'sep1' and 'sep2'
   */
  public static String substringBetween(String str, String sep1, String sep2){
    int i = str.indexOf(sep1);
    if(i!=-1){
      // sep2 is searched only after the end of sep1. "a[b]c" with "[" and "]" gives "b".
      int j = str.indexOf(sep2, i+sep1.length());
      if(j!=-1)
        return str.substring(i+sep1.length(), j);
    }
    return "";
  }
  
  
  
  /**
   * Splits a string by 'sep'
   * @param str
   * @param sep
   * @return
   */
  public static Vector splitString(String str, String sep){
    // Repeated separators give empty items, but a trailing separator adds none: "a,,b," gives [a,
    // "", b]. An empty str gives an empty Vector. sep must not be empty.
    int start = 0;
    int currentIndex = 0;
    
    Vector items = new Vector();
    
    for (;;){
        currentIndex = str.indexOf(sep, start);
        if (currentIndex == -1){
            break;
        }
        else{
            items.addElement(str.substring(start, currentIndex));
            start = currentIndex + sep.length();
        }
    }
    
    if (start < str.length()){
       items.addElement(str.substring(start));
    }
    return items;
  }
  
   
  public static long randomDigits(int length){
    // Leading zeros vanish when parsed. A length of 0, or 19 or more digits, can throw
    // NumberFormatException.
    return Long.parseLong(randomString(length, "0123456789"));
  }
  
  public static String randomHex(int length){
    return randomString(length, "abcdef0123456789");
  }
  
  public static String randomAlphanumeric(int length){
    return randomString(length, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
  }
  
  
  
  /**
   * Builds a random string of 'len' characters taken from 'chars'
   * @param len
   * @param chars
   * @return
   */
  private static String randomString(int len, String chars){
    StringBuffer str = new StringBuffer();
    try{
      // Seeded from the clock on every call. On failure the characters built so far are returned.
      SeededRandom r = new SeededRandom(System.currentTimeMillis());
      int charsLen = chars.length();
      for(int i=0; i<len; i++){
        str.append(chars.charAt(r.nextInt(charsLen)));
      }
    }catch(Throwable e){
      Utils.logError(e, "Utils::randomString");
    }
    return str.toString();
  }
  
  /**
   * @param param
   * @return null on failure
   */
  public static String getSystemProperty(String param){
  try
    {
      // Any throwable, such as a SecurityException, becomes null, the same as an undefined key.
      return System.getProperty(param);
    }
    catch (Throwable t)
    {
    }
    return null;
  }
  
  public static boolean classExists(String forName){
    try{
      // Only ClassNotFoundException is caught. Other errors raised while loading the class
      // propagate.
      Class.forName(forName);
      return true;    
    }catch (ClassNotFoundException e){
    }
    return false;
  }
  
 
  /**
   * Guesses the device vendor from the platform name and vendor-specific classes
   * @return -1 if unknown
   */
  public static int detectPlatform(){
    // Tests run top to bottom and the first hit wins, so a device that matches several tests gets
    // the earliest code.
    int device = -1;
    String platform=Utils.getSystemProperty("microedition.platform");
    // A missing property becomes "", so only the class and property probes can match.
    platform= platform!=null?platform.toLowerCase():"";
    if(platform.startsWith("vs")){ 
       device =11;
    } else if(platform.startsWith("rim wireless")){
       device = 10;
    } else if(platform.indexOf("sagem")!=-1){
       device = 12;
    } else if(platform.indexOf("nokia")!=-1
                 || platform.equals("siemens_sx1")
                 || platform.equals("sendo x")
                 || platform.equals("panasonic x700")){
      device = 0;
    }else if(platform.indexOf("palm")!=-1){
       device = 7;
    }else if(platform.indexOf("intent jte")!=-1){
       device = 14;
    }else if(classExists("com.siemens.mp.lcdui.Image")){
       device =2;
    }else if(platform.indexOf("sonyericsson")!=-1
            || platform.equals("symbian os")
            || classExists("com.sonyericsson.IMEI")
            || classExists("com.sonyericsson.imei")){
       device =3;
    }else if(
            //Motorola APIs:
            classExists("com.motorola.phonebook.PhoneBookRecord") ||
            classExists("com.motorola.Dialer") ||
            classExists("com.motorola.phone.Dialer") ||
            classExists("com.motorola.graphics.j3d.Light") ||
            classExists("com.motorola.lwt.ComponentScreen") ||
            classExists("com.motorola.game.GameScreen")||
            classExists("com.motorola.funlight.FunLight")||
            classExists("com.motorola.multimedia.Lighting")||
            classExists("com.motorola.io.ConnectorEvent")||
            classExists("com.motorola.extensions.ScalableJPGImage")||
            getSystemProperty("batterylevel")!=null ||
            getSystemProperty("BatteryLevel")!=null
            ){
       device = 1;
    }else if(classExists("com.samsung.util.AudioClip")
           ||classExists("com.samsung.util.LCDLight")
           ||classExists("com.samsung.util.SM")
           ||classExists("com.samsung.util.SMS")
           ||classExists("com.samsung.util.Vibration")){
       device = 4;
    } else if(platform.startsWith("sunmicrosystem")){
       device =15;
    }
    return device;
   }
  
  /**
   * Adds 'brightness' to each RGB component, clamped to 0..255
   * @param col
   * @param brightness
   * @return
   */
  public static int adjustColor(int col, int brightness){

    // Bits above 0xffffff are dropped from the result. adjustColor(0xF01010, 32) gives red 0x110
    // clamped to 0xFF, so the result is 0xFF3030. A negative brightness darkens.
    int blue = (col & 0xff) + brightness;
    int green = ((col & 0xff00) >> 8) + brightness;
    int red = ((col & 0xff0000) >> 16) + brightness;

    if (blue<0) blue  = 0;
    if (blue>255) blue  = 255;

    if (green<0) green  = 0;
    if (green>255) green  = 255;

    if (red<0) red  = 0;
    if (red >255) red  = 255;

    return blue | (green << 8) | (red << 16);

  }
  
  /**
   * username
   * @param str
   * @return
   */
  public static String localPart(String str){
    String toReturn=str;
    // Splits at the first '@'. Without '@' the whole string is the local part.
    int i=str.indexOf('@');
    if (i!=-1)
      toReturn= str.substring(0,i);
    return toReturn; 
  }
  
    
  /**
   * domain
   * 
   * @param str
   * @return
   */
  public static String domainPart(String str){
    String toReturn="";
    int i=str.indexOf('@');
    // Everything after the first '@', so "a@b@c" has domain "b@c", which isValidEmail rejects.
    if (i!=-1)
      toReturn= str.substring(i+1);
    return toReturn; 
  }
  
  /**
   * Checks only that both parts are non-empty and use allowed characters. "a@b" passes.
   */
  public static boolean isValidEmail(String name){
    String local=Utils.localPart(name);
    String domain=Utils.domainPart(name);       
    //local part must be greater then 0
    if (local.length()==0) return false;

    //domain must not be empty
    if (domain.length()==0) return false;

    //username part can contain characters in a-zA-Z0-9 ranges and .-_% symbols
    for (int i=0;i<local.length();i++){
      char c=local.charAt(i);
      if ((c<'0' || c>'9') && (c<'a' || c>'z') && (c<'A' || c>'Z') && c!='.' && c!='-' && c!='%' && c!='_') return false;
    }

    //domain name part
    for (int i=0;i<domain.length();i++){
      char c=domain.charAt(i);
      if ((c<'0' || c>'9') && (c<'a' || c>'z') && (c<'A' || c>'Z') && c!='.' && c!='-') return false;
    }

    return true;      
  }
  
  public static boolean isPrintableAscii(String str){
    for(int i=0; i<str.length(); i++){
      char ch = str.charAt(i);
      // Accepts space through '~'. An empty string returns true.
      if(ch<0x20 || ch>=0x7f)
        return false;
    }
    return true;
  }
  
  /**
   * Keeps only digits and prefixes them with '+'
   * @param number
   * @return
   */
  public static String toPhoneNumber(String number){
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<number.length(); i++){
      char ch = number.charAt(i);
      if(ch>='0' && ch<='9'){
        buf.append(ch);
      }
    }
    // '+' is added only when at least one digit was found, so "(012) 34" gives "+01234" and "abc"
    // gives "".
    if(buf.length()>0){
      buf.insert(0, '+');
    }
    return buf.toString();
  }
  
  public static String digitsOnly(String str){
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<str.length(); i++){
      char ch = str.charAt(i);
      if(ch>='0' && ch<='9'){
        buf.append(ch);
      }
    }
    return buf.toString();
  }
  
  /**
   * Hex string left-padded with zeroes to 8 digits
   * @param value
   * @return
   */
  public static String toHex8(int value){
    // Integer.toHexString treats the value as unsigned, so -1 gives "ffffffff" and 255 is padded
    // to "000000ff".
    String result = Integer.toHexString(value);
    final String ZEROES = "00000000";
    if(result.length()<8){
      result = ZEROES.substring(0, 8-result.length()) + result;
    }
    return result;
  }
  
  /**
   * Expects 0..255 and always writes two lowercase hex digits: 10 gives "%0a".
   */
  private static String percentHex(int b){
    String result = "%";
    if(b<0x10){
      result = result +"0";
    }
    result = result + Integer.toHexString(b); 
    return result;
  }
  
  /**
   * URL-encodes a string, encoding non-ASCII chars as UTF-8
   * @param str
   * @return
   */
  public static String urlEncode(String str) {
    // Form-style encoding: space becomes '+'. Other characters become percent-escaped UTF-8 bytes
    // using the same layout as toUtf8, so 0xE9 gives "%c3%a9".
    StringBuffer buffer = new StringBuffer();
    int len = str.length();
    for(int i = 0; i<len; i++){
      char c = str.charAt(i);
       
      if((int)'A' <= c && c <= (int) 'Z'){ 
        buffer.append((char)c);
        continue;
      } 
      if((int)'a' <= c && c <= (int) 'z'){ 
        buffer.append((char)c);
        continue;
      }  
      if((int)'0' <= c && c <= (int) '9'){ 
        buffer.append((char)c);
        continue;
      } 
      if(c == ' '){ 
        buffer.append('+');
        continue;
       } 
      boolean allow = false;
      for(int j = 0; j<URLENCODE_IIGNORE.length; j++){
          if(c == URLENCODE_IIGNORE[j]){
            allow = true;
            break;
          }
      }
      if(allow){ 
        buffer.append((char)c); 
        continue;
      } 
    
      if(c<0x80){ // 7 bit ascii
        buffer.append(percentHex(c));
      } else if(c<0x800){ // 11 bit unicode
        buffer.append(percentHex(0xC0 | (c>>6)));
        buffer.append(percentHex(0x80 | (c & 0x3F)));
      } else{ // 16 bit unicode
        buffer.append(percentHex(0xE0 | (c >> 12)));
        buffer.append(percentHex(0x80 | ((c >> 6) & 0x3F)));
        buffer.append(percentHex(0x80 | (c & 0x3F))); 
     }
    } 
    return buffer.toString();
  } 
  
  /**
   * 
   * @param url
   * @return
   * @throws java.io.IOException
   */
  public static Image loadImageFromUrl(String url) throws IOException{
    // A leading '/' means a resource packaged with the application. Only http and https are
    // fetched. Anything else throws.
    if(url.startsWith("/")){ // internal app resource
      return Image.createImage(url);
    } else if(url.startsWith("http:") || url.startsWith("https:")){ // resource from web
      HttpConnection conn = null;
      DataInputStream dis = null;
      try{
        conn = (HttpConnection) Connector.open(url);
        // A declared Content-Length is required. An unknown length of -1 fails instead of reading
        // to end of stream.
        int len = (int)conn.getLength();
        if(len<=0)
          throw new IOException("Content length is missing");

        dis = conn.openDataInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The chunk is at most 1 KB and never larger than the body.
        byte[] chunk = new byte[Math.min(len, 1024)];
        int remaining = len;
        while(remaining > 0){
          // Reads never go past the declared length. A stream that ends early throws EOFException
          // instead of decoding a partial image.
          int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
          if(n < 0)
            throw new EOFException();
          bos.write(chunk, 0, n);
          remaining -= n;
        }
        byte[] data = bos.toByteArray();
        return Image.createImage(data, 0, data.length);
      }finally{
        // The stream is closed before the connection, on success and on failure.
        if(dis != null)
          dis.close();
        if(conn != null)
          conn.close();
      }
    } else{
      throw new IOException("Unsupported media");
    }
  }
  
  /**
   * Calculates how much padding should be added so that the current
   * length reaches 75% of the total length
   * @param totalLength
   * @param currentLength
   * @return
   */
  public static int paddingNeeded(int totalLength, int currentLength){
    // totalLength must be positive. Percentages are truncated integers. Example: total 7, current
    // 2 gives 28%, len 3, and 5 * 100 / 7 = 71%, which is still under 75, so one more byte gives
    // 4.
    if(currentLength*100/totalLength < 75
        && (Talk.platform == 0
            || Talk.platform == 10)){
      int len = (75-currentLength*100/totalLength)*totalLength/100;
      if((currentLength+len)*100/totalLength < 75){
        len++;
      }
      return len;
    } else{
      return 0;
    }
  }
  
  /**
   * Formats number of KB
   * @param len
   * @return
   */
  public static String formatKilobytes(int len){
    int majorPart = len / 1024;
    // One decimal digit taken from the remainder divided by 103, always 0..9 and truncated: 1536
    // gives "1.4".
    int minorPart = (len - majorPart * 1024) / 103;
    return ""+majorPart+ "." + minorPart;
  }
 
  
  /**
   * Returns string after "/"
   * @return
   */
  public static String afterSlash(String str){
    // Splits at the first slash and gives "" when there is none.
    int i=str.indexOf('/');
    if(i!=-1){
      return str.substring(i+1);
    }
    return "";  
  }

    /**
   * Returns string before "/" if present
   * @return
   */
  public static String beforeSlash(String str){
    String toReturn=str;
    int i=str.indexOf('/');
    if(i!=-1){
      toReturn= str.substring(0,i);
    } 
  return toReturn;  
  }
  
  /**
   * 
   * @param g
   * @param x0
   * @param y0
   * @param x1 width
   * @param y1 height
   * @param d corner size
   */
  public static void drawRoundedRect(Graphics g, int x0, int y0, int x1, int y1, int d){
    // Coordinates are inclusive line endpoints, so the outline spans width + 1 by height + 1
    // pixels. Corners are straight diagonals of size d. d should not exceed half the width or
    // height.
    g.drawLine(x0, y0+d, x0, y0+y1-d);
    g.drawLine(x0 + d, y0+y1, x0+x1-d, y0+y1);
    g.drawLine(x0+x1, y0+d, x0+x1, y0+y1-d);
    g.drawLine(x0+d, y0, x0+x1-d, y0);
    
    g.drawLine(x0, y0+d, x0+d, y0);
    g.drawLine(x0+x1-d, y0, x0+x1, y0+d);
    g.drawLine(x0+x1,y0+y1-d, x0+x1-d, y0+y1);
    g.drawLine(x0, y0+y1-d, x0+d, y0+y1);
  } 
  
  /**
   * 
   * @param g
   * @param x0
   * @param y0
   * @param x1 width
   * @param y1 height
   * @param d corner size
   */
  public static void fillRoundedRect(Graphics g, int x0, int y0, int x1, int y1, int d){
    // Two overlapping rectangles form a cross, and the four triangles fill the cut corners along
    // the same diagonals drawRoundedRect uses.
    g.fillRect(x0+d, y0, x1-2*d, y1);
    g.fillRect(x0, y0+d, x1, y1-2*d);
    
    g.fillTriangle(x0, y0+d, x0+d, y0, x0+d, y0+d);
    g.fillTriangle(x0+x1-d, y0, x0+x1, y0+d, x0+x1-d, y0+d);
    g.fillTriangle(x0+x1,y0+y1-d, x0+x1-d, y0+y1, x0+x1-d, y0+y1-d);
    g.fillTriangle(x0, y0+y1-d, x0+d, y0+y1, x0+d, y0+y1-d);
  }  
}
