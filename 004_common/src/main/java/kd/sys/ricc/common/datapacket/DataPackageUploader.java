/*
 * Unpacks a transfer-package zip, read either from the temp file cache named in a URL or from a
 * stream the caller passes in, and loads its json config and sub-package files into memory. It
 * then checks them, uploads the files to the attachment file service, and creates a new
 * ricc_datapacket bill or appends new sub-package rows to an existing one. The constructor runs
 * init, which fetches and parses the zip. The caller then runs doUpload and reads isSuccess and
 * getMsg. Errors never leave init or doUpload: they are logged, added to msg, and passed to
 * setFailure, which also deletes files already uploaded.
 */
package kd.sys.ricc.common.datapacket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @description 上传包文件处理.
 */
public class DataPackageUploader
{
    private static final Log logger = LogFactory.getLog(DataPackageUploader.class);
    /**
     * Read once per instance when it is built; used as the root for both the upload path and the
     * attachment path, so the two always share the same prefix.
     */
    private String storagePath = SysParaUtil.getSavePath();
    /**
     * Stays empty until uploadSubPackage succeeds, then holds "isupload" and "items" (the uploaded
     * FileItems). setFailure uses them to remove uploaded files when a later step fails.
     */
    private HashMap<String,Object> uploadResult = new HashMap<>(2);

    // 反馈信息记录
    private StringBuilder msg = new StringBuilder();
    /**
     * Starts true; only setFailure sets it to false, and nothing sets it back.
     */
    private boolean success = true;

    // 获取的数据包文件的redis缓存地址
    private String url;

    // 配置文件信息
    private JSONObject fileJson;

    // 文件名-大小对应
    private Map<String,Integer> nameSizeMap;

    // 包名
    private String packageName;

    // 获取的ZIP文件输入流
    private ZipInputStream zipInputStream;

    /**
     * @description 解析后的文件名称-文件字节信息的map
     */
    private Map<String,byte[]> nameByteMap = new HashMap<>();

    /**
     * Runs init straight away, so a bad URL or a bad package shows up at once as isSuccess() ==
     * false, with the reason in getMsg().
     */
    public DataPackageUploader(String url)
    {
        this.url = url;
        this.init();
    }

    /**
     * Here url stays null, so getZipFileFromUrl returns early and init parses the given stream
     * directly.
     */
    public DataPackageUploader(ZipInputStream zipInputStream)
    {
        this.zipInputStream = zipInputStream;
        this.init();
    }

    /**
     * Any exception here is caught and turned into a message plus setFailure, so constructing the
     * object never throws for a bad package.
     */
    private void init()
    {
        logger.info("\u5f00\u59cb\u89e3\u6790\u5305\u6587\u4ef6\uff0curl\uff1a" + this.url);
        try
        {
            // The fetch must come first, because getJsonFromFile needs zipInputStream to be set,
            // and throws when it is still null.
            this.getZipFileFromUrl();
            this.getJsonFromFile();
        }
        catch(RiccBizException e)
        {
            logger.info("\u89e3\u6790\u5305\u6587\u4ef6\u65f6\u53d1\u751f\u5f02\u5e38\u3002", e);
            this.msg.append(ResManager.loadKDString("\u89e3\u6790\u5305\u6587\u4ef6\u65f6\u53d1\u751f\u5f02\u5e38\uff1a"
                ,"DataPackageUploader_25","sys-ricc-common",new Object[0])).append(e.getMessage()).append(" url: ").append(this.url);
            this.setFailure();
        }
        catch(Exception e)
        {
            logger.info("\u89e3\u6790\u5305\u6587\u4ef6\u65f6\u53d1\u751f\u672a\u77e5\u5f02\u5e38\u3002", e);
            this.setFailure();
            this.msg.append(ResManager.loadKDString("\u89e3\u6790\u5305\u6587\u4ef6\u65f6\u53d1\u751f\u672a\u77e5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u670d\u52a1\u7aef\u65e5\u5fd7\u83b7\u53d6\u8be6\u60c5\uff1a"
                ,"DataPackageUploader_26","sys-ricc-common",new Object[0])).append(e.getMessage());
        }
    }

    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Public, so callers can also mark the upload as failed. Before any upload has happened this
     * only closes the stream, because uploadResult is still empty.
     */
    public void setFailure()
    {
        this.success = false;
        // 关闭流
        if(zipInputStream != null)
        {
            try
            {
                this.zipInputStream.close();
            }
            catch(IOException e)
            {
                logger.error("\u4e0a\u4f20\u5173\u6d41\u5931\u8d25setfail\u3002",e);
            }
        }
        // When uploadResult holds entries, uploadSubPackage stored both keys after a successful
        // upload, so the cast of "isupload" below does not meet a null.
        if(!uploadResult.isEmpty())
        {
            boolean isupload = (Boolean)this.uploadResult.get("isupload");
            if(isupload)
            {
                FileService fs = FileServiceFactory.getAttachmentFileService();
                List<FileItem> subList = (List<FileItem>)this.uploadResult.get("items");
                // Rolls back the file-service upload by deleting each uploaded path. Bill rows or
                // attachment records saved before the failure are not touched here.
                subList.forEach(fileItem -> fs.delete(fileItem.getPath()));
            }
        }
    }

    public String getMsg()
    {
        return msg.toString();
    }

    /**
     * Call this only after construction; the count is logged before the success check, so it shows
     * 0 files when parsing has failed.
     */
    public void doUpload()
    {
        logger.info("\u5f00\u59cb\u6267\u884c\u4e0a\u4f20\uff0c\u6587\u4ef6\u6570\uff1a" + this.nameByteMap.size());
        // When init has already failed there is nothing to upload, and msg already holds the
        // reason.
        if(!this.isSuccess())
        {
            return;
        }
        try
        {
            // Validation runs before dealUpload, so the file service is never written to for a
            // package the validator rejects.
            this.validate();
            this.dealUpload();
        }
        catch(RiccBizException e)
        {
            logger.error("\u4e0a\u4f20\u65f6\u51fa\u73b0\u5f02\u5e38\u3002", e);
            this.msg.append(ResManager.loadKDString("\u4e0a\u4f20\u65f6\u51fa\u73b0\u5f02\u5e38\uff1a"
                ,"DataPackageUploader_27","sys-ricc-common",new Object[0])).append(e.getMessage());
            this.setFailure();
        }
        catch(Exception e)
        {
            logger.error("\u4e0a\u4f20\u903b\u8f91\u51fa\u73b0\u4ee3\u7801\u672a\u68c0\u67e5\u5f02\u5e38\u3002", e);
            this.msg.append(ResManager.loadKDString("\u4e0a\u4f20\u903b\u8f91\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u670d\u52a1\u7aef\u65e5\u5fd7\u83b7\u53d6\u8be6\u60c5\uff1a"
                ,"DataPackageUploader_28","sys-ricc-common",new Object[0])).append(CommonUtil.getExceptionDetailInfo(e));
            // Files uploaded before the exception was thrown (for example, before a failed bill
            // save) are deleted by this call.
            this.setFailure();
        }
    }

    /**
     * @description 处理上传，包含对是否是首次上传做判断.
     */
    private void dealUpload()
        throws IOException
    {
        // 上传参数获取
        String number = this.fileJson.getString("number");
        // Looks up an existing package by the config's number to choose between creating a new
        // bill and extending an existing one. The two permission checks below run in either case.
        DynamicObject curPkg = BusinessDataServiceHelper.loadSingleFromCache("ricc_datapacket", new QFilter[]{new QFilter("number", "=", number)});
        String jsonStatus = fileJson.getString("status");

        // 判断是否允许上传逻辑
        if(!SysParaUtil.canUploadPacket())
        {
            // The system parameter can forbid any package upload in this environment.
            throw new RiccBizException(ResManager.loadKDString("\u5f53\u524d\u73af\u5883\u4e0d\u652f\u6301\u4e0a\u4f20\u4f20\u8f93\u5305\uff0c\u5982\u9700\u652f\u6301\uff0c\u8bf7\u5148\u5230\u5b9e\u65bd\u914d\u7f6e\u4e2d\u5fc3\u3010\u57fa\u7840\u8bbe\u7f6e\u3011->\u3010\u53c2\u6570\u8bbe\u7f6e\u3011\u8fdb\u884c\u914d\u7f6e\u3002"
                ,"DataPackageUploader_41","sys-ricc-common",new Object[0]));
        }

        // 判断状态特殊逻辑
        if(!SysParaUtil.canUploadPacketStatus(jsonStatus))
        {
            // The system parameter can also restrict which package statuses may be uploaded,
            // checked against the status in the json config.
            throw new RiccBizException(ResManager.loadKDString("\u5f53\u524d\u73af\u5883\u53ea\u80fd\u4e0a\u4f20\u5ba1\u6838\u72b6\u6001\u7684\u4f20\u8f93\u5305\u3002\u5982\u9700\u652f\u6301\u5176\u5b83\u72b6\u6001\u4f20\u8f93\u5305\u4e0a\u4f20\uff0c\u8bf7\u5148\u5230\u5b9e\u65bd\u914d\u7f6e\u4e2d\u5fc3\u3010\u57fa\u7840\u8bbe\u7f6e\u3011->\u3010\u53c2\u6570\u8bbe\u7f6e\u3011\u8fdb\u884c\u914d\u7f6e\u3002"
                ,"DataPackageUploader_42","sys-ricc-common",new Object[0]));
        }

        // 是否首次上传
        if(curPkg == null)
        {
            // 首次上传
            // 上传子包
            this.uploadSubPackage();
            // 创建传输包单据
            this.createDataPackageObject();
        }
        else
        {
            // 上传策略为audit时，不允许上传已存在的传输包.
            if("audit".equals(SysParaUtil.getUploadPacketStatus()))
            {
                // With the "audit" upload policy, a package whose number already exists is
                // rejected outright, before any file is uploaded.
                throw new RiccBizException(ResManager.loadKDString("\u76ee\u6807\u73af\u5883\u5df2\u7ecf\u5b58\u5728\u76f8\u540c\u7f16\u7801\u7684\u4f20\u8f93\u5305\u3002"
                    ,"DataPackageUploader_29","sys-ricc-common",new Object[0]));
            }
            // 状态不为创建(A)时把状态更新到包
            if(!"A".equals(jsonStatus))
            {
                // 状态信息更新
                curPkg.set("status",jsonStatus);
            }
            // 新增包路由
            this.addPackageEntry(curPkg);
        }
    }

    /**
     * @description 寻找新增的新的包路由.
     */
    private void addPackageEntry(DynamicObject pkg)
        throws IOException
    {
        // Existing rows in the bill and the rows listed in the package config. The code assumes
        // that the first N config rows are the N rows already stored.
        DynamicObjectCollection pkgEntrys = pkg.getDynamicObjectCollection("subdatapacket");
        JSONArray jsonEntrys = this.fileJson.getJSONArray("subdatapacket");
        // The package must list more sub-packages than the bill already has. For example, 3 stored
        // and 3 in the file is rejected as unchanged.
        if(pkgEntrys.size() >= jsonEntrys.size())
        {
            // 当前文件中包路由 少于或等于 数据库包路由，不需要进行上传处理.
            throw new RiccBizException(ResManager.loadKDString("\u9644\u4ef6\u5185\u5bb9\u4e0e\u73af\u5883\u4e2d\u6570\u636e\u5305\u76f8\u6bd4\u6ca1\u6709\u5dee\u5f02,\u8be5\u9644\u4ef6\u65e0\u9700\u4e0a\u4f20\u8fdb\u884c\u66f4\u65b0"
                ,"DataPackageUploader_31","sys-ricc-common",new Object[0]));
        }
        // Drops the first pkgEntrys.size() config rows and their files, so only the new
        // sub-packages are uploaded and added. Removal always takes index 0, because the array
        // shifts after each remove. Example: 2 stored and 5 listed leaves config rows 3 to 5. This
        // also changes fileJson itself.
        for(int i = 0; i < pkgEntrys.size(); i++)
        {
            String fileName = jsonEntrys.getJSONObject(0).getString("filename");
            this.nameByteMap.remove(fileName);
            jsonEntrys.remove(0);
        }
        // 上传子包
        this.uploadSubPackage();
        // The attachment records are linked to the existing bill's primary key, and only the
        // remaining new config rows are passed in.
        Map<String,String> filenameAttId = this.saveAttachInfo(this.packageName, this.nameSizeMap, pkg.getPkValue().toString(), jsonEntrys);
        this.createBillEntry(pkgEntrys, jsonEntrys, filenameAttId);
        // Once the new rows are appended the count is the full total, e.g. 2 + 3 = 5.
        pkg.set("subpacketcount",pkgEntrys.size());
        pkg.set("syncstate","3");
        try
        {
            // The save runs after the files are uploaded. If it fails, the RiccBizException
            // reaches doUpload, whose setFailure deletes those files.
            SaveServiceHelper.save(new DynamicObject[]{pkg});
        }
        catch(Exception e)
        {
            throw new RiccBizException(String.format(ResManager.loadKDString("\u66f4\u65b0\u4f20\u8f93\u5305\u5355\u636e\u65f6\u51fa\u73b0\u5f02\u5e38\uff1a%1$s%2$s"
                ,"DataPackageUploader_32","sys-ricc-common",new Object[0])
                ,e.getMessage(), e.getCause()));
        }
    }

    /**
     * @description 上传校验.
     */
    private void validate()
    {
        // Checks the extracted files against the json config. When the check fails, the
        // validator's collected errorMessage becomes the exception text.
        PackageUploadValidator uploadValidator = new PackageUploadValidator();
        // 校验未通过的情况,抛出错误消息.
        if(!uploadValidator.validate(this.nameByteMap, this.fileJson))
        {
            throw new RiccBizException(uploadValidator.errorMessage.toString());
        }
    }

    private void getZipFileFromUrl() throws MalformedURLException {
        // With the stream constructor url is null, so nothing is fetched.
        if(StringUtils.isEmpty(url)) return;

        RiccBizException bizException = null;
        TempFileCacheDownloadable dowm = ((TempFileCacheDownloadable) (CacheFactory.getCommonCacheFactory()).getTempFileCache());
        // The cache location comes from the URL's query string, split into key=value pairs. For
        // example, "?configKey=k1&id=42" gives {configKey=k1, id=42}. Each pair must contain '=',
        // and a URL with no query fails here; either exception reaches the generic catch in init.
        String[] downInfo = new URL(url).getQuery().split("&");
        Map<String,String> info = new HashMap<>(downInfo.length);
        for (String in : downInfo) {
            String[] p = in.split("=");
            info.put(p[0], p[1]);
        }
        // The two parameters together identify the cached zip content in the temp file cache.
        TempFileCacheDownloadable.Content content = dowm.get(info.get("configKey"), info.get("id"));
        try {
            // A failed stream open is turned into a RiccBizException that carries the URL. It is
            // thrown after the catch block, so init reports it as a parse error.
            zipInputStream = new ZipInputStream(content.getInputStream());
        } catch (Exception e) {
            bizException = new RiccBizException(
                    String.format(ResManager.loadKDString(
                            "\u4f20\u8f93\u5305\u4eceredis\u7f13\u5b58 %1$s\u4e2d\u4e0b\u8f7d\u5931\u8d25\uff0c\u65e0\u6cd5\u5bfc\u5165\uff01"
                            ,"DataPackageUploader_33","sys-ricc-common",new Object[0])
                            ,url));
        }

        // 抛出异常
        if(bizException!=null)
        {
            throw bizException;
        }
    }

    /**
     * @description 子包文件上传.
     */
    private void uploadSubPackage()
        throws IOException
    {
        // Every file left in nameByteMap goes under storagePath/packageName/. On an update,
        // addPackageEntry has already removed the files of rows that already exist.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        String uploadPath = this.storagePath + this.packageName + File.separator;
        boolean upload = true;
        // Records the byte size of each file for saveAttachInfo. available() on a new
        // ByteArrayInputStream equals the array length, e.g. 2048 for a 2048-byte entry.
        Map<String,Integer> uploadNameSizeMap = new HashMap<>(this.nameByteMap.size());
        List<FileItem> subList = new ArrayList<>(this.nameByteMap.size());
        for(Map.Entry<String,byte[]> entry : nameByteMap.entrySet())
        {
            String entryName = entry.getKey();
            String subPath = uploadPath + entryName;
            InputStream inputStream = new ByteArrayInputStream(entry.getValue());
            uploadNameSizeMap.put(entryName, inputStream.available());
            FileItem sub = new FileItem(entryName, subPath, inputStream);
            subList.add(sub);
        }
        RiccBizException bizException = null;
        try
        {
            // All the sub-package files go to the file service in one call. Any failure becomes a
            // single RiccBizException, thrown after the streams are closed.
            fs.upload(subList.toArray(new FileItem[0]));
        }
        catch(Exception e)
        {
            bizException = new RiccBizException(ResManager.loadKDString("\u4e0a\u4f20\u5305\u6587\u4ef6\u5230\u6587\u4ef6\u670d\u52a1\u5668\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u670d\u52a1\u5668\u662f\u5426\u8fd0\u884c\u6b63\u5e38"
                ,"DataPackageUploader_34","sys-ricc-common",new Object[0]));
        }
        finally
        {
            // 关闭流
            try
            {
                // The zip stream is closed here whether or not the upload worked. A close error is
                // kept only as a suppressed exception on an upload failure; after a successful
                // upload it is dropped.
                this.zipInputStream.close();
                for(FileItem fileItem : subList)
                {
                    fileItem.close();
                }
            }
            catch(Exception e)
            {
                if(bizException != null)
                {
                    // 关流失败不影响业务继续，记录main异常信息就可以
                    bizException.addSuppressed(e);
                }
            }
        }

        // 抛出异常
        if(bizException != null)
        {
            throw bizException;
        }

        // 上传结果等各种信息记录 用于发生异常时 删除上传的文件.
        this.uploadResult.put("isupload",upload);
        this.uploadResult.put("items",subList);

        // saveAttachInfo reads these sizes by file name, so this method must run before it.
        this.nameSizeMap = uploadNameSizeMap;
    }

    /**
     * @description 上传成功后进行传输包的入库操作.
     */
    private void createDataPackageObject()
    {
        // createBillHead assigns the new primary key. It must run before saveAttachInfo, which
        // reads newPkg.getPkValue() to link the attachments.
        DynamicObject newPkg = ORM.create().newDynamicObject("ricc_datapacket");
        // 创建单据头
        this.createBillHead(this.fileJson, newPkg);
        // 子包分录集合
        DynamicObjectCollection dCollection = newPkg.getDynamicObjectCollection("subdatapacket");
        // On first upload every config row is used, so each listed file must be in nameSizeMap.
        JSONArray jsonEntrys = this.fileJson.getJSONArray("subdatapacket");
        // 保存附件信息.
        Map<String,String> filenameAttId = this.saveAttachInfo(this.packageName, this.nameSizeMap, newPkg.getPkValue().toString(), jsonEntrys);
        // 新增子包信息
        this.createBillEntry(dCollection, jsonEntrys, filenameAttId);
        newPkg.set("subpacketcount",dCollection.size());

        try
        {
            // If the save fails, the thrown RiccBizException reaches doUpload, whose setFailure
            // deletes the files uploaded just before.
            SaveServiceHelper.save(new DynamicObject[]{newPkg});
        }
        catch(Exception e)
        {
            throw new RiccBizException(String.format(ResManager.loadKDString("\u4fdd\u5b58\u4f20\u8f93\u5305\u5355\u636e\u65f6\u51fa\u73b0\u5f02\u5e38\uff1a%1$s%2$s"
                ,"DataPackageUploader_35","sys-ricc-common",new Object[0])
                ,e.getMessage(), e.getCause()));
        }
    }

    /**
     * @description 子表信息生成.
     */
    private void createBillEntry(DynamicObjectCollection dCollection, JSONArray jsonEntrys, Map<String,String> filenameAttId)
    {
        // Builds one row per config entry and adds them all to the collection at the end, so the
        // rows already in dCollection stay unchanged.
        List<DynamicObject> entryList = new ArrayList<>();
        for(Object jsonEntry : jsonEntrys)
        {
            JSONObject value = (JSONObject)jsonEntry;
            // 获取序号
            int index = Integer.parseInt(value.getString("seq"));
            DynamicObject entry = new DynamicObject(dCollection.getDynamicObjectType());
            // Each row gets a newly generated id instead of one taken from the package. "seq" is
            // parsed from its string form, so it must be numeric.
            entry.set("id", DB.genLongId("subdatapacket"));
            entry.set("seq",index);
            entry.set("entrycreatetime", value.getDate("entrycreatetime"));
            entry.set("entryupdatetime", System.currentTimeMillis());
            entry.set("subpackettype", value.getString("subpackettype"));
            entry.set("bizobject", value.getString("bizobject"));
            // New rows start in the initial sync and entry state, whatever those were in the
            // source environment.
            entry.set("entrysyncstate", "0");
            entry.set("entrystatus",0);
            entry.set("custparam", value.getString("custparam"));
            entry.set("custparam_tag", value.getString("custparam_tag"));
            entry.set("packetdata", value.getString("packetdata"));
            entry.set("packetdata_tag", value.getString("packetdata_tag"));
            entry.set("relylevel", value.getIntValue("relylevel"));

            // 根据文件名关联附件Id.
            String filename = value.getString("filename");
            // Links the row to the attachment saved for the same file name. The name must appear
            // in filenameAttId, because a missing id fails in Long.parseLong.
            MulBasedataDynamicObjectCollection fileList = CommonUtil.createAttachmentField(
                entry.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType()
                ,Long.parseLong(filenameAttId.get(filename)));
            entry.set("filename",filename);
            entry.set("subdatapacketfile",fileList);
            entryList.add(entry);
        }
        dCollection.addAll(entryList);
    }

    /**
     * @description 单据头新增.
     */
    private void createBillHead(JSONObject fileJson, DynamicObject newPkg)
    {
        // 首次上传的包再获取的时候添加数据
        newPkg.set("name",fileJson.getJSONObject("name").getString("zh_CN"));
        // The id is set here, before the caller reads newPkg.getPkValue() for attachment linking.
        newPkg.set("id",DB.genLongId("ricc_datapacket"));
        newPkg.set("status",fileJson.getString("status"));
        // The creator is the current request user, not a user taken from the package.
        newPkg.set("creator",RequestContext.get().getCurrUserId());
        newPkg.set("createtime", System.currentTimeMillis());
        newPkg.set("dltrcount",0);
        // 包文件默认启用
        newPkg.set("enable","1");
        newPkg.set("srcdatacenter",fileJson.getString("srcdatacenter"));
        newPkg.set("number",fileJson.getString("number"));
        newPkg.set("syncstate","0");
        newPkg.set("packettype",fileJson.getString("packettype"));
        // Resolved by version number in this environment; the value is 0 when the config has no
        // number or no match.
        newPkg.set("packetversion",this.selectVersionIdByNumber(fileJson.getString("packetversion_number")));

        // 目标环境默认取当前所有启用可用的
        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
        // The target list is built from every destination account that is enabled and has status
        // "C", joined with " | ".
        DynamicObjectCollection dests = QueryServiceHelper.query("ricc_destaccount", "id, number", filter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyo : dests)
        {
            sb.append(dyo.get("number")).append(" | ");
        }
        // Cuts the last " | ". For example, "D1 | D2 | " becomes "D1 | D2", and a single "X | "
        // (length 4) becomes "X". With no accounts the field is left unset.
        if (sb.length() > 3)
        {
            newPkg.set("destdatacenter", sb.substring(0, sb.length() - 3));
        }

        // 同步模式默认为错误继续同步
        newPkg.set("synmode","ResumeOnError");
    }

    /**
     * @description 保存附件信息并返回文件名-附件Id的键值对.
     */
    private Map<String,String> saveAttachInfo(String packageName, Map<String,Integer> nameSizeMap, Object pkgId, JSONArray jsonEntrys)
    {
        // 组装附件信息
        List<Map<String, Object>> attachments = new ArrayList<>();
        // Builds one attachment description per config row, using the same storagePath/packageName
        // path that the upload used. The extension is the text after the last '.', e.g. "a.zip"
        // gives "zip"; a name with no dot gives the whole name. The file name must be a key in
        // nameSizeMap.
        for(Object jsonEntry : jsonEntrys)
        {
            JSONObject value = (JSONObject)jsonEntry;
            String fileName = value.getString("filename");
            Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap("ricc_datapacket"
                , pkgId
                , "subdatapacketfile"
                , this.storagePath + packageName + "/" + fileName
                , fileName
                , nameSizeMap.get(fileName).intValue()
                , fileName.substring(fileName.lastIndexOf('.') + 1));
            attachments.add(uploadFileMap);
        }
        // 保存附件信息
        List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
        // Maps each file name to its saved attachment id, for createBillEntry.
        return DataPackageUploadUtil.attListToNameIdMap(attList);
    }

    /**
     * @description 解压包文件，读取配置信息及子包文件内容.
     */
    private void getJsonFromFile()
    {
        // This is reached with a null stream when the URL was empty, or when the stream
        // constructor was given null.
        if(this.zipInputStream == null)
        {
            throw new RiccBizException(ResManager.loadKDString("\u5728\u7ebf\u4f20\u8f93\u670d\u52a1\u7aef\u63a5\u6536\u5230\u7684\u538b\u7f29\u6587\u4ef6\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20\u8bd5\u8bd5"
                ,"DataPackageUploader_36","sys-ricc-common",new Object[0]));
        }

        // 记录json字符串
        String jsonStr = "";

        // 限制单次解析100MB内存
        int limitsiz = 1024 * 1024 * 100;
        // 解压处理
        try
        {
            int len;
            ZipEntry entry;
            // The entries are read one after another. The entry named ricc_datapacket.json becomes
            // the config, and every other entry name keeps its bytes for upload.
            while((entry = this.zipInputStream.getNextEntry()) != null)
            {
                String entryName = entry.getName();
                // Entry names become parts of storage paths, so any name with a ".." segment is
                // rejected. The ZipException is wrapped by the catch below.
                if(!isRelativeName(entryName))
                {
                    throw new ZipException("Invalid entry name: " + entryName);
                }
                // 解析压缩文件
                int readLength = 0;
                len = 0;
                byte[] buf;
                // A new buffer of limitsiz (100 MB) is allocated for each entry, and an entry must
                // fit inside it. A longer entry raises an index exception here, which the catch
                // below also wraps.
                buf = new byte[limitsiz];
                // Reads one byte at a time until the current entry ends; read() returns -1 at each
                // entry boundary, not at the end of the archive.
                while((readLength = this.zipInputStream.read()) != -1)
                {
                    buf[len] = (byte)readLength;
                    len++;
                }
                if("ricc_datapacket.json".equals(entryName))
                {
                    // Decoded with the platform default charset.
                    jsonStr = new String(buf, 0, len);
                }
                else
                {
                    // Copies only the bytes read, so the 100 MB buffer is not kept for each file.
                    this.nameByteMap.put(entryName, Arrays.copyOf(buf, len));
                }
            }
            // A zip with no config entry, or with an empty one, is refused. That exception is
            // itself caught below and rewrapped with the unpacking message.
            if(jsonStr.length() <= 0)
            {
                throw new RiccBizException(ResManager.loadKDString("\u5305\u6587\u4ef6\u4e2d\u83b7\u53d6\u4e0d\u5230\u5b50\u5305\u914d\u7f6e\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u5904\u7406\u540e\u4e0a\u4f20"
                    ,"DataPackageUploader_37","sys-ricc-common",new Object[0]));
            }
        }
        catch(Exception e)
        {
            throw new RiccBizException(String.format(ResManager.loadKDString("\u89e3\u538b\u5904\u7406\u5f02\u5e38 %s"
                ,"DataPackageUploader_38","sys-ricc-common",new Object[0]), e.getMessage()));
        }

        // json格式化
        JSONObject fileJsonObj;
        try
        {
            // A config that parses to a JSON array fails this cast with a ClassCastException,
            // which is not a JSONException and goes to init's generic catch.
            fileJsonObj =(JSONObject)JSON.parse(jsonStr);
        }
        catch(JSONException e)
        {
            throw new RiccBizException(String.format(ResManager.loadKDString("Json\u683c\u5f0f\u5316\u5f02\u5e38\uff1a%1$s%n \u9519\u8bef\u539f\u56e0:%2$s"
                ,"DataPackageUploader_39","sys-ricc-common",new Object[0])
                ,jsonStr, e.getMessage()));
        }

        // 无异常后赋值.
        this.fileJson = fileJsonObj;
        // The number becomes the storage folder name, so it must exist and must have no ".."
        // segment. Otherwise the package is refused.
        if(fileJsonObj.containsKey("number") && isRelativeName(fileJsonObj.getString("number")))
        {
            this.packageName = fileJsonObj.getString("number");
        }
        else
        {
            throw new RiccBizException(ResManager.loadKDString("\u4f20\u8f93\u5305\u914d\u7f6e\u6587\u4ef6\u4e2d\u672a\u83b7\u53d6\u5230\u7f16\u7801number\uff0c\u65e0\u6cd5\u4e0a\u4f20"
                ,"DataPackageUploader_40","sys-ricc-common",new Object[0]));
        }
    }

    /**
     * @description 判断名称中不含上级目录路径段.
     */
    private static boolean isRelativeName(String name)
    {
        if(name == null)
        {
            return false;
        }
        // Splits on both '/' and '\' and rejects only a segment that is exactly "..". For example,
        // "a/../b" is rejected, while "a..b" and "/abs/path" pass.
        for(String part : name.split("[/\\\\]"))
        {
            if("..".equals(part))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @description 根据版本编码获取版本Id.
     */
    private long selectVersionIdByNumber(String number)
    {
        // Zero means "no version" to createBillHead. It is returned for an empty number and when
        // no ricc_version row matches.
        long versionId = 0;
        if(StringUtils.isNotEmpty(number))
        {
            QFilter qFilter = new QFilter("number", "=", number);
            DynamicObject versionObject = QueryServiceHelper.queryOne("ricc_version", "id", qFilter.toArray());
            if(versionObject != null)
            {
                versionId = versionObject.getLong("id");
            }
        }
        return versionId;
    }
}
