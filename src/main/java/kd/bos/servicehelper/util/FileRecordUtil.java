package kd.bos.servicehelper.util;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.servicehelper.FileRecord;

/**
 * 文件上传记录：写入t_bas_filerecord
 */
public class FileRecordUtil {

    private static final String SQL =
            "INSERT INTO t_bas_filerecord(FID,FURL,FTYPE,FUSERID,FCREATETIME) VALUES (?, ?, ?, ?, ?)";

    private FileRecordUtil() {
    }

    public static void doLog(List<FileRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(records.size());
        for (FileRecord record : records) {
            params.add(new SqlParameter[] {
                new SqlParameter(":FID", Types.BIGINT, DB.genLongId("t_bas_filerecord")),
                new SqlParameter(":FURL", Types.VARCHAR, record.getUrl()),
                new SqlParameter(":FTYPE", Types.VARCHAR, record.getType()),
                new SqlParameter(":FUSERID", Types.BIGINT, record.getUserId()),
                new SqlParameter(":FCREATETIME", Types.TIMESTAMP,
                        record.getCreateTime() == null ? null : new Timestamp(record.getCreateTime().getTime()))});
        }
        DB.executeBatch(DBRoute.base, SQL, params);
    }
}
