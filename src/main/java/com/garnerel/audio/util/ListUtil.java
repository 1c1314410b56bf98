/*
 * Deep-copies a list by Java-serializing it into an in-memory byte array and reading it back, so
 * the list and every element must be Serializable.
 */
package com.garnerel.audio.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ListUtil {

  //此方法不通用
  public static <E> List<E> deepCopy(List<E> list) {

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(list); //系列之后的数据在内存中,不在文件硬盘上.

      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bis);
      // Unchecked cast; the result has whatever list type was serialized.
      return (List<E>) ois.readObject();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // After any failure, such as a non-serializable element, the trace is printed and an empty
    // ArrayList is returned, so a caller cannot tell failure from an empty input.
    return new ArrayList<>();
  }
}
