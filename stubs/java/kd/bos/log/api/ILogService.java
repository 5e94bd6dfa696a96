package kd.bos.log.api;

/** Stand-in for the host's app log service interface. */
public interface ILogService {

    void addLog(AppLogInfo info);
}
