/*
 * Serializable holder for a version reply with a message, a code and a nested release record; it
 * has no parsing of its own, so other code fills the fields.
 */
package com.garnerel.audio.bean;

import java.io.Serializable;

public class AppVersionNew implements Serializable {

    public String msg;
    public Integer code;
    public DataDTO data;

    public static class DataDTO implements Serializable {

        public Integer status;
        public String name;
        public String log;
        public String filePath;
        public Integer type;
        public Integer code;
        public String appId;
        public Object createBy;
        private String createTime;
        public Object updateBy;
        public String updateTime;
        public Object remark;
        public Integer id;
    }
}
