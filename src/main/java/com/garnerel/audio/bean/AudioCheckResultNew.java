/*
 * Serializable holder for an audio reply carrying a message, a code and one nested record with a
 * name, file path and description, with no parsing of its own.
 */
package com.garnerel.audio.bean;

import java.io.Serializable;

public class AudioCheckResultNew implements Serializable {

    public String msg;
    public Integer code;
    public DataDTO data;

    public static class DataDTO implements Serializable {

        public Integer status;
        public String name;
        public String filePath;
        public String description;
        public Integer id;
        public Object createBy;
        public String createTime;
        public Object updateBy;
        public String updateTime;
        public Object remark;
    }
}
