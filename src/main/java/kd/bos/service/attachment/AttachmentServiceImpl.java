/*
 * Serves attachment settings and operations: it reads attachment metadata by key, builds storage
 * paths, assembles upload settings (size cap, forbidden and allowed extensions, preview style),
 * decides whether file paths are hidden, and duplicates attachment records together with their
 * stored files. The extension lists come from the attachment file service and are kept as JSON
 * strings in a local memory cache obtained in the constructor. Both copy methods allocate ids in
 * bulk, clone each attachment row, and re-upload its file through getNewAttachDynamicObject and
 * getPath. They then save only the rows whose upload returned a path.
 */
package kd.bos.service.attachment;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.watermark.IWaterMarkProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentServiceImpl implements IAttachmentService {
	
	private static final Log log = LogFactory.getLog(AttachmentServiceImpl.class);

	private static final String MAX_PLOADSIZE = "maxuploadsize";
	
	/**
	 * 从缓存中取附件空间设置
	 */
	private static final String REDIS_ATT_FORBID_EXT_KEY = "sys_attservice_forbiddenext";
	
	/**
	 * 从缓存中取附件空间设置
	 */
	private static final String REDIS_ATT_WHITE_LIST_KEY = "sys_attservice_whitelist";

	/**
	 * 具体的缓存时间，可以放入系统参数进行配置
	 */
	private static final int TIMEOUT_VAL = 1800;
	/**
	 * Cache lifetime in seconds for the local cache. It is read from the system property
	 * sys.attserviceparam.timeout and falls back to 1800 when the property is absent.
	 */
	private static int TIMEOUT_SECONDS = Integer.getInteger("sys.attserviceparam.timeout", TIMEOUT_VAL);
	
	private static final int MAX_MEM_SIZE = 300;
	
	private static final int FILE_SIZE_MB = 1024 * 1024;
	
	/**
	 * Holds the forbidden and allowed extension lists as JSON strings under the two keys above, so
	 * a hit can be parsed without calling the file service.
	 */
	private LocalMemoryCache localCache;
	
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	
	/**
	 * Requests the local cache named forbiddenext in region sys_attsetting through a get-or-create
	 * call, using the configured timeout and a maximum memory size of 300.
	 */
	public AttachmentServiceImpl() {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(TIMEOUT_SECONDS);
		info.setMaxMemSize(MAX_MEM_SIZE);
		localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("sys_attsetting",
				"forbiddenext", info);
	}

	
	/**
	 * Picks the helper by attachment type. For any other type, the returned fields come from a
	 * freshly constructed, unfilled AttachmentDto.
	 */
	public Map<String, Object> getAttachmentInfoById(AttachmentType attachmentType, String pkId) {
		Map<String, Object> map = new HashMap<>();
		AttachmentDto attachmentDto = new AttachmentDto();
		if(attachmentType == AttachmentType.attachmentpanel) {
			attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(pkId);
		}
		if(attachmentType == AttachmentType.attachmentfield) {
			attachmentDto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(pkId);
		}
		
		map.put("fileName", attachmentDto.getFilename());
		map.put("size", attachmentDto.getSize());
		map.put("path", attachmentDto.getResourcePath());
		
		return map;
	}


	/**
	 * Normalises the root to a leading slash and no trailing slash. For example, "files/" becomes
	 * "/files", and the default "/" becomes "", so the result is simply the name built by
	 * FileNameUtils. A RequestContext must be present, because its tenant and account are read
	 * without a null check.
	 */
	public String createAttFilePath(String fileName) {
		String rootPath = System.getProperty("attachment.rootpath","/");
		if(!rootPath.startsWith("/")) {
			rootPath = "/"+rootPath;
		}
		if(rootPath.endsWith("/")) {
			rootPath = rootPath.substring(0,rootPath.length()-1);
		}
		String uuid = UUID.randomUUID().toString().replace("-", "");
		RequestContext rc = RequestContext.get();
		return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
	}
	
	public Map<String, Object> getAttSetting() {
		Map<String, Object> setting = new HashMap<>();
		List<String> forbiddenFileTypeList = new ArrayList<>();		
		// Starts from the file service's own cap. A nonzero public parameter below lowers this
		// value further down.
		long maxUploadSize = FileServiceFactory.getAttachmentFileService().maxUploadSize();
		setting.put("attachmentUploadMaxSize", maxUploadSize);

		// 公共参数配置
		Map<String, Object> pubSysParam = ParameterReader.loadPublicParameterFromCache();
		if (pubSysParam != null) {
			Object forbidFileTypeParam = pubSysParam.get("forbidfiletype");
			if (null != forbidFileTypeParam && StringUtils.isNotEmpty(forbidFileTypeParam.toString())) {
				// Only the whole string is trimmed before splitting, so "exe, bat" yields "exe"
				// and " bat" with its leading space.
				forbiddenFileTypeList.addAll(Arrays.asList(forbidFileTypeParam.toString().trim().split(",")));
			}
			
			Object setStr = pubSysParam.get("previewconfig");
			// The preview type "1" takes its style from the yzj key and "2" from the wps key. Any
			// other type, including a missing one that String.valueOf turns into "null", keeps the
			// style "0".
			if (StringUtils.isNotBlank(setStr)) {
				Map<String, Object> preViewConfig = SerializationUtils.fromJsonString(setStr.toString(), Map.class);
				String previewType = String.valueOf(preViewConfig.get("previewtype"));
				boolean yzjPreView = "1".equals(previewType);
				boolean wpsPreView = "2".equals(previewType);
				Object previewStyle = "0";
				if (yzjPreView) {
					previewStyle = preViewConfig.get("yunHome.apiGateway.yzjPreviewStyle");
				} else if (wpsPreView) {
					previewStyle = preViewConfig.get("wps.previewstyle");
				}
				Map<String, Object> attPreviewMap = new HashMap<>();
				attPreviewMap.put("previewType", previewType);
				attPreviewMap.put("previewStyle", previewStyle);
				setting.put("attPreview", attPreviewMap);
			}

			// A value of zero leaves the file service cap in place. Otherwise the parameter is
			// read as megabytes and capped. For example, 50 with a service cap of 104857600 gives
			// min(52428800, 104857600) = 52428800. The cast requires the stored value to be an
			// Integer.
			if (pubSysParam.get("maxuploadsize") != null && !"0".equals(pubSysParam.get("maxuploadsize").toString())) {
				long mb = (int) pubSysParam.get("maxuploadsize");
				setting.put("attachmentUploadMaxSize", Math.min(mb * FILE_SIZE_MB, maxUploadSize));
			}
		}
		
		// 附件服务黑名单
		List<String> sysForbiddenExt = getForbiddenExtFromCache();
		
		// 附件服务白名单
		List<String> whiteTypeList = getWhiteTypeListFromCache();
		
		// Public-parameter entries come first, then the file service blacklist. distinct removes
		// entries that appear in both.
		forbiddenFileTypeList.addAll(sysForbiddenExt);
		setting.put("forbidfiletype", forbiddenFileTypeList.stream().distinct().collect(Collectors.toList()));
		// The whitelist key is added only when the list has entries, so callers see no key rather
		// than an empty list.
		if (!whiteTypeList.isEmpty()) {
			setting.put("whitelist", whiteTypeList);
		}

		return setting;
	}
	
	
	
	
	/**
	 * On a cache hit the JSON is parsed and returned. On a miss the list is fetched from the file
	 * service and cached as JSON. If the fetch throws, the error is logged and an empty list is
	 * returned without caching, so the next call tries again.
	 */
	private List<String> getForbiddenExtFromCache() {
		final Object str = localCache.get(REDIS_ATT_FORBID_EXT_KEY);
		List<String> sysForbiddenExt = new ArrayList<>();
		if (StringUtils.isNotBlank(str)) {
			sysForbiddenExt = SerializationUtils.fromJsonStringToList(str.toString(), String.class);
			return sysForbiddenExt;
		}

		try {
			sysForbiddenExt = FileServiceFactory.getAttachmentFileService().getForbiddenExtensions();
			localCache.put(REDIS_ATT_FORBID_EXT_KEY, SerializationUtils.toJsonString(sysForbiddenExt));
		} catch (Exception e) {
			log.error("获取文件服务黑名单失败，msg:" + e.getMessage(), e);
		}

		return sysForbiddenExt;
	}
	
	/**
	 * Follows the same hit, miss and failure rules as the forbidden list, using the file service's
	 * allowed extensions and the whitelist key.
	 */
	private List<String> getWhiteTypeListFromCache() {
		final Object whiteStr = localCache.get(REDIS_ATT_WHITE_LIST_KEY);

		List<String> whiteTypeList = new ArrayList<>();

		if (StringUtils.isNotBlank(whiteStr)) {
			whiteTypeList = SerializationUtils.fromJsonStringToList(whiteStr.toString(), String.class);
			return whiteTypeList;
		}

		try {
			whiteTypeList = FileServiceFactory.getAttachmentFileService().getAllowExtensions();
			localCache.put(REDIS_ATT_WHITE_LIST_KEY, SerializationUtils.toJsonString(whiteTypeList));
		} catch (Exception e) {
			log.error("获取文件服务白名单失败，msg:" + e.getMessage(), e);
		}
		
		return whiteTypeList;
	}

	
	/**
	 * 获取附件水印
	 * 
	 * @param formId
	 *            表单ID
	 * 
	 */
	public Object getAttachmentWaterMark(String formId) {
		// When a license type is present, a fixed visible watermark showing that license text is
		// returned and the per-form watermark service is not consulted.
		String licenseType = LicenseServiceHelper.getLicenseType();
		if (StringUtils.isNotBlank(licenseType)) {
			Map<String, Object> waterMarkMap = new HashMap<>(16);
			waterMarkMap.put("type", "1");
			waterMarkMap.put("visible", Boolean.TRUE);
			waterMarkMap.put("text", licenseType);
			return waterMarkMap;
		}
		IWaterMarkProxy waterMarkService = ServiceFactory.getService(IWaterMarkProxy.class);
		return waterMarkService.getAttachmentWaterMark(formId);
	}

	
	
	/**
	 * Without a request context the answer is false. An account listed in the JSON array held by
	 * the system property attachment.encrptypath.accountids forces true. Every other account
	 * follows the public parameter encrptypath.
	 */
	@Override
	public boolean isEncrptyPath() {
		if (RequestContext.get() == null) {
			return false;
		}
		String accountId = RequestContext.get().getAccountId();
		// 服务端系统属性读取
		String accountStr = System.getProperty("attachment.encrptypath.accountids", "[]");
		List<String> accounts = SerializationUtils.fromJsonStringToList(accountStr, String.class);
		if (accounts.contains(accountId)) {
			return true;
		}
		return isSysEncryptPath();
	}
	
	/**
	 * Returns false when the parameters are missing or empty or lack the key. parseBoolean makes
	 * any value other than "true" (case-insensitive) false.
	 */
	private Boolean isSysEncryptPath() {
		Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
		if (cache != null && cache.size() > 0 && cache.get("encrptypath") != null) {
			return Boolean.parseBoolean(cache.get("encrptypath").toString());
		}
		return false;
	}
	
	/**
	 * 图片中是否隐藏路径
	 */
	public boolean isImageEncrptyPath() {
		// Applies the same rule as isSysEncryptPath to the public parameter imageencrptypath.
		Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
		if (cache != null && cache.size() > 0 && cache.get("imageencrptypath") != null) {
			return Boolean.parseBoolean(cache.get("imageencrptypath").toString());
		}
		return false;
	}
	
	@SdkInternal
	@Override
	public boolean checkFilePermission() {
		// Defaults to true when the system property is not set.
		return Boolean.parseBoolean(System.getProperty("check.file.permission", "true"));
	}
	
	@SdkInternal
	@Override 
	public boolean checkTempFilePermission() {
		return Boolean.parseBoolean(System.getProperty("check.tempfile.permission", "true"));
	}
	
	/**
	 * Copies each row of the old collection into the new one, giving it a fresh attachment record
	 * and file copy. A row whose file copy yields no path is left out of the new collection. All
	 * new attachment records are saved together at the end.
	 */
	@SdkInternal
	public void copyAttachmentField(DynamicObjectCollection oldDynObjColl,DynamicObjectCollection newDynObjColl) {
		log.info("oldDynObjColl:"+SerializationUtils.toJsonString(oldDynObjColl));
		log.info("newDynObjColl:"+SerializationUtils.toJsonString(newDynObjColl));
		int count = oldDynObjColl.size();
		List<DynamicObject> copyAttFiledList = new  ArrayList<DynamicObject>(10);
		log.info("before genLongIds"+System.currentTimeMillis());
		// One id is reserved per source row and used by index i, so rows that are skipped still
		// consume their id.
		long[] genLongIds = ORM.create().genLongIds("bd_attachment", count);
		log.info("after genLongIds"+System.currentTimeMillis());
	    for(int i  = 0;i<count;i++) {
	    	DynamicObject oldDynObj = oldDynObjColl.get(i);
	    	log.info("before OrmUtils.clone1"+System.currentTimeMillis());
	    	DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(oldDynObj,false,true);
	    	log.info("aftere OrmUtils.clone1"+System.currentTimeMillis());
	    	// The clone is marked dirty so that it is treated as a changed row when the target
	    	// collection is saved.
	    	copyDynObj.getDataEntityState().setDirty(true);
	    	DynamicObject attachmentField = copyDynObj.getDynamicObject("fbasedataid");
	    	DynamicObject attachment = getNewAttachDynamicObject(genLongIds[i],attachmentField);
	    	if(null != attachment ) {
	    		copyAttFiledList.add(attachment);
	    		// Points the copied row at the new attachment id instead of the source attachment.
	    		copyDynObj.set("fbasedataid_id", genLongIds[i]);
	    		newDynObjColl.add(copyDynObj);
	    	}
	    }
	    if(!copyAttFiledList.isEmpty()) {
	    	log.info("before ORM.create().save ,"+System.currentTimeMillis());
	    	DynamicObject[] copyAttFileds = copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
	    	 ORM.create().save(copyAttFileds);
	  	    log.info("after ORM.create().save ,"+System.currentTimeMillis());
	    }
	    log.info("newDynObjColl2:"+SerializationUtils.toJsonString(newDynObjColl));
	}
	
	
	/**
	 * Returns the attachment ids to store in the field. When file.addnewcopy.enable is "false",
	 * the existing primary keys are returned and nothing is copied. Otherwise every referenced
	 * attachment is cloned under a new id, and its file is re-uploaded and saved. If any
	 * referenced value is not a DynamicObject, an empty list is returned at once and nothing is
	 * saved.
	 */
	@SdkInternal
	public List<Object> newAndCarryAttachmentField(DynamicObject dataEntity,DynamicProperty attachmentProperty) {
		DynamicObjectCollection fldValue = (DynamicObjectCollection) attachmentProperty.getValue(dataEntity);
		List<Object> ids = new ArrayList<>(10);
	   	if(CollectionUtils.isEmpty(fldValue)) {
	   		return ids;
	   	}
	   	
	   	boolean copyEnble = Boolean.parseBoolean(System.getProperty("file.addnewcopy.enable", "true"));
	   	if(!copyEnble) {
	   		for(DynamicObject obj : fldValue) {
		   		Object o = ((MulBasedataProp) attachmentProperty).getRefBaseProp().getValue(obj);
		   		ids.add(((DynamicObject) o).getPkValue());
		   	}
		   	return ids;
	   	}

	   	log.info("before genLongIds"+System.currentTimeMillis());
	   	long[] genLongIds = ORM.create().genLongIds("bd_attachment", fldValue.size());
	   	log.info("after genLongIds"+System.currentTimeMillis());
	   	
	   	List<DynamicObject> copyAttFiledList = new  ArrayList<DynamicObject>(10);
	   	for(int i = 0; i < fldValue.size(); i++) {
	   		DynamicObject dynamicObject = fldValue.get(i);
	   		Object value = ((MulBasedataProp) attachmentProperty).getRefBaseProp().getValue(dynamicObject);
	   		if (!(value instanceof DynamicObject)) {
				return new ArrayList<>(10);
			}
	   		DynamicObject attachmentField = (DynamicObject) OrmUtils.clone((DynamicObject)value,false,true);
	   		attachmentField.getDataEntityState().setDirty(true);
	   		log.info("before OrmUtils.clone2"+System.currentTimeMillis());
	   		DynamicObject attachment = getNewAttachDynamicObject(genLongIds[i],attachmentField);
	   		if(null != attachment ) {
				// Only ids whose file copy succeeded are returned, so the list can be shorter than
				// the field's row count.
				ids.add(genLongIds[i]);
				copyAttFiledList.add(attachment);
			}
	   	}
	   	if(!copyAttFiledList.isEmpty()) {
			log.info("before ORM.create().save ,"+System.currentTimeMillis());
			DynamicObject[] copyAttFileds = copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
			SaveServiceHelper.save(copyAttFileds);
			log.info("after ORM.create().save ,"+System.currentTimeMillis());
		}
	   	
	   	return ids;
	}


	/**
	 * Builds the copy of one attachment record. It returns null when getPath yields no path.
	 * Otherwise it sets the new url and id, a random number, a uid of the form
	 * "rc-upload-<millis>-<0..99>", and status "B".
	 */
	private DynamicObject getNewAttachDynamicObject(long genLongId,	DynamicObject attachmentField) {
		DynamicObject attachment = (DynamicObject) OrmUtils.clone(attachmentField,false,true);
		log.info("aftere OrmUtils.clone2"+System.currentTimeMillis());
		String newPath = getPath(attachmentField);
		if(newPath ==  null) {
			return null;
		}
		log.info("after fileService.upload ,"+System.currentTimeMillis());
		attachment.set("url", newPath);
		attachment.set("id", genLongId);
		attachment.set("number", UUID.randomUUID());
		attachment.set("uid", "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
		attachment.set("status", "B");
		return attachment;
	}


	/**
	 * Finds the source file from the record's url and uploads a copy, returning the upload result.
	 * Temp-file download URLs are returned unchanged and not copied. Other paths are resolved
	 * through getRealPath, which can turn a hidden-path id back into the stored path. A blank path
	 * or one without '/' yields null.
	 */
	private String getPath(DynamicObject attachmentField) {
		String path = attachmentField.getString("url");
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.warn("decode解析path异常 ： " + path);
		}
		if (path.contains("tempfile/download.do")) {
			return path;
		}
		path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);
		if (path.contains("download.do?path=")) {
			// Keeps only what follows the download prefix and collapses leading double slashes.
			// For example, "x/download.do?path=//a/b.png" becomes "//a/b.png" and then "/a/b.png".
			path = path.split("download.do\\?path=")[1];
			//去掉多余的//
			while (path.startsWith("//")) {
				path = path.replaceFirst("//", "/");
			}
		}
		if (!StringUtils.isBlank(path) && path.contains("/")) {
			// The last path segment becomes the file name of the uploaded item.
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			log.info("before fileService.getInputStream path = "+path+" ,"+System.currentTimeMillis());
			InputStream in =  fileService.getInputStream(path);
			log.info("after fileService.getInputStream path = "+path+" ,"+System.currentTimeMillis());
			FileItem item = new FileItem(fileName,path,in);
			// The item targets the source path itself, so the flag asks the upload to create a new
			// file when one already exists there.
			item.setCreateNewFileWhenExists(true);
			log.info("before fileService.upload ,"+System.currentTimeMillis());
			return fileService.upload(item);
		}
		return null;
	}
	
	
	

	
}
