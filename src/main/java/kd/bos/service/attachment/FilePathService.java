/*
 * Keeps real storage paths behind random ids when path hiding is on. save stores a path under a
 * new id in t_bas_filepathmapping and returns that id. getRealPath looks the id up and returns the
 * stored path. checkFile passes uploads to the file security check. Whether hiding is on is asked
 * afresh on each save.
 */
package kd.bos.service.attachment;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;

/**
 * 进行实际读写路径的维护管理
 */
public class FilePathService implements FileServiceExt{

	private static Log log = LogFactory.getLog(FilePathService.class);

    /**
     * 生成一个附件ID
     *
     * @return String
     */
    private String createAttId() {
    	return UUID.randomUUID().toString().replace("-","");
    }


    /**
     * 是否启用了隐藏路径功能
     * @return
     */
    private boolean encrptyPath() {
    	// A new instance is built on every call, and its constructor requests the local cache.
    	IAttachmentService service = new AttachmentServiceImpl();
    	return service.isEncrptyPath();
    }
    
    /**
     * 将一个附件ID或带路径url还原成真实地址
     *
     * @param pathOrId 路径
     * @return String
     */
	@Override
    public String getRealPath(String pathOrId) {
        if (StringUtils.isBlank(pathOrId)) {
            return pathOrId;
        }
  
        // Any value containing a dot is taken as a real path, since ids from createAttId are hex
        // digits only.
        if(pathOrId.contains(".")) {
        	return pathOrId;
        }
        
  
        String sql = "select fpath from t_bas_filepathmapping where FFILEID = ? ";
        SqlParameter[] params = new SqlParameter[1];
        String fileId = pathOrId;
        try {
			fileId = URLDecoder.decode(pathOrId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
        
        // Only the segment after the last '/' is used as the id. For example, "/x/ab12" gives
        // "ab12", while a value ending in '/' is left whole.
        int lastIndex = fileId.lastIndexOf('/');
        if(lastIndex >-1 && fileId.length()>lastIndex+1 ) {
        	fileId = fileId.substring(lastIndex+1);
        }
        
        params[0] = new SqlParameter(":FFILEID", Types.VARCHAR, fileId);
        String realPath = (String)DB.query(DBRoute.base, sql, params, rs ->{
        	String path = null;
        	// If several rows match, the last one read wins.
        	while(rs.next()) {
        		path = rs.getString("fpath");
        	}
        	return path;
        });

        // An id with no mapping comes back unchanged, so callers receive the input as given.
        if(StringUtils.isBlank(realPath)) {
        	return pathOrId;
        }

        return realPath;
    }


    /**
     *  对输入流的文件安全检查
     * @param inputStream inputStream
     * @param fileName fileName
     * @return InputStream
     */
    public InputStream checkFile(InputStream inputStream,String fileName ) {
    	return FileChecker.fileSecurityVerification(inputStream,fileName);
    }


    /**
     * 保存实际路径，并返回一个附件ID或者原来实际路径
     *
     * @param path 路径
     * @return String
     */
    public String save(String path ) {
    	// With hiding off the real path itself is returned, and nothing is written.
    	if(!encrptyPath()) {
    		return path;
    	}

    	String attId = createAttId();

    	List<Object[]> params = new ArrayList<>();
    	SqlParameter[] value = new SqlParameter[3];
    	long id = DB.genLongId("t_bas_filepathmapping");
    	value[0] = new SqlParameter(":FID", Types.BIGINT, id);
    	value[1] = new SqlParameter(":FFILEID", Types.VARCHAR, attId);
    	value[2] = new SqlParameter(":FPATH", Types.NVARCHAR, path);
    	params.add(value);
  
    	String sql = "INSERT INTO t_bas_filepathmapping(FID,FFILEID,FPATH) VALUES (?, ?, ?)";
    	
        // The insert runs in its own new transaction, so it does not depend on the caller's
        // transaction. A failure is logged and rethrown.
        try (TXHandle h = TX.requiresNew()){
        	DB.executeBatch(DBRoute.base,sql, params);
        } catch (Exception e) {
            log.error(e);
            throw e;
        }

        return attId;
    }
}
