/*
 * Validates an uploaded transfer package by checking that its config JSON carries a non-empty
 * "number" and that every packaged file matches the MD5 recorded under its own name in that
 * config. Each failed check appends a localized reason to the shared errorMessage builder and
 * returns false, so callers read errorMessage after a false result. The ZipFile overload of
 * subFileCheck also requires each file to appear as a "filename" in the "subdatapacket" array. The
 * Map overload, which validate uses, checks only MD5s.
 */
package kd.sys.ricc.common.datapacket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.sys.ricc.common.util.MD5Util;

/**
 * @description: 传输包上传校验器
 */
public class PackageUploadValidator {

    //校验信息记录
    public StringBuilder errorMessage;
    {
        // The prefix is set once per instance, and later reasons are appended straight after it
        // with no separator, so a reused validator keeps earlier messages.
        errorMessage = new StringBuilder(ResManager.loadKDString("校验失败：", "PackageUploadValidator_0", "sys-ricc-common"));
    }

    public boolean validate(Map<String, byte[]> entryCollector , JSONObject configJSONObj) {
        boolean jsonMetaCheck = this.jsonFormatCheck(configJSONObj);
        // Both checks run before the results are combined, so a missing number does not stop the
        // MD5 messages from being recorded too.
        boolean subDataPacketCheck = this.subFileCheck(entryCollector, configJSONObj);
        return jsonMetaCheck && subDataPacketCheck;
    }

    //配置文件格式校验
    public boolean jsonFormatCheck(JSONObject configJSONObj) {
        if(!configJSONObj.containsKey("number")) {
            this.errorMessage.append(ResManager.loadKDString("传输包中未记录编码信息,请重新下载试试", "PackageUploadValidator_6", "sys-ricc-common"));
            return false;
        }
        // A "number" key that is present with a null value gets past the containsKey check and is
        // caught here by isEmpty.
        String numberStr = configJSONObj.getString("number");
        if(StringUtils.isEmpty(numberStr)) {
            this.errorMessage.append(ResManager.loadKDString("传输包中的编号信息为空，请重新下载试试", "PackageUploadValidator_5", "sys-ricc-common"));
            return false;
        }
        return true;
    }

    //子包文件校验
    public boolean subFileCheck(ZipFile dataPacket ,JSONObject configJSON) {
        JSONArray subPacketArr = configJSON.getJSONArray("subdatapacket");
        Map<String, Object> subDPMetaMap = new HashMap<>();
        // Builds a filename-to-metadata lookup. Entries without "filename" are skipped, and with a
        // duplicate filename the later entry replaces the earlier one.
        for(Object obj : subPacketArr) {
            JSONObject subPacketMeta = (JSONObject) obj;
            if(subPacketMeta.containsKey("filename")){
                subDPMetaMap.put(subPacketMeta.getString("filename"), subPacketMeta);
            }
        }

        try {
            Enumeration<?> entries = dataPacket.entries();
            while(entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                String nameInZip = zipEntry.getName();
                // The config file itself is exempt because it cannot hold its own MD5.
                if(nameInZip.equals("ricc_datapacket.json")) {
                    continue;
                }
                //根据配置文件中的md5码比对文件是否被篡改
                if(configJSON.containsKey(nameInZip)) {
                    // The config maps each entry name directly to its expected MD5 string. For
                    // example, the key "a.dat" holds the hash for the zip entry "a.dat".
                    String readMd5Code = configJSON.getString(nameInZip);

                    // The entry stream is closed before the next entry is read.
                    try(InputStream subPacketInputStream = dataPacket.getInputStream(zipEntry)) {
                        //如果md5不一致，直接找不处理，校验不通过。
                        if(!MD5Util.md5CheckForInputStream(subPacketInputStream, readMd5Code)) { //md5不一致
                            this.errorMessage.append(ResManager.loadKDString("子包文件<", "PackageUploadValidator_7", "sys-ricc-common"))
                                    .append(nameInZip)
                                    .append(ResManager.loadKDString(">与配置文件中记录的md5不匹配，文件内容被篡改不允许上传", "PackageUploadValidator_8", "sys-ricc-common"));
                            // Stops at the first mismatch, so later entries are left unchecked and
                            // only one reason is reported.
                            return false;
                        }
                    }
                } else {
                    this.errorMessage.append(ResManager.loadKDString("md5校验失败，配置文件中不存在子文件<", "PackageUploadValidator_9", "sys-ricc-common"))
                            .append(nameInZip)
                            .append(ResManager.loadKDString(">的md5信息", "PackageUploadValidator_10", "sys-ricc-common"));
                    return false;
                }
                // A file passes only if it has both an MD5 key and a subdatapacket record. For
                // example, "a.dat" with a correct hash but no {"filename":"a.dat"} element still
                // fails here.
                if(subDPMetaMap.containsKey(nameInZip) && subDPMetaMap.get(nameInZip) != null) {
                    //子包文件的md5校验通过
                    //TODO 作进一步的子包信息判断
                } else {
                    this.errorMessage.append(ResManager.loadKDString("配置文件与文件内容不匹配，配置文件中不存在子文件<", "PackageUploadValidator_11", "sys-ricc-common"))
                            .append(nameInZip)
                            .append(ResManager.loadKDString(">的详情信息", "PackageUploadValidator_12", "sys-ricc-common"));
                    return false;
                }
            }
        } catch (IOException e) {
            // The exception's string form is appended after the localized prefix.
            this.errorMessage.append(ResManager.loadKDString("子文件内容校验发生异常： ", "PackageUploadValidator_13", "sys-ricc-common"))
                    .append(e);
            return false;
        }
        return true;
    }

    //子包文件校验
    public boolean subFileCheck(Map<String, byte[]> entryCollector ,JSONObject configJSON) {
        try {
            // Iteration order follows the supplied map, so which failure is reported first depends
            // on that map.
            for (Map.Entry<String, byte[]> entry : entryCollector.entrySet()) {
                String nameInMap = entry.getKey();
                //校验传输包附加信息除外 依次校验子包文件信息
                if (nameInMap.equals("ricc_datapacket.json")) {
                    continue;
                }
                //根据配置文件中的md5码比对文件是否被篡改
                if (configJSON.containsKey(nameInMap)) {
                    String readMd5Code = configJSON.getString(nameInMap);
                    // Wrapping the bytes in a stream lets the same MD5Util check serve both the
                    // zip and the in-memory paths.
                    try (InputStream subFileInputStream = new ByteArrayInputStream(entry.getValue())) {
                        //如果md5不一致，直接找不处理，校验不通过。
                        if (!MD5Util.md5CheckForInputStream(subFileInputStream, readMd5Code)) { //md5不一致
                            this.errorMessage.append(ResManager.loadKDString("子包文件<", "PackageUploadValidator_7", "sys-ricc-common"))
                                    .append(nameInMap)
                                    .append(ResManager.loadKDString(">与配置文件中记录的md5不匹配，文件内容被篡改不允许上传", "PackageUploadValidator_8", "sys-ricc-common"));
                            return false;
                        }
                        //子包文件的md5校验通过
                        //TODO 作进一步的子包信息判断
                    }
                    //entry中不存在传输包传输信息，可能传输包被破坏
                } else {
                    this.errorMessage.append(ResManager.loadKDString("md5校验失败，配置文件中不存在子文件<", "PackageUploadValidator_9", "sys-ricc-common"))
                            .append(nameInMap)
                            .append(ResManager.loadKDString(">的md5信息", "PackageUploadValidator_10", "sys-ricc-common"));
                    return false;
                }
            }
        } catch (IOException e) {
            // An IOException raised by the MD5 check or by closing the stream ends validation as a
            // failure instead of propagating.
            this.errorMessage.append(ResManager.loadKDString("子文件内容校验发生异常： ", "PackageUploadValidator_13", "sys-ricc-common"))
                    .append(e);
            return false;
        }
        return true;
    }
}
