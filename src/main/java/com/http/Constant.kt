/*
 * Holds app-wide keys, numbers, the log tag, server addresses and topic paths in a companion
 * object, so callers read them as Constant.X without making an instance. Every member is const
 * except MapIntent, which is a mutable flag shared by the whole process. BASE_URL is the address
 * apiDeviceService passes to the Retrofit client.
 */
package com.http

class Constant {
    companion object {
        // 参数空的 一般代表全部
        const val ALL = "All"

        // 检索 - 总搜索
        const val History_Search_All = "History_Search_All"

        // 检索 - 个人搜索
        const val History_Search = "History_Search"

        const val ApplyInfo = "ApplyInfo"

        // 获取用户信息
        const val UserInfo = "UserInfo"

        // 第一次进入APP
        const val FIRST_OPEN = "first_open"

        const val RQX = "rqx"

        // 数字
        const val NUMBER_ONE = 1
        const val NUMBER_TWO = 2
        const val NUMBER_THREE = 3
        const val NUMBER_50 = 50
        const val NUMBER_51 = 51
        const val NUMBER_52 = 52
        const val NUMBER_53 = 53
        
        const val NUMBER_60 = 60
        const val NUMBER_61 = 61
        const val NUMBER_62 = 62
        const val NUMBER_63 = 63
        const val NUMBER_64 = 64
        const val NUMBER_65 = 65
        const val NUMBER_66 = 66
        const val NUMBER_67 = 67
        const val NUMBER_68 = 68
        const val NUMBER_200 = 200
        // log 日志
        const val TAG = "HearLOG"

        /**
         * Unlike the rest, this is a plain var, so any code can change it, and every reader sees
         * the same process-wide value.
         */
        var MapIntent = false;

        // 登录key
        const val TOKEN = "TOKEN"

        // 用户uid
        const val UID = "UID"

        // 网络请求BaseUrl
        const val BASE_URL = "https://api.example"
        const val  hostUrl = "http://iot.example:9780/"

        // 经度
        const val longitude = "longitude"

        // 纬度
        const val latitude = "latitude"

        // 城市
        const val cityCode = "cityCode"

        // 映射
        const val OBJECT = "object"
        const val getParamReply = "upthrough/iotcentre/device/para_get_reply"
        /**
         * Ends with a slash and has no trailing segment, so it reads as a prefix that is joined to
         * something else before use.
         */
        const val topicDown = "downthrough/"
        const val topicInitClose = "upthrough/iotcentre/device/buslog"
        const val setParamReply = "upthrough/iotcentre/device/para_set_reply"
        const val setCmd = "upthrough/iotcentre/device/cmd"
        const val DEVICE_ID = "device_id"

        const val DEVICE_SILOOPTIONS = "device_siloOptions"
        const val DEVICE_PUMPOPTIONS = "device_pumpOptions"
        const val DEVICE_INITVALUES = "device_initValues"
        const val DEVICE_CLEAN_STEP = "device_clean_step"
        const val DEVICE_CLEAN_STEP_CACHE = "device_clean_step_cache"
        const val SILO_MATERIAL = "silo_material_temporary_final_two"
    }


}
