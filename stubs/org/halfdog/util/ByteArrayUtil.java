/*
 * Stand-in for org.halfdog.util.ByteArrayUtil, an outside library that no
 * package registry serves. Only the members TCPConnection calls, written
 * from its callers: ints are 4 bytes, high byte first; characters 2 bytes.
 */
package org.halfdog.util;

public class ByteArrayUtil {
  public static void setBytesAsInt(byte[] data,int pos,int value) {
    for(int i=3;i>=0;i--) {
      data[pos+i]=(byte)value;
      value>>>=8;
    }
  }

  public static int getBytesAsInt(byte[] data,int pos) {
    int value=0;
    for(int i=0;i<4;i++) {
      value=(value<<8)|(data[pos+i]&0xff);
    }
    return(value);
  }

  /** Writes the characters of str, returns the position after them. */
  public static int setBytesAsStringChars(byte[] data,int pos,String str) {
    for(int i=0;i<str.length();i++) {
      data[pos++]=(byte)(str.charAt(i)>>8);
      data[pos++]=(byte)str.charAt(i);
    }
    return(pos);
  }

  public static String getBytesAsStringChars(byte[] data,int pos,int length) {
    char[] chars=new char[length];
    for(int i=0;i<length;i++,pos+=2) {
      chars[i]=(char)(((data[pos]&0xff)<<8)|(data[pos+1]&0xff));
    }
    return(new String(chars));
  }
}
