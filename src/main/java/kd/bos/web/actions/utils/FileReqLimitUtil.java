/*
 * Throttles per-user upload and download requests through a cache shared across nodes.
 * checkReqCountLimit reads count limits from a system parameter holding a JSON map of second,
 * minute, hour and day limits. It keeps one decrementing counter per tenant, action, user and time
 * bucket, and deletes every counter whenever the parameter text changes. checkLimitReq applies
 * those counts to "download" and "uploadFile"; for uploads it also sums bytes per user per minute
 * against a size cap. Both methods return true when the request should be refused.
 */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.AttachmentAction;

import org.apache.commons.lang3.time.DateFormatUtils;

public class FileReqLimitUtil
{
  /**
   * Holds the counters, the last-seen setting text per field key, and the JSON list of live
   * counter keys.
   */
  private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
    .getDistributeSessionlessCache("FileReqLimitUtil", new DistributeCacheHAPolicy(true, true));
  private static Log log = LogFactory.getLog(FileReqLimitUtil.class);
  /**
   * Prefix for the entry that lists, as JSON, every counter key created under one setting, so they
   * can all be deleted together.
   */
  private static final String LIMIT_COUNT_ALLKEY = "limit:count:allkey:";

  public static boolean checkLimitReq(String checkKey, int fileSize)
  {
    if ("download".equals(checkKey)) {
      return checkReqCountLimit(checkKey);
    }

    // Any action other than the two known ones is never limited.
    if (!"uploadFile".equals(checkKey)) {
      return false;
    }

    if (checkReqCountLimit(checkKey)) {
      return true;
    }

    Long userId = RequestContext.get().getCurrUserId();

    // The default cap is three times AttachmentAction.getMaxSize(), and the filesize.minute.limit
    // property overrides it. For example, a max size of 100 gives a cap of 300.
    long limitSize = Long.parseLong(System.getProperty("filesize.minute.limit", 
      String.valueOf(AttachmentAction.getMaxSize() * 3L)));
    String time = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
    // The minute stamp in the key starts a fresh total each minute, and the entry also expires
    // after 60 seconds.
    String key = "limit:size:" + RequestContext.get().getTenantId() + ":" + checkKey + ":" + userId + ":" + time;

    // The interned-string lock serializes the threads in this JVM that build the same key.
    synchronized (key.intern()) {
      log.info("命中key : " + key + " ， checkLimitReq-------当前文件大小为 : " + fileSize + " ,总容量 ： " + limitSize);
      if (redisCache.contains(key)) {
        // The new size is added and stored even when the result is refused. Example: cap 300,
        // stored 250, upload 80 gives 330, which is stored, and the method returns true.
        fileSize += Integer.parseInt(redisCache.get(key));
      }

      redisCache.put(key, String.valueOf(fileSize), 60);
      log.info("checkLimitReq-------此时间 ( " + time + " ) 剩余上传容量为 : " + (limitSize - fileSize));
      return fileSize > limitSize;
    }
  }

  public static boolean checkReqCountLimit(String checkKey)
  {
    String fieldKey;
    if ("uploadFile".equals(checkKey)) {
      fieldKey = "uploadlimitcontent";
    }
    else {
      if ("download".equals(checkKey))
        fieldKey = "downloadlimitcontent";
      else {
        return false;
      }
    }
    // A blank or missing parameter leaves the settings map empty, so no count limit applies.
    Object setStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[] { fieldKey });

    String refKeys = LIMIT_COUNT_ALLKEY + fieldKey;

    synchronized (refKeys.intern()) {
      String oldSetStr = redisCache.get(fieldKey);

      // The current parameter is compared with the text cached under fieldKey. When they differ,
      // every counter listed under refKeys is deleted, so new limits start from full counts, and
      // the new text is cached with no timeout.
      if ((oldSetStr == null) || (!oldSetStr.equals(setStr)))
      {
        String redisKeyList = redisCache.get(refKeys);

        List<String> keyList = redisKeyList == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(redisKeyList, String.class);

        String[] needDelKeys = new String[keyList.size()];
        keyList.toArray(needDelKeys);

        if (needDelKeys.length > 0) {
          redisCache.remove(needDelKeys);
        }
        redisCache.remove(refKeys);
        redisCache.put(fieldKey, String.valueOf(setStr));
      }

    }

    Map<String, String> setting = new HashMap<>();
    if (StringUtils.isNotBlank(setStr)) {
      // The expected JSON maps a window name to a count given as a string.
      setting = SerializationUtils.fromJsonString(setStr.toString(), Map.class);
    }

    Long userId = RequestContext.get().getCurrUserId();
    // Each configured window is checked on its own. A name that is not one of the four returns
    // false at once, so windows after it in the map's iteration order are not checked.
    for (Map.Entry<String, String> entry : setting.entrySet()) {
      String data;
      int timeoutSecond;
      if ("secondlimit".equals(entry.getKey()))
      {
        data = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
        timeoutSecond = 1; } else {
        if ("minutelimit".equals(entry.getKey()))
        {
          data = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
          timeoutSecond = 60; } else {
          if ("hourlimit".equals(entry.getKey()))
          {
            data = DateFormatUtils.format(new Date(), "yyyyMMddHH");
            timeoutSecond = 3600; } else {
            if ("daylimit".equals(entry.getKey()))
            {
              timeoutSecond = 86400;
              data = DateFormatUtils.format(new Date(), "yyyyMMdd");

            }
            else
            {
              return false;
            }
          }
        }
      }
      long limitCount = 0L;
      if (StringUtils.isNotBlank(entry.getValue())) {
        limitCount = Long.parseLong(entry.getValue());
      }

      // A blank or zero count turns that window off.
      if (limitCount == 0L) {
        continue;
      }

      log.info("checkReqCountLimit-------limitCount次数为 : " + limitCount);
      // The time stamp is cut to the window's length, such as yyyyMMddHH for hourlimit, so each
      // window value starts a new counter.
      String key = "limit:count:" + RequestContext.get().getTenantId() + ":" + checkKey + ":" + userId + ":" + data;
      synchronized (key.intern())
      {
        long time;
        if (redisCache.contains(key)) {
          // decr returns the value after the decrement. Example with limit 3: the first request
          // stores 2, then decrements give 1, 0 and -1, so the fourth request in the bucket is
          // refused.
          time = redisCache.decr(key);
          log.info("命中key : " + key + " ， userId : " + userId + ", " + data + "内剩余请求次数为  " + time);
          if (time < 0L) {
            log.info("userId : " + userId + ", " + data + "内剩余请求次数小于0，请稍后再试");
            return true;
          }
        }
        else {
          // The key is recorded under refKeys so a later change to the setting can delete it. Keys
          // that have expired are dropped from that list here.
          redisCache.put(key, String.valueOf(limitCount - 1L), timeoutSecond);

          String redisKeyList = redisCache.get(refKeys);

          List<String> keyList = redisKeyList == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(redisKeyList, String.class);

          keyList.removeIf(k -> !redisCache.contains(k));
          keyList.add(key);
          redisCache.put(refKeys, SerializationUtils.toJsonString(keyList));

          log.info("userId : " + userId + ", 第一次请求，" + data + "内剩余请求次数为  " + redisCache.get(key));
        }
      }
    }
    // Reached only when every configured window still has requests left.
    return false;
  }
}
