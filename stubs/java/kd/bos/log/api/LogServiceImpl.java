package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in for the host's app log service: keeps the logs in memory and writes them to the log. */
public class LogServiceImpl implements ILogService {

    private static final Log log = LogFactory.getLog(LogServiceImpl.class);

    private final List<AppLogInfo> logs = new ArrayList<>();

    @Override
    public synchronized void addLog(AppLogInfo info) {
        logs.add(info);
        log.info("app log " + info.getBizAppID() + "/" + info.getBizObjID() + ": " + info.getOpName() + " - "
                + info.getOpDescription());
    }

    public synchronized List<AppLogInfo> getLogs() {
        return new ArrayList<>(logs);
    }
}
