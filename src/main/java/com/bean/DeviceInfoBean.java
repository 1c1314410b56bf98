/*
 * Holds a response made of a status code, a message and a list of device entries, with no
 * behaviour of its own; the class and each entry are Serializable so they can go through Java
 * serialization.
 */
package com.bean;

import java.io.Serializable;
import java.util.List;

public class DeviceInfoBean implements Serializable {

    private Integer code;
    private String msg;
    public List<DataDTO> data;


    public static class DataDTO implements Serializable{

        public Integer id;
        public String productId;
        public String productName;
        public String vendorId;
        public String manufactureName;
        /**
         * Typed as Object so any value fits, but serialization throws NotSerializableException if
         * the held value is not Serializable; the same holds for updateBy and remark.
         */
        public Object createBy;
        public String createTime;
        public Object updateBy;
        public String updateTime;
        public Object remark;
        public String serialNum;
        public String playChannel;
        public String chipType;
        public String recordChannel;
        public String playSr;
        public String recordSr;
        public String playDepth;
        public String recordDepth;
        public String dsd;
        public String extra;
        public List<String> playChannelList;
        public List<String> recordChannelList;
        public List<String> playSrList;
        public List<String> recordSrList;
        public List<String> playDepthList;
        public List<String> recordDepthList;

    }
}
